/*
 * Empty marker Event that carries nothing beyond its own type.
 */
package com.xy.chat.app.aschat.group.fragment;

import com.xy.chat.app.aschat.event.Event;

public class OnReloadGroupListEvent extends Event {
}
