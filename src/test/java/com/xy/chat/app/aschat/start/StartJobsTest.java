/*
 * Runs MainActivity under Robolectric against the replacement server and follows the start and
 * account jobs end to end: signing up, logging in by password or SMS code, recovering a password,
 * refreshing and losing the token, logging out, bulletins, pushes and notification taps, the
 * update check, phone state, gateway failover, resending failed messages, Xiaomi push and SIP
 * login. The helpers start, startLoggedIn and logInWithAFriend build the starting state. The tests
 * then act on views and poll with until until the screen or the server changes. Before each test,
 * reflection resets static state that earlier apps in the same JVM left behind, and close tears
 * down the activity and service afterwards. The server's /test endpoints are used to read SMS
 * codes, seed friend requests and bulletins, list unacked pushes and devices, and stop or restart
 * a gateway port.
 */
package com.xy.chat.app.aschat.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.AppHarness;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.config.GatewayConfig;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.denglu.LoginFragment;
import com.xy.chat.app.aschat.lianxiren.dao.ImportDataDao;
import com.xy.chat.app.aschat.denglu.LoginWithVerificationCodeFragment;
import com.xy.chat.app.aschat.fragment.OnRefreshTokenEvent;
import com.xy.chat.app.aschat.event.OnAppReloadEvent;
import com.xy.chat.app.aschat.fragment.LogoutDialogFragment;
import com.xy.chat.app.aschat.fragment.MainFragment;
import com.xy.chat.app.aschat.manager.AbstractGateway;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.manager.PjsipManager;
import com.xy.chat.app.aschat.register.RegisterFragment;
import com.xy.chat.app.aschat.service.ForegroundService;
import com.xy.chat.app.aschat.service.PhoneBroadcastReceiver;
import com.xy.chat.app.aschat.service.XiaomiMessageReceiver;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.zhaohuipwd.RetrievePwdFragment;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/** The start and account jobs, from MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Set only by start; close pauses, stops and destroys whatever it holds, so a test that starts
     * a new activity goes through start to have it torn down.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Only genericMessagesArePulledAndConfirmed creates the service; it stays null otherwise, and
     * close destroys it only when set.
     */
    private ServiceController<ForegroundService> service;

    /**
     * Apps that other test classes started stay alive in this JVM: their subscribers and their
     * websocket would answer this test's events and pushes, and they count as started activities.
     */
    @Before
    public void forgetOtherApps() throws Exception {
        // Nulling EventBus's static defaultInstance makes the next getDefault build a fresh bus,
        // so subscribers registered by earlier apps no longer see this test's events.
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Closing the shared websocket client stops an earlier app's connection from taking pushes
        // meant for this test's app.
        com.rallarix.sdk.websocket.ApiService.getInstance().close();
        java.lang.reflect.Field started = com.xy.chat.app.aschat.BaseApplication.class.getDeclaredField("startedActivities");
        started.setAccessible(true);
        // BaseApplication keeps its started-activity count in a static field; resetting it to 0
        // leaves only this test's activities counted.
        started.set(null, 0);
    }

    @After
    public void close() {
        // Null unless the test built the service itself.
        if (service != null) {
            service.destroy();
        }
        if (controller != null) {
            // Pause, stop and destroy in that order, as the real lifecycle would, so the
            // activity's teardown code runs.
            controller.pause().stop().destroy();
        }
        // Cleared so a version set by the update test does not carry into the next test's update
        // check.
        System.clearProperty("server.apkVersion");
    }

    /** Signs account up with a friend on the server, then logs it in through the login screen; answers the friend. */
    private JSONObject logInWithAFriend(String account) throws Exception {
        // Signs up the account and a friend named "f" plus the account. The friend's request is
        // seeded through /test/friendRequest and accepted with status=1 using a token from an HTTP
        // login. Only then is the account logged in through the screen, so the friendship already
        // exists at its first login. Returns the friend's signup JSON, whose userId and token the
        // callers use.
        long me = Server.signUp(account).getLongValue("userId");
        JSONObject friend = Server.signUp("f" + account);
        // The test endpoint answers with the new request's id in data; handleFriendRequest needs
        // it as id.
        String request = Server.post("/test/friendRequest", null, "fromId=" + friend.getLongValue("userId") + "&toId=" + me).getString("data");
        // This HTTP login is separate from the one through the login screen below; its token is
        // used only to accept the request.
        JSONObject mine = Server.post("/api/v1/auth/loginWithPassword", null, "user=" + account + "&password=secret1&deviceId=t").getJSONObject("data");
        Server.post("/api/v1/user/friend/handleFriendRequest", mine.getString("token"), "id=" + request + "&status=1");
        start(null);
        type(R.id.userName, account);
        type(R.id.pwd, "secret1");
        tick();
        activity.findViewById(R.id.login).performClick();
        // MainFragment taking the content frame in place of the login screen marks the login as
        // done.
        until(() -> shown() instanceof MainFragment);
        return friend;
    }

    private void start(Intent intent) {
        // setup runs create, start, resume and makes the activity visible; a null intent starts it
        // as a launch with no extras.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Starts the app with a signed-up account already logged in on this device. */
    private JSONObject startLoggedIn(Intent intent) throws Exception {
        // nanoTime modulo 100000000 keeps at most eight digits: a nanoTime ending in 123456789
        // gives the account "s23456789".
        JSONObject me = Server.signUp("s" + System.nanoTime() % 100000000L);
        // Saving the signup JSON as the login info lets the app start already logged in, past the
        // login screen.
        MySharedPreferences.saveLoginInfo(me.toJSONString(), RuntimeEnvironment.getApplication());
        start(intent);
        // The tabLayout check waits for MainFragment's view to be built, not only for the fragment
        // to be attached.
        until(() -> shown() instanceof MainFragment && activity.findViewById(R.id.tabLayout) != null);
        return me;
    }

    private Fragment shown() {
        // The fragment currently in the main content frame; the tests tell which screen is showing
        // by its class.
        return activity.getSupportFragmentManager().findFragmentById(R.id.layoutFrameContentMain);
    }

    /**
     * Every wait in these tests goes through AppHarness.waitUntil with this one description.
     */
    private static void until(Callable<Boolean> done) throws Exception {
        AppHarness.waitUntil("the screen or the server to change", done);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Ticks the agreement checkbox; the register test shows that submitting without it is refused
     * with a toast.
     */
    private void tick() {
        ((CheckBox) activity.findViewById(R.id.cbXieyi)).setChecked(true);
    }

    /** The chat screen the app has started, waiting for it. */
    private Intent startedChat() throws Exception {
        // A one-element array, because the lambda can only write into an effectively final holder.
        Intent[] chat = new Intent[1];
        until(() -> {
            // Drains every started activity recorded so far and keeps the last one aimed at
            // XiaoxiActivity; any other started activities are discarded.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && XiaoxiActivity.class.getName().equals(next.getComponent().getClassName())) {
                    chat[0] = next;
                }
            }
            return chat[0] != null;
        });
        return chat[0];
    }

    /**
     * The SMS code the server recorded for the phone; the tests wait for it to be non-null before
     * reading it. The phone is URL-encoded because a country code starts with "+".
     */
    private static String sms(String phone) throws Exception {
        return Server.ask("/test/sms?phone=" + URLEncoder.encode(phone, "UTF-8"));
    }

    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is dismissed, so a wait on the text
        // just keeps polling.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void registerWithSmsCodeAfterTickingTheAgreement() throws Exception {
        start(null);
        assertTrue(shown() instanceof LoginFragment);
        activity.findViewById(R.id.to_register).performClick();
        until(() -> shown() instanceof RegisterFragment);
        String account = "ann2reg";
        // 13000000000 plus nanoTime modulo 1000000000 gives an eleven-digit number starting with
        // 13: a remainder of 123456789 gives 13123456789.
        String phone = String.valueOf(13000000000L + System.nanoTime() % 1000000000L);
        type(R.id.nick_name, "Ann");
        type(R.id.zhanghao, account);
        type(R.id.user_phone, phone);
        type(R.id.user_pwd, "secret12");
        activity.findViewById(R.id.button_code).performClick();
        // The code is recorded under the country code shown on the screen joined with the phone,
        // so the lookup must use both.
        String full = ((TextView) activity.findViewById(R.id.countryCode)).getText() + phone;
        until(() -> sms(full) != null);
        type(R.id.user_check_code, sms(full));
        activity.findViewById(R.id.register_submit).performClick();
        // The first submit, with the agreement unticked, must be refused with this toast.
        assertEquals("详细阅读隐私政策后再勾选", ShadowToast.getTextOfLatestToast());
        tick();
        activity.findViewById(R.id.register_submit).performClick();
        until(() -> shown() instanceof LoginFragment);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // An HTTP login with the chosen password, answered with errorCode 0, proves the account
        // now exists on the server.
        JSONObject login = Server.post("/api/v1/auth/loginWithPassword", null, "user=" + account + "&password=secret12&deviceId=t");
        assertEquals(0, login.getIntValue("errorCode"));
    }

    @Test
    public void firstLoginImportsTheFriendsFromTheServer() throws Exception {
        JSONObject friend = logInWithAFriend("i" + System.nanoTime() % 100000000L);
        long me = MySharedPreferences.getUserId(activity);
        // The user must be flagged as imported, and the friend's id must be the first in the local
        // contact table.
        assertTrue(ImportDataDao.getInstance(activity).checkIfImported(me));
        assertEquals(friend.getLongValue("userId"), Manager.getInstance().getLianxirenDao().queryFriendIds(me).get(0).longValue());
    }

    @Test
    public void registerRefusesBadFieldsAndTakenIdsBeforeAnyRequest() throws Exception {
        start(null);
        activity.findViewById(R.id.to_register).performClick();
        until(() -> shown() instanceof RegisterFragment);
        type(R.id.nick_name, "Ann");
        // "1abc" starts with a digit, so the account rule's toast is expected before any request.
        type(R.id.zhanghao, "1abc");
        activity.findViewById(R.id.register_submit).performClick();
        assertEquals("字母开头、6到13位字母或数字组合、且不能连续3个相同字母或数字", ShadowToast.getTextOfLatestToast());
        type(R.id.zhanghao, "abc12345");
        // A password of letters only breaks the letters-and-digits rule and brings the password
        // toast.
        type(R.id.user_pwd, "onlyletters");
        activity.findViewById(R.id.register_submit).performClick();
        assertEquals("6到20位字母与数字组合", ShadowToast.getTextOfLatestToast());

        // The same eight-digit nanoTime suffix as in startLoggedIn, so the account does not
        // collide with earlier tests.
        String taken = "t" + System.nanoTime() % 100000000L;
        Server.signUp(taken);
        EditText id = activity.findViewById(R.id.zhanghao);
        // Focus goes into the id field and then out to the password field; the test expects
        // leaving the field to run the server check that answers "账号已存在".
        id.requestFocus();
        id.setText(taken);
        activity.findViewById(R.id.user_pwd).requestFocus();
        until(() -> "账号已存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void smsLoginWithAPickedCountryCode() throws Exception {
        // An eight-digit number from 60000000 to 69999999, registered under +852 directly on the
        // server.
        String phone = String.valueOf(60000000 + System.nanoTime() % 10000000);
        // %2B is the URL-encoded "+", so the server records the phone as +852 followed by the
        // number.
        Server.post("/api/v1/registration/getVerificationCode", null, "phone=%2B852" + phone);
        String account = "h" + System.nanoTime() % 100000000L;
        Server.post("/api/v1/registration/register", null, "nickname=Hk&uniqueIdentifier=" + account
                + "&password=secret12&repeatPassword=secret12&phone=%2B852" + phone + "&verificationCode=" + sms("+852" + phone));
        start(null);
        activity.findViewById(R.id.phone_login).performClick();
        until(() -> shown() instanceof LoginWithVerificationCodeFragment);
        activity.findViewById(R.id.countryCode).performClick();
        // Idling the main looper lets the country code fragment be added before it is looked up by
        // its tag.
        ShadowLooper.idleMainLooper();
        ListView codes = activity.getFragmentManager().findFragmentByTag("CountryCodeFragment").getView().findViewById(R.id.lv_core_list);
        // Item 1 of the list is expected to be +852, as the next assertion checks.
        shadowOf(codes).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals("+852", ((TextView) activity.findViewById(R.id.countryCode)).getText().toString());
        type(R.id.loginCode_phone, phone);
        activity.findViewById(R.id.loginCode_btn).performClick();
        until(() -> sms("+852" + phone) != null);
        type(R.id.loginCode_code, sms("+852" + phone));
        tick();
        activity.findViewById(R.id.loginCode_submit).performClick();
        until(() -> shown() instanceof MainFragment);
    }

    @Test
    public void recoverPasswordBySmsCode() throws Exception {
        // The recovery screen's own check refuses three equal characters in a row.
        String account = "r" + String.valueOf(10000000L + System.nanoTime() % 90000000L).replaceAll("(.)\\1", "$1x");
        JSONObject me = Server.signUp(account);
        start(null);
        activity.findViewById(R.id.forget_pwd).performClick();
        until(() -> shown() instanceof RetrievePwdFragment);
        type(R.id.uniqueIdentifier, account);
        activity.findViewById(R.id.forget_pwd_code_btn).performClick();
        // Only the toast's fixed prefix is compared, since the rest of the text varies.
        until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("验证码已发送到手机尾号"));
        // The code goes to the phone on file, read here from the user info.
        String phone = Server.post("/api/v1/user/getUserInfo", me.getString("token"), "").getJSONObject("data").getString("phone");
        type(R.id.forget_pwd_code, sms(phone));
        type(R.id.forget_pwd_pwd, "newpass12");
        activity.findViewById(R.id.forget_pwd_submit).performClick();
        until(() -> shown() instanceof LoginFragment);
        JSONObject login = Server.post("/api/v1/auth/loginWithPassword", null, "user=" + account + "&password=newpass12&deviceId=t");
        assertEquals(0, login.getIntValue("errorCode"));
    }

    @Test
    public void agreementPageOpensFromTheLoginScreen() throws Exception {
        start(null);
        activity.findViewById(R.id.tv_xieyi).performClick();
        ShadowLooper.idleMainLooper();
        android.webkit.WebView page = activity.getFragmentManager().findFragmentByTag("xieyiFragment").getView().findViewById(R.id.wv_xieyi);
        // Only the end of the URL is compared, so the check holds whichever gateway base the page
        // was loaded from.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/api/v1/os/pla/index"));
    }

    @Test
    public void tokenRefreshReplacesTheTokenAndABadTokenForcesLogout() throws Exception {
        JSONObject me = startLoggedIn(null);
        // Asks the app to refresh its token; the wait ends once the stored token differs from the
        // signup one.
        EventBus.getDefault().post(new OnRefreshTokenEvent());
        until(() -> !me.getString("token").equals(MySharedPreferences.getToken(activity)));
        String token = MySharedPreferences.getToken(activity);
        // The new token must work on the server, answered with errorCode 0.
        assertEquals(0, Server.post("/api/v1/user/getUserInfo", token, "").getIntValue("errorCode"));

        // A password reset elsewhere ends every session of the account.
        String phone = Server.post("/api/v1/user/getUserInfo", token, "").getJSONObject("data").getString("phone");
        // The account's numeric userId is given as the uniqueIdentifier for the recovery calls.
        String id = "uniqueIdentifier=" + me.getLongValue("userId");
        Server.post("/api/v1/login/recoverPassword/sendVerificationCode", null, id);
        Server.post("/api/v1/login/recoverPassword/resetPassword", null, id + "&password=other12&repeatPassword=other12&verificationCode=" + sms(phone));
        EventBus.getDefault().post(new OnRefreshTokenEvent());
        // After the reset the refresh fails, and the app must show the dialog whose tip is "下线通知"
        // and clear the stored token.
        until(() -> "下线通知".equals(dialogText(R.id.tip)));
        assertTrue(android.text.TextUtils.isEmpty(MySharedPreferences.getToken(activity)));
        // Confirming the dialog takes the app back to the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.define).performClick();
        until(() -> shown() instanceof LoginFragment);
    }

    @Test
    public void logoutClearingRecordsEndsTheSessionOnTheServer() throws Exception {
        JSONObject me = startLoggedIn(null);
        LogoutDialogFragment dialog = new LogoutDialogFragment(activity);
        dialog.show();
        // The logout button that also clears records, which must end on the login screen with the
        // "清理成功" toast.
        dialog.findViewById(R.id.tv_logoutAndCleanRecord).performClick();
        until(() -> shown() instanceof LoginFragment);
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast());
        assertTrue(android.text.TextUtils.isEmpty(MySharedPreferences.getToken(activity)));
        // The old token now gets 90001 from the server, the code RestClient turns into a
        // BusinessException.
        assertEquals(90001, Server.post("/api/v1/user/getUserInfo", me.getString("token"), "").getIntValue("errorCode"));
    }

    @Test
    public void bulletinShowsOnceAndIsMarkedRead() throws Exception {
        JSONObject me = startLoggedIn(null);
        // Sets the notice the server serves as its current bulletin.
        Server.ask("/test/bulletin?notice=Maintenance");
        EventBus.getDefault().post(new com.xy.chat.app.aschat.fragment.OnLoadBulletinEvent());
        until(() -> "Maintenance".equals(dialogText(R.id.message)));
        // The server reports the bulletin read only after the app has marked it so.
        until(() -> Server.post("/api/v1/user/system/get", me.getString("token"), "").getJSONObject("data").getBooleanValue("read"));
    }

    /** The text of the badge MainFragment keeps on a tab, null when hidden. */
    private String badge(String field) throws Exception {
        // Reads the badge view that MainFragment keeps in the named field, then that view's own
        // text field; a null view means no badge has been made.
        java.lang.reflect.Field f = MainFragment.class.getDeclaredField(field);
        f.setAccessible(true);
        Object view = f.get(shown());
        if (view == null) {
            return null;
        }
        // getDeclaredField on the view's runtime class finds only a field declared by that class
        // itself, not an inherited one.
        java.lang.reflect.Field text = view.getClass().getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(view);
    }

    @Test
    public void friendRequestPushIsAckedAndBadgesTheNoticesTab() throws Exception {
        JSONObject me = startLoggedIn(null);
        long userId = me.getLongValue("userId");
        JSONObject other = Server.signUp("f" + System.nanoTime() % 100000000L);
        Server.post("/test/friendRequest", null, "fromId=" + other.getLongValue("userId") + "&toId=" + userId);
        // One pending friend request must show as the badge "1".
        until(() -> "1".equals(badge("badgeView")));
        // "[]" from /test/unacked means the server holds no unacknowledged pushes for the user, so
        // the app acked this one.
        until(() -> Server.ask("/test/unacked?userId=" + userId).equals("[]"));
    }

    @Test
    public void genericMessagesArePulledAndConfirmed() throws Exception {
        JSONObject me = startLoggedIn(null);
        // The service MainFragment starts (Robolectric only records the start).
        service = Robolectric.buildService(ForegroundService.class).create();
        JSONObject other = Server.signUp("g" + System.nanoTime() % 100000000L);
        // The other user marks messages from this user as read, which the test expects to reach
        // this user as a generic message.
        Server.post("/api/v1/message/markReadMessage", other.getString("token"), "friendId=" + me.getLongValue("userId")
                + "&receiveDate=2026-01-02+03%3A04%3A05");
        // A null data on a fresh pull means the app has already pulled and confirmed the message.
        until(() -> Server.post("/api/v1/message/pullGenericMessage", MySharedPreferences.getToken(activity), "").get("data") == null);
    }

    @Test
    public void tappedNotificationThatStartsTheAppOpensTheChat() throws Exception {
        // The extras a notification tap carries; groupId 0 marks a one-to-one chat.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("nickname", "Bob").putExtra("userIdFrom", 42L).putExtra("groupId", 0L);
        startLoggedIn(tap);
        Intent chat = startedChat();
        // The sender's userIdFrom must reach the chat screen as friendUserId, with the nickname
        // unchanged.
        assertEquals(42L, chat.getLongExtra("friendUserId", 0));
        assertEquals("Bob", chat.getStringExtra("nickname"));
    }

    /** A group's tap starts the app in a new process: the group is looked up once the user's database is open. */
    @Test
    public void tappedGroupNotificationThatStartsTheAppOpensTheGroupChat() throws Exception {
        JSONObject friend = logInWithAFriend("q" + System.nanoTime() % 100000000L);
        long me = MySharedPreferences.getUserId(activity);
        long groupId = Server.post("/api/v1/user/group/chatGroup", friend.getString("token"), "ids=" + me + "&groupname=G")
                .getJSONObject("data").getLongValue("id");
        // Waits until the group is in the local database before the app is torn down.
        until(() -> Manager.getInstance().getChatGroupDao().findByGroupId(groupId) != null);
        // Destroying the activity, forgetting earlier apps and dropping Manager's singleton act as
        // a new process, so the group must be found again after the user's database is reopened.
        controller.pause().stop().destroy();
        AppHarness.forgetEarlierApps();
        java.lang.reflect.Field daos = Manager.class.getDeclaredField("instance");
        daos.setAccessible(true);
        daos.set(null, null);
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("nickname", "G").putExtra("userIdFrom", friend.getLongValue("userId")).putExtra("groupId", groupId));
        Intent chat = startedChat();
        assertEquals(groupId, chat.getLongExtra("groupId", 0));
        // The default of -1 shows the extra is present and set to 0, as a group chat has no
        // friend.
        assertEquals(0L, chat.getLongExtra("friendUserId", -1));
    }

    /** A friend's message, a group's message and a friend request in the background; each tap opens its own. */
    @Test
    public void messagesInTheBackgroundNotifyBadgeTheChatsTabAndEachTapOpensItsOwn() throws Exception {
        JSONObject friend = logInWithAFriend("n" + System.nanoTime() % 100000000L);
        long me = MySharedPreferences.getUserId(activity);
        long groupId = Server.post("/api/v1/user/group/chatGroup", friend.getString("token"), "ids=" + me + "&groupname=G")
                .getJSONObject("data").getLongValue("id");
        until(() -> Manager.getInstance().getChatGroupDao().findByGroupId(groupId) != null);
        // Waits until the server holds no unacked pushes, so only the notifications below are new.
        until(() -> Server.ask("/test/unacked?userId=" + me).equals("[]"));
        // Pause and stop without destroy put the app in the background, where incoming messages
        // become notifications.
        controller.pause().stop();
        android.app.NotificationManager nm = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Server.post("/api/v1/message/sendMessage", friend.getString("token"), "userIdTo=" + me + "&groupId=0&type=1&content="
                + URLEncoder.encode("{\"contentText\":\"hello\"}", "UTF-8"));
        // The friend's notification is tagged "user_" with the sender id, the group's "group_"
        // with the group id, and the friend request's has no tag; all use id 0.
        until(() -> tap(nm, "user_" + friend.getLongValue("userId")) != null);
        Server.post("/api/v1/message/sendMessage", friend.getString("token"), "userIdTo=0&groupId=" + groupId + "&type=1&content="
                + URLEncoder.encode("{\"contentText\":\"all\"}", "UTF-8"));
        until(() -> tap(nm, "group_" + groupId) != null);
        Server.post("/test/friendRequest", null, "fromId=" + Server.signUp("r" + System.nanoTime() % 100000000L).getLongValue("userId") + "&toId=" + me);
        until(() -> tap(nm, null) != null);
        Intent toFriend = tap(nm, "user_" + friend.getLongValue("userId")), toGroup = tap(nm, "group_" + groupId), toNotices = tap(nm, null);
        // Bringing the activity back must show a badge on the chats tab for the unread messages.
        controller.restart().resume();
        until(() -> badge("badgeMessage") != null);
        // Each tap's intent reaches the running activity as a new intent, one after another.
        controller.newIntent(toFriend);
        Intent chat = startedChat();
        assertEquals(friend.getLongValue("userId"), chat.getLongExtra("friendUserId", 0));
        assertEquals(0L, chat.getLongExtra("groupId", -1));
        controller.newIntent(toGroup);
        assertEquals(groupId, startedChat().getLongExtra("groupId", 0));
        // The friend notice's tap opens the notices tab.
        controller.newIntent(toNotices);
        // Position 2 is the notices tab.
        assertEquals(2, ((android.support.design.widget.TabLayout) activity.findViewById(R.id.tabLayout)).getSelectedTabPosition());
    }

    /** The intent that the tap on the shown notification under tag (id 0) sends, or null. */
    private static Intent tap(android.app.NotificationManager nm, String tag) {
        android.app.Notification n = shadowOf(nm).getNotification(tag, 0);
        // The intent saved in the notification's pending intent is what a tap would send.
        return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void updateCheckOffersOnlyANewerBuild() throws Exception {
        // The server offers 0.9.5, which must not count as newer; the sleep and idle give the
        // start's check time to run, and no dialog may appear.
        System.setProperty("server.apkVersion", "0.9.5");
        start(null);
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertNull(dialogText(R.id.tip));
        controller.pause().stop();
        // Now 1.0.1 is offered; starting the activity again runs another check that must show the
        // "1.0.1版本更新" dialog.
        System.setProperty("server.apkVersion", "1.0.1");
        controller.start();
        until(() -> "1.0.1版本更新".equals(dialogText(R.id.tip)));

        // 更新 downloads the package from the apk host and hands it to the device's installer. The
        // download folder is this app's, as in a new process (an earlier test's app set it first).
        java.lang.reflect.Field folder = com.xy.chat.app.aschat.util.ApkVersionUtils.class.getDeclaredField("mSavePath");
        folder.setAccessible(true);
        // mSavePath is static, so it is pointed at this app's cache folder in place of one an
        // earlier test's app set.
        folder.set(null, activity.getExternalCacheDir().getPath() + "/apk");
        android.content.pm.PackageManager pm = activity.getPackageManager();
        // Allowing package installs and registering an activity that accepts apk VIEW intents lets
        // the install intent resolve.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        android.content.ComponentName installer = new android.content.ComponentName("android.installer", "InstallActivity");
        shadowOf(pm).addActivityIfNotPresent(installer);
        android.content.IntentFilter apk = new android.content.IntentFilter(Intent.ACTION_VIEW);
        apk.addDataType("application/vnd.android.package-archive");
        shadowOf(pm).addIntentFilterForActivity(installer, apk);
        ShadowDialog.getLatestDialog().findViewById(R.id.define).performClick();
        Intent[] install = new Intent[1];
        // Waits until a started activity is a VIEW intent, which carries the downloaded package's
        // URI.
        until(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        byte[] served;
        try (java.io.InputStream in = new java.net.URL(GatewayConfig.ApkUrl + "/apk/azp-1.0.1.apk").openStream()) {
            served = org.apache.commons.io.IOUtils.toByteArray(in);
        }
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(install[0].getData())) {
            // The bytes the app wrote must equal those the apk host serves.
            assertTrue(Arrays.equals(served, org.apache.commons.io.IOUtils.toByteArray(in)));
        }
    }

    @Test
    public void ringingPhoneFlagsAGsmCallUntilIdle() throws Exception {
        startLoggedIn(null);
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The call state is set before each broadcast, since the receiver reads it from the
        // TelephonyManager.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        new PhoneBroadcastReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(PhoneBroadcastReceiver.isPhoneOnCalling);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        new PhoneBroadcastReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertFalse(PhoneBroadcastReceiver.isPhoneOnCalling);
    }

    /**
     * With the first API gateway of the settings not answering, the availability check marks it
     * down and the app's requests (a sent text, a reload) go to the second; once it answers again, a
     * later check brings it back.
     */
    @Test
    public void gatewayNotAnsweringFailsOverToTheNextAndComesBackWhenItAnswers() throws Exception {
        JSONObject friend = logInWithAFriend("v" + System.nanoTime() % 100000000L);
        AbstractGateway first = GatewayConfig.Gateways.get(0), second = GatewayConfig.Gateways.get(1);
        // Makes the first gateway's port stop answering, so the check below marks it down.
        Server.ask("/test/port?answering=false&port=" + first.getPort());
        ActivityController<XiaoxiActivity> chat = null;
        try {
            // Runs the check now instead of waiting for its timer.
            availabilityCheck();
            assertFalse(first.isAvailable());
            // With the first down, requests for its type must go to the second gateway's URL.
            assertEquals(second.getUrl(), GatewayManager.getInstance().getAvailableUrl(first.getType()));
            chat = Robolectric.buildActivity(XiaoxiActivity.class, new Intent().putExtra("nickname", "f")
                    .putExtra("friendUserId", friend.getLongValue("userId")).putExtra("groupId", 0L)).setup();
            ((EditText) chat.get().findViewById(R.id.editTextContent)).setText("through the second");
            chat.get().findViewById(R.id.buttonSend).performClick();
            // The friend must receive the text, proving the send went through the second gateway.
            until(() -> Server.post("/api/v1/message/pullUnreceivedMessage", friend.getString("token"), "").toJSONString().contains("through the second"));
            Server.ask("/test/bulletin?notice=Second");
            EventBus.getDefault().post(new OnAppReloadEvent());
            // The reload must also reach the server through the second gateway and show the new
            // notice.
            until(() -> "Second".equals(dialogText(R.id.message)));
        } finally {
            // Restored in finally so later tests find the first gateway answering even if this one
            // fails.
            Server.ask("/test/port?answering=true&port=" + first.getPort());
            if (chat != null) {
                chat.pause().stop().destroy();
            }
        }
        // A later check must mark the first gateway up again and route its type back to it.
        availabilityCheck();
        assertTrue(first.isAvailable());
        assertEquals(first.getUrl(), GatewayManager.getInstance().getAvailableUrl(first.getType()));
    }

    /** Runs the gateways' availability check now, as its timer does every five minutes. */
    private static void availabilityCheck() throws Exception {
        // GatewayManager's timerTask is read reflectively and run as a Runnable on this thread.
        java.lang.reflect.Field task = GatewayManager.class.getDeclaredField("timerTask");
        task.setAccessible(true);
        ((Runnable) task.get(GatewayManager.getInstance())).run();
    }

    /** When the network comes back, the messages that failed to go out are sent again. */
    @Test
    public void networkBackResendsTheMessagesThatFailed() throws Exception {
        JSONObject friend = logInWithAFriend("w" + System.nanoTime() % 100000000L);
        Message failed = new Message();
        failed.setUserIdFrom(MySharedPreferences.getUserId(activity));
        failed.setUserIdTo(friend.getLongValue("userId"));
        failed.setType(1);
        failed.setContent("{\"contentText\":\"offline\"}");
        failed.setReceiptId("offline-1");
        failed.setCreateTime(new Date());
        // A stored exception text marks the message as one that failed to go out.
        failed.setExceptionStr("网络连接失败");
        Manager.getInstance().getMessageDao().add(Arrays.asList(failed));
        // The connectivity broadcast of the first seconds after the start is the sticky one: it is ignored.
        until(() -> MySharedPreferences.getValue(activity, "dontTriggerOnNetworkChangedEvent") == null);
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The broadcast carries the current active network, as the system's does when the network
        // comes back.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network.getActiveNetworkInfo()));
        until(() -> Server.post("/api/v1/message/pullUnreceivedMessage", friend.getString("token"), "").toJSONString().contains("offline"));
        // isSendOut 1 marks the local copy as sent once the server has taken it.
        until(() -> Manager.getInstance().getMessageDao().getByReceiptId("offline-1").getIsSendOut() == 1);
    }

    /** Sets a field of a push SDK message, as the SDK does when it hands one over. */
    private static <T> T sdk(T message, String field, Object value) throws Exception {
        // getDeclaredField on the runtime class, so only fields declared by that class itself can
        // be set.
        java.lang.reflect.Field f = message.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(message, value);
        return message;
    }

    /**
     * The Xiaomi push token the SDK hands over is kept and registered with the connector; a
     * pass-through call shows its notification and vibrates for 30 s.
     */
    @Test
    public void xiaomiPushTokenIsRegisteredAndAPassThroughCallRings() throws Exception {
        // The manufacturer is set to Xiaomi before the token arrives, so the app takes the Xiaomi
        // push path.
        ShadowBuild.setManufacturer("Xiaomi");
        MiPushCommandMessage registered = sdk(new MiPushCommandMessage(), "command", "register");
        // The token goes in as the command's first argument, where the receiver reads it.
        registered.getCommandArguments().add("mi-token-1");
        new XiaomiMessageReceiver().onReceiveRegisterResult(RuntimeEnvironment.getApplication(), registered);
        JSONObject me = startLoggedIn(null);
        // The server's device list must hold an "AndroidXiaomi" entry starting with the token and
        // a space.
        until(() -> Server.ask("/test/devices?userId=" + me.getLongValue("userId")).contains("\"AndroidXiaomi\":\"mi-token-1 "));

        new XiaomiMessageReceiver().onReceivePassThroughMessage(activity, sdk(new MiPushMessage(), "content", "{\"title\":\"来电\",\"content\":\"Bob\"}"));
        android.app.NotificationManager nm = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The incoming-call notification uses id 1000 and must carry "来电" as its title.
        assertEquals("来电", shadowOf(nm).getNotification(1000).extras.getString(android.app.Notification.EXTRA_TITLE));
        android.os.Vibrator vibrator = (android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Advancing the main looper by 30 s runs whatever stops the vibration, which must then be
        // over.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /** The reload that follows the ticker's token refresh shows new notices and logs in to SIP. */
    @Test
    public void reloadAfterTheTickersRefreshShowsNoticesAndLogsInToSip() throws Exception {
        JSONObject me = startLoggedIn(null);
        // The ticker must have refreshed the token before the notice is set.
        until(() -> !me.getString("token").equals(MySharedPreferences.getToken(activity)));
        Server.ask("/test/bulletin?notice=Reloaded");
        // Advancing one second lets the reload that follows the refresh run and pick up the new
        // notice.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        until(() -> "Reloaded".equals(dialogText(R.id.message)));
        // The SIP account must exist and be valid once the reload is done.
        until(() -> PjsipManager.getInstance().getAccount() != null && PjsipManager.getInstance().getAccount().isValid());
    }
}
