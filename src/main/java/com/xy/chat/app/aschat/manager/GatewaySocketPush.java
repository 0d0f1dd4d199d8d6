package com.xy.chat.app.aschat.manager;

public class GatewaySocketPush extends AbstractGateway {
    public GatewaySocketPush(String host, int port) {
        super(false, host, port);
    }

    @Override
    public GatewayManager.GatewayType getType() {
        return GatewayManager.GatewayType.GATEWAY_TYPE_SOCKET_PUSH;
    }

    @Override
    public String getUrl() {
        String url = "";
        if (getPort() > 0) {
            url =String.format("ws://%s:%d/chatWebSocketEndpoint", getHost(), getPort());
        } else {
            url = String.format("ws://%s/chatWebSocketEndpoint", getHost());
        }
        return url;
    }
}
