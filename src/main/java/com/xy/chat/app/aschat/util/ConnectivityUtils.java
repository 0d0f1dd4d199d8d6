/*
 * Tests whether a TCP connection to an address and port opens within five seconds, closing the
 * socket either way.
 */
package com.xy.chat.app.aschat.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ConnectivityUtils {
    /**
     * 校验socket连接
     *
     * @param ip   地址
     * @param port 端口
     * @return 5秒内能否连接成功
     */
    public static boolean check(String ip, int port) {
        Socket socket = new Socket();
        boolean result = false;
        try {
            // Any IOException, timeout included, makes the result false.
            socket.connect(new InetSocketAddress(ip, port), 5000);
            result = true;
        } catch (IOException e) {
            result = false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        return result;
    }
}
