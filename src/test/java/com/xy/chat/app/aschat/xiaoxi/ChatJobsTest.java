/*
 * Robolectric tests that drive the signed-in app's conversation list and chat screen while a
 * second account acts only by posting to the server. Each setup signs in a fresh account through
 * AppHarness, signs up a friend whose name is derived from it, and makes the two friends. Tests
 * open a chat with open, which stores the controller in window so close can tear it down. The
 * app's effects are checked in its views, its local database through Manager, or what the server
 * hands out on pulls. Background work lands on the main looper unpredictably, so checks poll with
 * waitFor rather than asserting at once.
 */
package com.xy.chat.app.aschat.xiaoxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.AppHarness;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.config.GatewayConfig;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.group.Ui;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;

import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

/** Chats between the signed-in account and a friend that acts through the server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Server account JSON: id reads its userId and the send and pull helpers post with its token.
     */
    private JSONObject me, friend;
    /**
     * The chat screen last built by open; close destroys it only if the test has not already done
     * so.
     */
    private ActivityController<XiaoxiActivity> window;
    private MainActivity main;
    private ListView conversations;

    @Before
    public void logInWithAFriend() throws Exception {
        // nanoTime mod one billion gives at most nine digits, so each run gets a new server
        // account, and the friend's "f" prefix keeps the two names apart.
        String name = "c" + System.nanoTime() % 1000000000L;
        main = AppHarness.login(name);
        me = AppHarness.account(main);
        friend = Server.signUp("f" + name);
        Ui.befriend(me, friend);
        conversations = main.findViewById(R.id.lv_chat_record);
    }

    @After
    public void close() {
        // The first test destroys the window itself before reopening it, so this guard avoids
        // destroying an activity twice.
        if (window != null && !window.get().isDestroyed()) {
            window.pause().stop().destroy();
        }
        // MainFragment's event buses stay registered until it is destroyed.
        if (main != null) main.getSupportFragmentManager().beginTransaction().remove(AppHarness.fragment(main, "mainFragment")).commitNow();
    }

    /** In one signed-in session: the conversation list, text both ways, read marks, recall and resend. */
    @Test
    public void conversationListChatRecallAndResend() throws Exception {
        // The list fills asynchronously after login and befriending; one row with one unread item
        // is the starting state both list tests rely on.
        waitFor(() -> conversations.getAdapter().getCount() == 1);
        View row = conversations.getAdapter().getView(0, null, conversations);
        assertEquals("你好", text(row, R.id.tv_chat_record_content));
        assertEquals("1", text(row, R.id.tv_chat_record_unread));

        XiaoxiActivity chat = open(row).get();
        ListView messages = chat.findViewById(R.id.xiaoxi_lv);
        ((EditText) chat.findViewById(R.id.editTextContent)).setText("hello");
        chat.findViewById(R.id.buttonSend).performClick();
        // Three rows alone is not enough: the stored "hello" record must also carry a server
        // message id before the friend's pull is checked.
        waitFor(() -> messages.getAdapter().getCount() == 3 && Manager.getInstance().getMessageDao().queryChatRecord("hello").get(0).getMessageId() != null);
        assertTrue(pulled(friend).toJSONString().contains("hello"));

        send(friend, "userIdTo=" + id(me), "back");
        waitFor(() -> messages.getAdapter().getCount() == 4);
        assertEquals("back", text(messages.getAdapter().getView(3, null, messages), R.id.content));
        // Polls until the app's own unreceived list no longer holds "back", that is, until the app
        // has confirmed receipt; String.valueOf keeps a null data array from throwing.
        waitFor(() -> !String.valueOf(pulled(me)).contains("back"));

        // 撤回: the message leaves the list, and the friend pulls it again as recalled (status 2)
        messages.getAdapter().getView(2, null, messages).findViewById(R.id.content).performLongClick();
        // The long press shows a dialog; the recall option must be visible for an own message
        // before it is tapped.
        View recall = ShadowDialog.getLatestDialog().findViewById(R.id.textViewChehui);
        assertEquals(View.VISIBLE, recall.getVisibility());
        recall.performClick();
        waitFor(() -> messages.getAdapter().getCount() == 3);
        // Status 2 in the friend's pull marks the message as recalled.
        assertTrue(pulled(friend).toJSONString().contains("\"status\":2"));

        window.pause().stop().destroy();
        // Closing the chat should clear the unread badge and send a read mark that the friend gets
        // on the generic-message endpoint, not the unreceived one read by pulled.
        waitFor(() -> conversations.getAdapter().getView(0, null, conversations).findViewById(R.id.tv_chat_record_unread).getVisibility() == View.GONE);
        assertEquals("back", text(conversations.getAdapter().getView(0, null, conversations), R.id.tv_chat_record_content));
        waitFor(() -> Server.post("/api/v1/message/pullGenericMessage", friend.getString("token"), "").toJSONString().contains("markTextAndPictureAsRead"));

        // A message still unsent two minutes after it was written shows the failed icon; a tap sends it again.
        Message unsent = new Message();
        unsent.setUserIdFrom(id(me));
        unsent.setUserIdTo(id(friend));
        unsent.setType(1);
        unsent.setContent("{\"contentText\":\"late\"}");
        unsent.setReceiptId("late-1");
        // 121000 ms is two minutes and one second old, just past the two-minute limit, so the row
        // opens as failed at once.
        unsent.setCreateTime(new Date(System.currentTimeMillis() - 121000));
        // Stored only in the local database with no server message id, so the app sees it as
        // written but never sent.
        Manager.getInstance().getMessageDao().add(Arrays.asList(unsent));
        chat = open(conversations.getAdapter().getView(0, null, conversations)).get();
        ListView again = chat.findViewById(R.id.xiaoxi_lv);
        // The newest row is last, so the failed icon is read from the adapter's final position.
        View failed = again.getAdapter().getView(again.getAdapter().getCount() - 1, null, again).findViewById(R.id.imageViewSentFail);
        assertEquals(View.VISIBLE, failed.getVisibility());
        failed.performClick();
        // isSendOut turning 1 shows the resend was acknowledged; the friend's pull then confirms
        // the text arrived.
        waitFor(() -> Manager.getInstance().getMessageDao().getById(unsent.getId()).getIsSendOut() == 1);
        assertTrue(pulled(friend).toJSONString().contains("late"));
    }

    /**
     * What is pushed while the app's pull is still answering (the server's pulls made slow) shows:
     * a friend's texts, a group a new friend makes at once with the user, and texts in that group.
     */
    @Test
    public void itemsPushedWhileTheAppPullsAreEachShown() throws Exception {
        waitFor(() -> conversations.getAdapter().getCount() == 1);
        // A test endpoint delays this user's pulls by 1500 ms, so later pushes arrive while a pull
        // is still answering.
        Server.ask("/test/pullDelay?userId=" + id(me) + "&ms=1500");
        long first = send(friend, "userIdTo=" + id(me), "t1");
        // t2 to t4 are sent only once t1 is stored, so they fall into the window where the pull's
        // last page is still pending.
        whenPulled(() -> Manager.getInstance().getMessageDao().getByMessageId(first) != null);
        send(friend, "userIdTo=" + id(me), "t2");
        send(friend, "userIdTo=" + id(me), "t3");
        send(friend, "userIdTo=" + id(me), "t4");
        waitFor(() -> "t4".equals(text(conversations.getAdapter().getView(0, null, conversations), R.id.tv_chat_record_content)));
        // Five unread: the starting item plus t1 to t4, none of which may be lost to the slow
        // pull.
        assertEquals("5", text(conversations.getAdapter().getView(0, null, conversations), R.id.tv_chat_record_unread));

        JSONObject other = Server.signUp("o" + friend.getString("nickname"));
        Ui.befriend(me, other);
        // The group is made only after the app knows the new friend, so the push of the group
        // comes from a known contact.
        whenPulled(() -> Manager.getInstance().getLianxirenDao().getByLianxirenId(id(other)) != null);
        // other creates a group of me and friend at once; the response's data.id is the group id
        // used below.
        long group = Server.post("/api/v1/user/group/chatGroup", other.getString("token"), "ids=" + id(me) + "," + id(friend) + "&groupname=G")
                .getJSONObject("data").getLongValue("id");
        waitFor(() -> Manager.getInstance().getChatGroupDao().findByGroupId(group) != null);

        long inGroup = send(friend, "groupId=" + group, "g1");
        whenPulled(() -> Manager.getInstance().getMessageDao().getByMessageId(inGroup) != null);
        send(friend, "groupId=" + group, "g2");
        send(other, "groupId=" + group, "g3");
        waitFor(() -> "g3".equals(text(conversations.getAdapter().getView(0, null, conversations), R.id.tv_chat_record_content)));
        assertEquals("4", text(conversations.getAdapter().getView(0, null, conversations), R.id.tv_chat_record_unread));
    }

    /** The conversation list's banner while the account's web client is online; it opens the multi-device settings. */
    @Test
    public void webClientOnlineShowsTheMultiDeviceBanner() throws Exception {
        // The token is stored by the login flow; the web client's connector URL needs it.
        waitFor(() -> MySharedPreferences.getValue(main, "yydToken") != null);
        // A second connection for the same user id, declared as a Web device, is what the banner
        // reports.
        WebSocketClient web = new WebSocketClient(new URI("ws://" + GatewayConfig.ConnectorHost + ":" + GatewayConfig.ConnectorPort
                + "/connector?clientId=" + id(me) + "&token=" + MySharedPreferences.getValue(main, "yydToken") + "&clientDeviceType=Web")) {
            public void onOpen(ServerHandshake handshake) { }
            public void onMessage(String message) { }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception ex) { }
        };
        // connectBlocking answers true only once the handshake has completed.
        assertTrue(web.connectBlocking());
        TextView banner = main.findViewById(R.id.tv_multi_device);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("电脑版Azp已登录", banner.getText().toString());
        banner.performClick();
        // Runs the click's fragment transaction so the settings fragment can be found by its tag.
        idle();
        assertTrue(main.getFragmentManager().findFragmentByTag("MultiDeviceStatusManagerFragment") != null);

        // Closing the web connection must hide the banner again.
        web.closeBlocking();
        waitFor(() -> banner.getVisibility() == View.GONE);
    }

    /**
     * The click starts an intent that Robolectric records; getNextStartedActivity takes it and
     * setup runs create, start and resume on the new activity.
     */
    private ActivityController<XiaoxiActivity> open(View conversation) {
        conversation.performClick();
        window = Robolectric.buildActivity(XiaoxiActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        return window;
    }

    /** A text from the user to "userIdTo=…" or, as a group text, "groupId=…"; answers its message id. */
    private static long send(JSONObject from, String to, String text) throws Exception {
        // "groupId=…" starts with "group", so group texts get type 4 and the rest type 1; the text
        // is spliced into JSON and form data unescaped, so it must hold no quote or ampersand.
        return Server.post("/api/v1/message/sendMessage", from.getString("token"), to + "&type=" + (to.startsWith("group") ? 4 : 1) + "&receiptId=r&content={\"contentText\":\"" + text + "\"}")
                .getJSONObject("data").getLongValue("messageId");
    }

    /** Waits until the pull has stored what done checks, and half a second more: its last, empty page is then on the way. */
    private static void whenPulled(Callable<Boolean> done) throws Exception {
        waitFor(done);
        // A real sleep, not looper time: the pull runs against the live server.
        Thread.sleep(500);
    }

    private static JSONArray pulled(JSONObject user) throws Exception {
        // The data array may be null when nothing is pending.
        return Server.post("/api/v1/message/pullUnreceivedMessage", user.getString("token"), "").getJSONArray("data");
    }

    private static long id(JSONObject user) {
        return user.getLongValue("userId");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task already posted to the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        AppHarness.waitUntil("the chat", done);
    }
}
