/*
 * Marker event with no fields beyond the inherited extra map.
 */
package com.xy.chat.app.aschat.event;

public class OnBadgeResetEvent extends Event {
    public OnBadgeResetEvent(){}
}
