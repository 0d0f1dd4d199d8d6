/*
 * Drives RestClient's JSON and string posts against the replacement server and checks three paths.
 * A password login returns a token that identifies the user on a later call. A token the server
 * does not know raises BusinessException 90001 and posts a LoginRequiredEvent on the default
 * EventBus. A file put on the file host can be read back by its path with a byte range. Each test
 * signs up its own account, so the tests only share the gateway URL.
 */
package com.xy.chat.app.aschat.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.xy.chat.app.aschat.config.GatewayConfig;
import com.xy.chat.app.aschat.exception.BusinessException;
import com.xy.chat.app.aschat.util.FileEntity;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Server;

/** RestClient against the replacement server: login, the token header, 90001, the file host. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    /**
     * Base URL of the first configured gateway; the REST calls below go to it.
     */
    private final String api = GatewayConfig.Gateways.get(0).getUrl();

    @Test
    public void loginThenTokenHeaderIdentifiesTheUser() throws Exception {
        Server.signUp("rest01");
        Map<String, String> params = new HashMap<>();
        params.put("user", "rest01");
        params.put("password", "secret1");
        params.put("deviceId", "d1");
        // The cast picks the overload that takes the token as a String, here null because no one
        // is logged in yet; the reply carries the new token under data.token.
        JSONObject login = RestClient.getInstance().postAndReturnJSONObject(api + "/api/v1/auth/loginWithPassword", params, (String) null);
        String token = login.getJSONObject("data").getString("token");

        // No params are sent: only the token passed as the third argument tells the server whose
        // info to return.
        JSONObject info = RestClient.getInstance().postAndReturnJSONObject(api + "/api/v1/user/getUserInfo", null, token);
        assertEquals("rest01", info.getJSONObject("data").getString("uniqueIdentifier"));
    }

    @Test
    public void invalidTokenThrows90001AndPostsLoginRequiredEvent() throws Exception {
        // Registered before the call and unregistered in finally, so the subscriber never outlives
        // this test, even when an assertion fails.
        Catcher catcher = new Catcher();
        EventBus.getDefault().register(catcher);
        try {
            RestClient.getInstance().postAndReturnJSONObject(api + "/api/v1/user/getUserInfo", null, "no-such-token");
            // Reached only when no BusinessException was thrown, which fails the test.
            fail();
        } catch (BusinessException e) {
            assertEquals(90001, e.getErrorCode());
        } finally {
            EventBus.getDefault().unregister(catcher);
        }
        // Checked after the catch, so the event must already have reached the subscriber by the
        // time the exception came back to this test.
        assertNotNull(catcher.event);
        assertEquals(90001, catcher.event.exception.getErrorCode());
    }

    @Test
    public void uploadThenDownloadByPathAndRange() throws Exception {
        // The file host is given the ossToken from the user info, not the login token.
        String token = Server.signUp("rest02").getString("token");
        String ossToken = Server.post("/api/v1/user/getUserInfo", token, "").getJSONObject("data").getString("ossToken");
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "0123456789".getBytes("UTF-8"));
        FileEntity entity = new FileEntity();
        entity.setFile(file);
        entity.setFileName("note.txt");

        // The returned string is the stored object's path, which is appended to the file host's
        // URL to read it back.
        String path = RestClient.getInstance().postAndReturnString(GatewayConfig.OssUrl + "/api/v1/oss/putObject", null, ossToken, entity);
        HttpURLConnection c = (HttpURLConnection) new URL(GatewayConfig.OssUrl + "/" + path).openConnection();
        // "bytes=4-" asks for everything from offset 4, so for "0123456789" the host must answer
        // 206 Partial Content with "456789".
        c.setRequestProperty("Range", "bytes=4-");
        assertEquals(206, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[32];
            // One read into a 32-byte buffer is enough for the six remaining bytes, and its count
            // bounds the decoded string.
            assertEquals("456789", new String(buffer, 0, in.read(buffer), "UTF-8"));
        }
    }

    public static class Catcher {
        LoginRequiredEvent event;

        @Subscribe
        public void on(LoginRequiredEvent event) {
            this.event = event;
        }
    }
}
