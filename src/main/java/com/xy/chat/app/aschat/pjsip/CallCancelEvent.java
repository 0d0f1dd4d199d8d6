/*
 * Empty Event subclass; subscribers tell it apart only by its type.
 */
package com.xy.chat.app.aschat.pjsip;

import com.xy.chat.app.aschat.event.Event;

public class CallCancelEvent extends Event {
}
