/*
 * Failure callback whose package-private superCallback, callable only from this package, swaps an
 * UnknownHostException for a BusinessException carrying a network-failure message before handing
 * it on.
 */
package com.xy.chat.app.aschat.network;

import com.xy.chat.app.aschat.exception.BusinessException;

import java.net.UnknownHostException;

//接口回调，需要使用者自行实现具体逻辑
public abstract class CallbackFail {
    void superCallback(final Exception e) {
        if (e instanceof UnknownHostException) {
            callback(new BusinessException("网络连接失败"));
        } else {
            callback(e);
        }
    }
    public abstract void callback(final Exception e);
}
