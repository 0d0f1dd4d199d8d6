/*
 * HTTP gateway that adds only the API type tag; URL building and failure counting are inherited.
 */
package com.xy.chat.app.aschat.manager;

public class GatewayApi extends AbstractGatewayHttp {

    public GatewayApi(boolean enableSSL, String host, int port) {
        super(enableSSL, host, port);
    }

    @Override
    public GatewayManager.GatewayType getType() {
        return GatewayManager.GatewayType.GATEWAY_TYPE_API;
    }

}
