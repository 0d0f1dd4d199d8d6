/*
 * Returns an OkHttp client builder whose TLS layer accepts any server certificate chain and any
 * host name; the caller adds its own settings and builds the client.
 */
package com.xy.chat.app.aschat.network;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * HTTPS客户端构建：信任网关的所有证书（网关可使用自签名证书）
 */
public class HttpsTrust {

    public static OkHttpClient.Builder trust() {
        // Both check methods return without throwing, so every chain passes; getAcceptedIssuers
        // returns an empty array rather than null.
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; the same trust manager
            // object is also handed to OkHttp together with the socket factory.
            sslContext.init(null, new X509TrustManager[]{trustManager}, new SecureRandom());
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    });
        } catch (Exception e) {
            // Checked errors from SSLContext setup come back unchecked, so callers of trust need
            // no try block.
            throw new IllegalStateException(e);
        }
    }
}
