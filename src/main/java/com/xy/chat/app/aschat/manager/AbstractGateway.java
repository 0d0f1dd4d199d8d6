/*
 * Base gateway endpoint that holds the SSL flag, host and port and counts failures; subclasses
 * supply the URL and the gateway type.
 */
package com.xy.chat.app.aschat.manager;

abstract public class AbstractGateway {
    private boolean enableSSL = false;
    private String host;
    private int port = 80;
    /**
     * Starts at 0; isAvailable is true below 5, so five single increments mark the gateway
     * unavailable until resetFailedCount.
     */
    private int failedCount;

    public AbstractGateway(boolean enableSSL, String host, int port) {
        this.enableSSL = enableSSL;
        this.host = host;
        this.port = port;
    }

    public abstract String getUrl();

    public abstract GatewayManager.GatewayType getType();

    public boolean isEnableSSL() {
        return enableSSL;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }


    public void increaseFailedCount() {
        increaseFailedCount(1);
    }

    public void increaseFailedCount(int count) {
        failedCount = failedCount + count;
    }

    public void resetFailedCount() {
        failedCount = 0;
    }

    public boolean isAvailable() {
        return failedCount < 5;
    }
}
