/*
 * Success callback that gets a response parsed as an org.json JSONObject; implementations may
 * throw.
 */
package com.xy.chat.app.aschat.network;

import org.json.JSONObject;

//接口回调，需要使用者自行实现具体逻辑
public interface CallbackSuccess {
    public void callback(final JSONObject response) throws Exception;
}
