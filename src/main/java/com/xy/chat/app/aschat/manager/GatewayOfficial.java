/*
 * Registers an HTTP gateway under the official-site type and passes the secure flag, host and port
 * unchanged to AbstractGatewayHttp.
 */
package com.xy.chat.app.aschat.manager;

public class GatewayOfficial extends AbstractGatewayHttp {
    public GatewayOfficial(boolean isSecure, String host, int port) {
        super(isSecure, host, port);
    }

    @Override
    public GatewayManager.GatewayType getType() {
        return GatewayManager.GatewayType.GATEWAY_TYPE_OFFICIAL;
    }
}
