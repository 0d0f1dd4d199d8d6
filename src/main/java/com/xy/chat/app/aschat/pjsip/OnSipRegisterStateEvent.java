/*
 * A mutable holder for a SIP registration result, its numeric status code and reason text, with a
 * getter and setter for each.
 */
package com.xy.chat.app.aschat.pjsip;

import com.xy.chat.app.aschat.event.Event;

/**
 * SIP注册状态：状态码与原因
 */
public class OnSipRegisterStateEvent extends Event {
    private int code;
    private String reason;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
