/*
 * HTTP gateway that adds only the image API type tag; URL building and failure counting are
 * inherited.
 */
package com.xy.chat.app.aschat.manager;

public class GatewayApiImage extends AbstractGatewayHttp {

    public GatewayApiImage(boolean enableSSL, String host, int port) {
        super(enableSSL, host, port);
    }

    @Override
    public GatewayManager.GatewayType getType() {
        return GatewayManager.GatewayType.GATEWAY_TYPE_IMAGE_API;
    }
}
