/*
 * Carries a contact's name and number as one event.
 */
package com.xy.chat.app.aschat.tonghua.event;

import com.xy.chat.app.aschat.event.Event;

public class CallContactsEvent extends Event
{
    public String name;
    public String number;
}
