/*
 * Exposes the gateway's connector host and port as constants for the WebSocket connection.
 */
package com.rallarix.sdk.websocket.config;

import com.xy.chat.app.aschat.config.GatewayConfig;

public class GlobalConfiguration {

    public static final String WebsocketConnectorHost = GatewayConfig.ConnectorHost;
    public static final int WebsocketConnectorPort = GatewayConfig.ConnectorPort;

}
