/*
 * Event subclass carrying one boolean, isPull, false unless set.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class PullMessageLoadingEvent extends Event {
    public boolean isPull;
}
