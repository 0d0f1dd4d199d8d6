/*
 * Event subclass whose package-private userId and groupId are set only through its constructor.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class DeleteChatRecordEvent extends Event {
    long userId;
    long groupId;
    public DeleteChatRecordEvent(long userId,long groupId){
        this.userId = userId;
        this.groupId = groupId;
    }
}
