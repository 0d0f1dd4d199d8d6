/*
 * Event carrying one friend id, which is zero unless assigned.
 */
package com.xy.chat.app.aschat.fragment;

import com.xy.chat.app.aschat.event.Event;

public class OnRecallMessageWithSpecificFriendEvent extends Event {
    /**
     * 联系人Id
     */
    public long friendId;
}
