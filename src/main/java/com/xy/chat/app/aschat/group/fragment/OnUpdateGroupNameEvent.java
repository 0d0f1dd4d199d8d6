/*
 * Fieldless Event posted by the rename dialog once the server accepts a new group name.
 */
package com.xy.chat.app.aschat.group.fragment;

import com.xy.chat.app.aschat.event.Event;

public class OnUpdateGroupNameEvent extends Event {
}
