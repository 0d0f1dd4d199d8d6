/*
 * Holds three ids: recommendFriendId, friendUserId and groupId, without any behaviour.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class RecommendFriendEvent extends Event{

    public long recommendFriendId;
    public long friendUserId;
    public long groupId;

}
