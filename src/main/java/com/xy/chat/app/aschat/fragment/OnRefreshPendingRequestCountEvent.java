/*
 * Event with one flag, isAddFriendRequest, which is false unless set.
 */
package com.xy.chat.app.aschat.fragment;

import com.xy.chat.app.aschat.event.Event;

public class OnRefreshPendingRequestCountEvent extends Event {

    public boolean isAddFriendRequest;

}
