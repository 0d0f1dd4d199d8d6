/*
 * Event subclass that carries the websocket library's ServerHandshake for an opened connection,
 * stored and read through a plain getter and setter.
 */
package com.xy.chat.app.aschat.socket;

import com.xy.chat.app.aschat.event.Event;

import org.java_websocket.handshake.ServerHandshake;

public class OnWebsocketOpenEvent extends Event {
    private ServerHandshake serverHandshake;

    public ServerHandshake getServerHandshake() {
        return serverHandshake;
    }

    public void setServerHandshake(ServerHandshake serverHandshake) {
        this.serverHandshake = serverHandshake;
    }
}
