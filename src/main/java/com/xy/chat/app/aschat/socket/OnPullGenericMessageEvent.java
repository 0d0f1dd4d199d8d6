/*
 * Event subclass with no fields or methods, used only as a marker type.
 */
package com.xy.chat.app.aschat.socket;

import com.xy.chat.app.aschat.event.Event;

public class OnPullGenericMessageEvent extends Event {
}
