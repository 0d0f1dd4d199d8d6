/*
 * Event carrying the single ClientDeviceType that disconnected.
 */
package com.xy.chat.app.aschat.event;

import com.rallarix.sdk.websocket.constv.ClientDeviceType;

public class WsNotifyClientDisconnectedEvent extends Event {
    public ClientDeviceType clientDeviceTypeDisconnect;
}
