/*
 * Event carrying one connected flag, which is false until assigned.
 */
package com.xy.chat.app.aschat.event;

public class OnNetworkChangedEvent extends Event {

    public boolean connected;

    public OnNetworkChangedEvent() {
    }
}
