/*
 * Marker event with no fields of its own.
 */
package com.xy.chat.app.aschat.fragment;

import com.xy.chat.app.aschat.event.Event;

public class OnUIReturnToLoginEvent extends Event {
}
