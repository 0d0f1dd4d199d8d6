/*
 * Empty Event subtype; it carries no data, so its type alone is the message.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import com.xy.chat.app.aschat.event.Event;

public class PurchaseVirtualNumberEvent extends Event{
}
