/*
 * Event carrying the ClientDeviceType that connected plus a list of ClientDeviceType values that
 * are online.
 */
package com.xy.chat.app.aschat.event;

import com.rallarix.sdk.websocket.constv.ClientDeviceType;

import java.util.List;

public class WsNotifyClientConnectedEvent extends Event {

    public List<ClientDeviceType> clientDeviceTypeOnlineList;
    public ClientDeviceType clientDeviceTypeConnect;
}
