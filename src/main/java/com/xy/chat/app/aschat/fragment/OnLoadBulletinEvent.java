/*
 * Field-less marker event; its meaning comes from its type.
 */
package com.xy.chat.app.aschat.fragment;

import com.xy.chat.app.aschat.event.Event;

public class OnLoadBulletinEvent extends Event {
}
