/*
 * Reads gateways.properties from the classpath once, at class initialization. The gateway list and
 * the connector, file-host and package addresses all come from its "<name>.host" and "<name>.port"
 * entries.
 */
package com.xy.chat.app.aschat.config;

import com.xy.chat.app.aschat.manager.AbstractGateway;
import com.xy.chat.app.aschat.manager.GatewayApi;
import com.xy.chat.app.aschat.manager.GatewayApiImage;
import com.xy.chat.app.aschat.manager.GatewayOfficial;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * 网关配置：各网关的主机和端口来自随应用发布的 gateways.properties
 */
public class GatewayConfig {

    /**
     * Declared first because static initializers run in text order, and the block and fields below
     * read it.
     */
    private static final Properties Settings = load();

    /**
     * 同类网关可有多个（如 api、api.2、api.3），按此顺序取第一个可用的
     */
    public static final List<AbstractGateway> Gateways = new ArrayList<>();

    static {
        // List order, and so the order tried, is every api gateway, then image, then official.
        for (String name : names("api")) {
            Gateways.add(new GatewayApi(false, host(name), port(name)));
        }
        for (String name : names("image")) {
            Gateways.add(new GatewayApiImage(false, host(name), port(name)));
        }
        for (String name : names("official")) {
            Gateways.add(new GatewayOfficial(false, host(name), port(name)));
        }
    }

    /**
     * websocket连接器的主机和端口
     */
    public static final String ConnectorHost = host("connector");
    public static final int ConnectorPort = port("connector");

    /**
     * 文件服务器地址，如 http://host:port
     */
    public static final String OssUrl = "http://" + host("oss") + ":" + port("oss");

    /**
     * 安装包下载地址，如 http://host:port
     */
    public static final String ApkUrl = "http://" + host("apk") + ":" + port("apk");

    public static String host(String gateway) {
        return Settings.getProperty(gateway + ".host");
    }

    /**
     * A missing or non-numeric port throws NumberFormatException, which here fails the class's
     * initialization.
     */
    public static int port(String gateway) {
        return Integer.parseInt(Settings.getProperty(gateway + ".port"));
    }

    private static List<String> names(String gateway) {
        List<String> names = new ArrayList<>(Collections.singletonList(gateway));
        // Example: with api.host and api.2.host present but no api.3.host, the result is [api,
        // api.2]; the plain name is always included, numbering starts at 2 and stops at the first
        // gap.
        while (Settings.getProperty(gateway + "." + (names.size() + 1) + ".host") != null) {
            names.add(gateway + "." + (names.size() + 1));
        }
        return names;
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = GatewayConfig.class.getResourceAsStream("/gateways.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // Unchecked, so a read failure surfaces as a failed class initialization.
            throw new IllegalStateException("gateways.properties", e);
        }
        return properties;
    }
}
