/*
 * Java-WebSocket client that forwards open, error, message and close events to a single registered
 * callback object. Events that arrive while no callback is registered are dropped.
 */
package com.rallarix.sdk.websocket;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClientExt extends WebSocketClient {
    private OnWebsocketEventCallback onWebsocketEventCallback;

    public void registerOnWebsocketEventCallback(OnWebsocketEventCallback onWebsocketEventCallback) {
        // Only one callback is kept, and registering again replaces the previous one.
        this.onWebsocketEventCallback = onWebsocketEventCallback;
    }

    public WebSocketClientExt(String uri) {
        // Uses the RFC 6455 draft, no extra HTTP headers and an 8000 ms connect timeout.
        // URI.create throws IllegalArgumentException for a malformed address.
        super(URI.create(uri), new Draft_6455(), null, 8_000);
    }

    @Override
    public void onOpen(ServerHandshake handshakeData) {
        if (onWebsocketEventCallback != null) {
            onWebsocketEventCallback.onOpen(handshakeData);
        }
    }

    @Override
    public void onError(Exception ex) {
        if (onWebsocketEventCallback != null) {
            onWebsocketEventCallback.onError(ex);
        }
    }

    @Override
    public void onMessage(String message) {
        if (onWebsocketEventCallback != null) {
            onWebsocketEventCallback.onMessage(message);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        if (onWebsocketEventCallback != null) {
            onWebsocketEventCallback.onClose(code, reason, remote);
        }
    }

    /**
     * The abstract methods are package-private, so implementations must be declared in this
     * package.
     */
    public abstract static class OnWebsocketEventCallback {
        abstract void onOpen(ServerHandshake handshakeData);

        abstract void onError(Exception ex);

        abstract void onMessage(String message);

        abstract void onClose(int code, String reason, boolean remote);
    }
}
