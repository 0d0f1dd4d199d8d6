/*
 * Event with a single boolean flag that defaults to false.
 */
package com.xy.chat.app.aschat.fragment;

import com.xy.chat.app.aschat.event.Event;

public class OnRefreshTokenEvent extends Event {
    /**
     * 是否定时触发
     */
    public boolean isTickerTrigger = false;
}
