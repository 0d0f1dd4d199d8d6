/*
 * Event subclass carrying a single public groupId value, zero unless assigned.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class CloseWindowByGetKickedEvent extends Event {
    public long groupId;
}
