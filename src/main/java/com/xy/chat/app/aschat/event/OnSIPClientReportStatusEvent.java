/*
 * Event pairing a session id with a status JSON string; both start null.
 */
package com.xy.chat.app.aschat.event;

public class OnSIPClientReportStatusEvent extends Event {

    /**
     * 引用与Call入参里传入的SessionId一致
     */
    public String sessionId = null;
    /**
     * 状态JSON串
     */
    public String statusJson = null;
}
