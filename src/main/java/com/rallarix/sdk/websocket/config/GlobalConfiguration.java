package com.rallarix.sdk.websocket.config;

public class GlobalConfiguration {

    public static final String WebsocketConnectorHost = "203.0.113.10";
    public static final int WebsocketConnectorPort = 8085;

}
