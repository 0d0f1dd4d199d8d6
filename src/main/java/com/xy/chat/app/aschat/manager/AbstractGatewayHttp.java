/*
 * Builds an http or https base URL from host and port for HTTP-style gateways.
 */
package com.xy.chat.app.aschat.manager;

abstract public class AbstractGatewayHttp extends AbstractGateway {
    public AbstractGatewayHttp(boolean enableSSL, String host, int port) {
        super(enableSSL, host, port);
    }

    @Override
    public String getUrl() {
        String url = null;
        if (!isEnableSSL()) {
            url = String.format("http://%s", getHost());
        } else {
            url = String.format("https://%s", getHost());
        }
        if (getPort() > 0) {
            url = String.format(url + ":%d", getPort());
        }
        return url;
    }
}
