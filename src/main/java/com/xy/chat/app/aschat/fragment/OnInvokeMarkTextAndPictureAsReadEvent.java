/*
 * Event carrying a friend id and a receive date; the date is null until set.
 */
package com.xy.chat.app.aschat.fragment;

import com.xy.chat.app.aschat.event.Event;

import java.util.Date;

public class OnInvokeMarkTextAndPictureAsReadEvent extends Event {
    public long friendId;
    public Date receiveDate;
}
