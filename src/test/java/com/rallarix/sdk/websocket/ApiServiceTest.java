/*
 * Checks that a push from the server travels through ApiService into the registered callback and
 * that the client then acknowledges it. The test signs up, reads a second token from the user-info
 * route, and starts the ApiService singleton with the user id and that token. It then renames the
 * user to trigger a push, and closes the connector in finally so that the next test in the same
 * JVM starts without it.
 */
package com.rallarix.sdk.websocket;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Server;

/** The connector: a push reaches ApiService's callback and the client acks it. */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

    @Test
    public void pushReachesCallbackAndIsAcked() throws Exception {
        JSONObject login = Server.signUp("push01");
        String token = login.getString("token");
        String yydToken = Server.post("/api/v1/user/getUserInfo", token, "").getJSONObject("data").getString("token");
        // The queue lets the test thread wait for a payload that the callback adds, whichever
        // thread runs the callback.
        BlockingQueue<String> payloads = new LinkedBlockingQueue<>();
        ApiService.getInstance().init(login.getString("userId"), yydToken, new ApiService.Callback() {
            @Override
            protected void onMessage(ApiService.MessageObject messageObject) {
                payloads.add(messageObject.getPayload());
            }
        });
        try {
            Server.post("/api/v1/user/updateSelfInfo", token, "nickname=Renamed");
            // Waits up to 10 seconds for the push that the rename above triggers.
            assertEquals("NPTypeRefreshSelfInfo", JSON.parseObject(payloads.poll(10, TimeUnit.SECONDS)).getString("type"));
            String unacked = null;
            // Polls up to 100 times at 100 ms each, about 10 seconds in all, and stops early once
            // the server reports "[]" for this user.
            for (int i = 0; i < 100 && !"[]".equals(unacked); i++) {
                Thread.sleep(100);
                unacked = Server.ask("/test/unacked?userId=" + login.getString("userId"));
            }
            assertEquals("[]", unacked);
        } finally {
            ApiService.getInstance().close();
        }
    }
}
