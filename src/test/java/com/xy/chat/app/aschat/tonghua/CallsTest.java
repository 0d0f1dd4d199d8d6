/*
 * Drives the call features end to end from MainActivity under Robolectric. loginWithSip logs a
 * fresh user in, starts ForegroundService, sends a connectivity broadcast and waits for a valid
 * SIP account. Each test then taps through the call tab and its dialog fragments and checks
 * screens, toasts, audio state and the test server. Started activities and services are not run on
 * their own, so the helpers pull each Intent from the application shadow and build the component
 * by hand. Asynchronous work is awaited with AppHarness.waitUntil. Timed work on the main looper
 * moves forward only through ShadowLooper.idleMainLooper.
 */
package com.xy.chat.app.aschat.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.AppHarness;
import com.xy.chat.app.aschat.DeviceRows;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.event.OnCallDisconnectedEvent;
import com.xy.chat.app.aschat.event.OnSipLoginEvent;
import com.xy.chat.app.aschat.manager.PjsipManager;
import com.xy.chat.app.aschat.manager.SharedPreferencesManager;
import com.xy.chat.app.aschat.pjsip.AccountExt;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.service.ForegroundService;
import com.xy.chat.app.aschat.tonghua.fragment.CalleeActivity;
import com.xy.chat.app.aschat.tonghua.fragment.CallerActivity;
import com.xy.chat.app.aschat.tonghua.fragment.FloatWindowService;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.view.VoiceFloatingView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.Server;

/** Call jobs from MainActivity against the replacement server and the pjsua2 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * The main screen of the current test. It is set by loginWithSip or AppHarness.login and read
     * by callTab, dialog and the other helpers.
     */
    private MainActivity main;

    @Before
    public void grant() {
        // Both permissions and overlay drawing are granted before each test, so permission checks
        // and the floating call bubble are not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Logs in, runs the foreground service the main screen starts, and waits for the SIP account. */
    static MainActivity loginWithSip(String accountId) throws Exception {
        MainActivity main;
        // The SIP account an earlier test registered would answer for this login's.
        PjsipManager.getInstance().releaseAccount();
        try {
            // The modulo keeps the last five digits of the clock, so "out" becomes, say, out12345.
            // This gives each test in the JVM a different account.
            main = AppHarness.login(accountId + System.currentTimeMillis() % 100000);
        } catch (NullPointerException e) {
            // An app started by an earlier test in this JVM logs out when this account logs in,
            // closing the database the new main screen opened: log in once more.
            main = AppHarness.login(accountId + System.currentTimeMillis() % 100000);
        }
        Intent service;
        // Drains every started service. Only ForegroundService is built and given a start command;
        // the others are dropped.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ForegroundService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(ForegroundService.class, service).create().startCommand(0, 1);
            }
        }
        // The connectivity broadcast a device sends sticky when the receiver registers.
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network.getActiveNetworkInfo()));
        // When no account exists yet, the SIP login event is posted by hand before the wait.
        if (PjsipManager.getInstance().getAccount() == null) {
            EventBus.getDefault().post(new OnSipLoginEvent());
        }
        // The wait needs an account that is both present and valid, not just created.
        AppHarness.waitUntil("SIP account", () -> PjsipManager.getInstance().getAccount() != null
                && PjsipManager.getInstance().getAccount().isValid());
        return main;
    }

    /**
     * Selects tab 4 and waits until the dial pad's number field exists. It then returns the drawer
     * layout, which later steps search for the pad's views.
     */
    private View callTab() throws Exception {
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(4).select();
        AppHarness.waitUntil("dial pad", () -> main.findViewById(R.id.et_haoma) != null);
        return main.findViewById(R.id.drawer_layout_main);
    }

    private <T extends Activity> T started(Class<T> type) throws Exception {
        return screen(type).get();
    }

    /**
     * Polls the application's started activities until one of the wanted class appears, dropping
     * the others. It then builds that activity with the Intent and runs it through setup. The
     * one-element array carries the Intent out of the lambda.
     */
    private <T extends Activity> ActivityController<T> screen(Class<T> type) throws Exception {
        Intent[] found = new Intent[1];
        AppHarness.waitUntil(type.getSimpleName(), () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(type, found[0]).setup();
    }

    /** The content of the dialog fragment shown under tag, once it has one. */
    private View dialog(String tag) throws Exception {
        // A fragment can be found under its tag before its view exists, so the wait checks for
        // both.
        AppHarness.waitUntil(tag, () -> {
            DialogFragment f = (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    /**
     * Reads the text of a TextView under the given parent; the Activity overload looks in the
     * window's decor view.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Logs in, dials 5 from the call tab and has the far end answer; answers the caller screen. */
    private ActivityController<CallerActivity> answeredCall(String accountId) throws Exception {
        main = loginWithSip(accountId);
        View pad = callTab();
        pad.findViewById(R.id.tv_5).performClick();
        pad.findViewById(R.id.iv_bohao).performClick();
        ActivityController<CallerActivity> screen = screen(CallerActivity.class);
        // Answering through the current call object acts as the far end picking up.
        CallManager.getInstance().getCurrent().answer(new CallOpParam());
        return screen;
    }

    /**
     * Waits until the latest toast shows exactly this text.
     */
    private static void waitForToast(String text) throws Exception {
        AppHarness.waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void callsGoOutAndComeIn() throws Exception {
        main = loginWithSip("out");
        View pad = callTab();
        pad.findViewById(R.id.tv_8).performClick();
        pad.findViewById(R.id.tv_6).performClick();
        pad.findViewById(R.id.tv_1).performClick();
        assertEquals("861", ((EditText) pad.findViewById(R.id.et_haoma)).getText().toString());
        pad.findViewById(R.id.iv_bohao).performClick();

        CallerActivity caller = started(CallerActivity.class);
        // The digits 861 in the field go out as +861, as both the SIP URI and the caller screen
        // show.
        assertTrue(CallManager.getInstance().getCurrent().getInfo().getRemoteUri().startsWith("sip:+861@"));
        assertEquals("+861", ((TextView) caller.findViewById(R.id.tv_haoma)).getText().toString());
        // Before the answer, the caller screen shows its waiting layout.
        assertEquals(View.VISIBLE, caller.findViewById(R.id.ll_dengdaitonghua).getVisibility());

        CallManager.getInstance().getCurrent().answer(new CallOpParam());
        // The answer moves the screen to its in-call text and its in-call layout.
        AppHarness.waitUntil("in call", () -> "正在通话中...".equals(((TextView) caller.findViewById(R.id.statusContent)).getText().toString()));
        assertEquals(View.VISIBLE, caller.findViewById(R.id.ll_jietingtonghua).getVisibility());
        AudioManager audio = (AudioManager) caller.getSystemService(Context.AUDIO_SERVICE);
        // The mute and hands-free buttons are checked through AudioManager rather than through the
        // buttons' own state.
        caller.findViewById(R.id.iv_jingyin).performClick();
        caller.findViewById(R.id.iv_mianti).performClick();
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());

        caller.findViewById(R.id.iv_guaduan).performClick();
        // A hang-up both finishes the screen and shows a toast. Waiting for both keeps the toast
        // from being read too early.
        AppHarness.waitUntil("hung up", () -> caller.isFinishing() && ShadowToast.getLatestToast() != null);
        assertEquals("通话终止", ShadowToast.getTextOfLatestToast());
        assertFalse(CallManager.getInstance().inCalling());

        // Incoming: rings and vibrates, is answered, turns a second call away, is hung up.
        CallerActivity.lastCallReleaseTime = null;
        AccountExt account = PjsipManager.getInstance().getAccount();
        // ringIncomingCall delivers an incoming call to this account, which starts the callee
        // screen. Vibration runs while it rings and stops once the call is answered.
        Account.ringIncomingCall(account, "sip:+8613800000001@127.0.0.1:5060");
        CalleeActivity callee = started(CalleeActivity.class);
        assertTrue(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(View.VISIBLE, callee.findViewById(R.id.ly_jietongqian).getVisibility());

        callee.findViewById(R.id.iv_jieshou).performClick();
        AppHarness.waitUntil("answered", () -> callee.findViewById(R.id.ly_jietonghou).getVisibility() == View.VISIBLE);
        assertFalse(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(CallManager.getInstance().inCallingConfirm());

        // A second call while in a call is turned away (486 Busy Here) at once; the first goes on.
        Ended ended = new Ended();
        // The listener is registered only around the second ring, so it records just the
        // disconnects that ring causes.
        EventBus.getDefault().register(ended);
        Account.ringIncomingCall(account, "sip:+8613800000002@127.0.0.1:5060");
        EventBus.getDefault().unregister(ended);
        // Exactly one disconnect, and not for the current call, shows that only the second call
        // was ended and the answered one goes on.
        assertEquals(1, ended.callIds.size());
        assertFalse(ended.callIds.contains(CallManager.getInstance().getCurrentId()));
        assertTrue(CallManager.getInstance().inCallingConfirm());

        // The answered call, hung up, reads as ended, not as cancelled.
        ShadowToast.reset();
        callee.findViewById(R.id.iv_guaduan).performClick();
        AppHarness.waitUntil("hung up", callee::isFinishing);
        // The screen finishes before the call is freed, so both are awaited before the toast is
        // read.
        AppHarness.waitUntil("call freed", () -> !CallManager.getInstance().inCalling());
        assertEquals("通话终止", ShadowToast.getTextOfLatestToast());

        // Declined: 486, which reads as rejected.
        ShadowToast.reset();
        // A third incoming call is refused with the reject button. It toasts the rejected text and
        // finishes its screen.
        Account.ringIncomingCall(account, "sip:+8613800000003@127.0.0.1:5060");
        CalleeActivity declined = started(CalleeActivity.class);
        declined.findViewById(R.id.iv_jujue).performClick();
        AppHarness.waitUntil("declined", () -> ShadowToast.getLatestToast() != null);
        assertEquals("已拒绝", ShadowToast.getTextOfLatestToast());
        assertTrue(declined.isFinishing());
    }

    @Test
    public void ownNumberAndCallHistoryShowFromTheCallTab() throws Exception {
        main = loginWithSip("book");
        // The test server's /test endpoints give this user an approved own number and one outgoing
        // call record before the call tab loads them.
        long me = MySharedPreferences.getUserId(main);
        Server.ask("/test/reviewNumber?userId=" + me + "&status=SUCCEED&virtualNumber=%2B85250000001");
        Server.ask("/test/cdr?userId=" + me + "&virtualNumber=%2B8613800000009&duration=30&status=ANSWERED&direction="
                + URLEncoder.encode("呼出", "UTF-8"));
        View pad = callTab();
        TextView number = main.findViewById(R.id.tv_virtualNumber);
        // The own-number line is filled asynchronously, so it is polled until it shows the number
        // set above.
        AppHarness.waitUntil("own number", () -> "本机号码：+85250000001".equals(number.getText().toString()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_zhuxiaohaoma).getVisibility());

        pad.findViewById(R.id.layout_tonghuajilu).performClick();
        // The history list's adapter items are maps keyed by virtualNumber. A count of one means
        // only the record put above is listed.
        AppHarness.waitUntil("history", () -> {
            DialogFragment history = (DialogFragment) main.getFragmentManager().findFragmentByTag("TonghuajiluFragment");
            if (history == null || history.getView() == null) {
                return false;
            }
            ListView list = history.getView().findViewById(R.id.lv_jinqitonghua);
            return list.getAdapter() != null && list.getAdapter().getCount() == 1
                    && "+8613800000009".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("virtualNumber"));
        });
    }

    @Test
    public void aRefusedSipRegistrationIsRetriedAndThenReported() throws Exception {
        main = loginWithSip("reg");
        long me = MySharedPreferences.getUserId(main);
        // The reload after login registers once more; the account then stays for a second.
        AccountExt[] seen = new AccountExt[1];
        long[] since = new long[1];
        // The registration counts as settled once a second passes with the pending-login
        // preference empty and the account unchanged. Any change restarts that second, so the
        // account refused below is the final one.
        AppHarness.waitUntil("registration settled", () -> {
            if (!StringUtils.isEmpty(MySharedPreferences.getValue(main, "triggerOnSipClientLoginEvent"))
                    || seen[0] != PjsipManager.getInstance().getAccount()) {
                seen[0] = PjsipManager.getInstance().getAccount();
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1000;
        });
        // The id of the session the server asks about (no part of this version stores one).
        MySharedPreferences.setSipSessionId(main, "session-1");
        AccountExt refused = PjsipManager.getInstance().getAccount();
        // registrarAnswers makes the registrar answer this account with 408, which refuses the
        // registration.
        Account.registrarAnswers(refused, 408, "Request Timeout");
        // The retry comes 2 s later; the clock of the main looper moves only when told to.
        AppHarness.waitUntil("status report", () -> {
            // Each poll moves the main looper 500 ms, so the 2 s retry comes after about four
            // polls.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return Server.ask("/test/sipClientStatus?userId=" + me) != null;
        });
        // The report carries the stored session id and a body saying registration is active again.
        // Afterwards the stored session id is cleared.
        assertEquals("session-1 {\"isRegActive\":true}", Server.ask("/test/sipClientStatus?userId=" + me));
        assertTrue(PjsipManager.getInstance().getAccount().isValid());
        assertNull(MySharedPreferences.getSipSessionId(main));
    }

    @Test
    public void theInCallScreenSetsTheLevelCountsTimeAndFloats() throws Exception {
        ActivityController<CallerActivity> screen = answeredCall("float");
        CallerActivity caller = screen.get();
        // The ticker reads 00:00:0N once it has counted at least one second.
        AppHarness.waitUntil("timer", () -> text(caller, R.id.textViewTimerTicker).matches("00:00:0[1-9]"));

        SeekBar level = caller.findViewById(R.id.volumeSeekBar);
        // The level starts at 80. Set to 40 and released, it is stored as 0.5 under voiceManage
        // and voiceTxValue.
        assertEquals(80, level.getProgress());
        level.setProgress(40);
        // setProgress does not end a touch, so onStopTrackingTouch is called by hand before the
        // stored value is read.
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        assertEquals(0.5f, SharedPreferencesManager.getInstance().getFloat("voiceManage", "voiceTxValue"), 0.001f);
        // Muting here lets the restored screen be checked for the same mute state.
        caller.findViewById(R.id.iv_jingyin).performClick();

        // Made small, the call goes on in a floating bubble; a tap on it brings the screen back.
        caller.findViewById(R.id.reduce).performClick();
        // The screen is paused, then started services are pulled in order until FloatWindowService
        // is found. Any service started before it is skipped.
        screen.pause();
        Intent floating;
        do {
            floating = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!FloatWindowService.class.getName().equals(floating.getComponent().getClassName()));
        Robolectric.buildService(FloatWindowService.class, floating).create().startCommand(0, 1);
        // Destroying the screen leaves the call running in the bubble view that the service adds
        // to the window manager.
        screen.stop().destroy();
        ShadowWindowManagerImpl windows = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
        View bubble = null;
        // The last VoiceFloatingView among the window manager's views is taken as the bubble.
        for (View v : windows.getViews()) {
            bubble = v instanceof VoiceFloatingView ? v : bubble;
        }
        assertNotNull(bubble);
        bubble.performClick();
        // The restored screen keeps the level and mute set before it was made small, and the
        // bubble's view is removed.
        CallerActivity back = started(CallerActivity.class);
        assertEquals("正在通话中...", text(back, R.id.statusContent));
        assertEquals(40, ((SeekBar) back.findViewById(R.id.volumeSeekBar)).getProgress());
        assertTrue(((AudioManager) back.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
        assertFalse(windows.getViews().contains(bubble));

        back.findViewById(R.id.iv_guaduan).performClick();
        waitForToast("通话终止");
    }

    @Test
    public void stalledPacketsShowTheNetworkTipAndSixBadSamplesEndTheCall() throws Exception {
        CallerActivity caller = answeredCall("net").get();
        Call call = CallManager.getInstance().getCurrent();
        View tip = caller.findViewById(R.id.networkBadTips);
        // The call is sampled about once a second of the main looper's clock, which moves only when
        // told to; a sample taken across a stall's start or end may still count packets.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // With no stall, three seconds of samples leave the tip hidden.
        assertEquals(View.GONE, tip.getVisibility());
        // Stalling the call's packets shows the tip within 3 s, and releasing them hides it again.
        Call.stallPackets(call, true);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, tip.getVisibility());
        Call.stallPackets(call, false);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, tip.getVisibility());

        // A fresh stall: after 5 s the call still runs, and by 8 s enough bad samples have ended
        // it with a toast and closed the screen.
        Call.stallPackets(call, true);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(CallManager.getInstance().inCalling());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(ShadowToast.showedToast("网络不佳，通话结束"));
        assertTrue(caller.isFinishing());
        assertFalse(CallManager.getInstance().inCalling());
    }

    @Test
    public void theHistoryOfOneNumberDeletesAndRedialsAndAContactFillsThePad() throws Exception {
        // Two device contacts, one written with spaces and one with dashes, give names to the call
        // records set up next.
        DeviceRows.put(Phone.CONTENT_URI, new String[] {Phone.DISPLAY_NAME, Phone.NUMBER},
                new Object[] {"Zhang San", "+86 138 0000 0007"}, new Object[] {"Li Si", "138-0000-0008"});
        main = loginWithSip("redial");
        long me = MySharedPreferences.getUserId(main);
        // Two records for one number and one for another, so the history lists three calls and the
        // repeated number's detail lists two.
        for (String number : new String[] {"%2B8613800000007", "%2B8613800000007", "%2B8613800000008"}) {
            Server.ask("/test/cdr?userId=" + me + "&virtualNumber=" + number + "&duration=30&status=ANSWERED&direction="
                    + URLEncoder.encode("呼出", "UTF-8"));
        }
        View pad = callTab();
        pad.findViewById(R.id.iv_haoyouliebiao).performClick();
        View contacts = dialog("TongxunluFragment");
        ListView people = contacts.findViewById(R.id.lv_tongxunlu);
        assertEquals(2, people.getAdapter().getCount());
        ((SearchView) contacts.findViewById(R.id.sv_searchTongxunlu)).setQuery("Li", false);
        // The search leaves one contact row. Tapping its layout fills the pad with that contact's
        // number as stored, dashes included.
        assertEquals(1, people.getAdapter().getCount());
        people.getAdapter().getView(0, null, people).findViewById(R.id.layout_contacts).performClick();
        assertEquals("138-0000-0008", text(pad, R.id.et_haoma));

        pad.findViewById(R.id.layout_tonghuajilu).performClick();
        ListView history = dialog("TonghuajiluFragment").findViewById(R.id.lv_jinqitonghua);
        AppHarness.waitUntil("history", () -> history.getAdapter().getCount() == 3);
        // Row 1 of the history is the repeated number, shown by its contact's name rather than by
        // its digits.
        View row = history.getAdapter().getView(1, null, history);
        assertEquals("Zhang San", text(row, R.id.tv_phone));
        row.findViewById(R.id.layout_gengguo).performClick();
        View detail = dialog("TonghuajiluDetailFragment");
        assertEquals("Zhang San", text(detail, R.id.tv_title));
        ListView calls = detail.findViewById(R.id.lv_jinqitonghuaDetail);
        AppHarness.waitUntil("one number's history", () -> calls.getAdapter().getCount() == 2);

        // A long press opens a confirm dialog whose define button deletes the record. That leaves
        // one row in the detail list and two records on the server.
        calls.getAdapter().getView(0, null, calls).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.define).performClick();
        AppHarness.waitUntil("deleted", () -> calls.getAdapter().getCount() == 1);
        JSONObject left = Server.post("/api/v1/cdr/list", MySharedPreferences.getToken(main), "page=1&pageSize=20");
        assertEquals(2, left.getJSONArray("data").size());

        // Tapping the remaining record redials its number, and the caller screen shows the
        // contact's name.
        calls.getAdapter().getView(0, null, calls).performClick();
        CallerActivity caller = started(CallerActivity.class);
        assertEquals("Zhang San", text(caller, R.id.tv_haoma));
        assertTrue(CallManager.getInstance().getCurrent().getInfo().getRemoteUri().startsWith("sip:+8613800000007@"));
        // The call is cancelled from the caller screen so it does not stay active.
        caller.findViewById(R.id.iv_quxiao).performClick();
    }

    @Test
    public void forwardingRatesAndANumberOfOnesOwnFromTheDrawer() throws Exception {
        // Logs in without waiting for a SIP account, because the steps below go only through the
        // server and dialog fragments.
        main = AppHarness.login("fwd" + System.currentTimeMillis() % 100000);
        long me = MySharedPreferences.getUserId(main);
        String token = MySharedPreferences.getToken(main);
        // Forwarding is switched on at the server first, so the dialog opens checked and showing
        // the forward number.
        Server.post("/api/v1/sip/info/enableCallForward", token, "forwardPhone=%2B85260000001");
        View pad = callTab();

        pad.findViewById(R.id.layout_laidianzhuanyi).performClick();
        View forward = dialog("CallForwardFragment");
        CheckBox on = forward.findViewById(R.id.isCallForward);
        AppHarness.waitUntil("forwarding", () -> on.isChecked() && "+85260000001".equals(text(forward, R.id.phone)));
        // Unchecking and submitting asks for confirmation. The positive button turns forwarding
        // off, as both the toast and the server's forwardEnable show.
        on.setChecked(false);
        forward.findViewById(R.id.forward_submit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("呼叫转移已关闭");
        JSONObject state = Server.post("/api/v1/sip/info/getInfoCallForward", token, "").getJSONObject("data");
        assertFalse(state.getBooleanValue("forwardEnable"));

        pad.findViewById(R.id.layout_xitongfeilv).performClick();
        View rates = dialog("XitongfeilvFragment");
        // The rates dialog shows the server's fees with a unit suffix appended.
        AppHarness.waitUntil("rates", () -> "30.0元".equals(text(rates, R.id.tv_appYuezu)));
        assertEquals("0.25元/分钟", text(rates, R.id.tv_pstnCallerRate));

        // Applying needs a balance the unpaid billing stand-in does not give; the test sets one.
        pad.findViewById(R.id.layout_shenqinghaoma).performClick();
        // The terms dialog must be agreed to before the application form opens.
        dialog("TonghuaXieyiFragment").findViewById(R.id.btn_tongyi).performClick();
        View apply = dialog("TonghuaHaomaShenqingFragment");
        AppHarness.waitUntil("terms", () -> "1.申请私人号码月租50.0港币".equals(text(apply, R.id.tv_rent)));
        apply.findViewById(R.id.btn_shenqing).performClick();
        // The first application is refused for balance. After /test/balance sets 100, the same
        // button submits it.
        AppHarness.waitUntil("refused", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("余额不足"));
        Server.ask("/test/balance?userId=" + me + "&amount=100");
        apply.findViewById(R.id.btn_shenqing).performClick();
        waitForToast("申请已提交，请等待审核");

        pad.findViewById(R.id.layout_shenqingzhuangtai).performClick();
        ListView applications = dialog("ShenqingZhuangtaiFragment").findViewById(R.id.lv_shenqingzhuangtai);
        // The status list then holds the one pending application.
        AppHarness.waitUntil("application", () -> applications.getAdapter().getCount() == 1);
        assertEquals("待审核", text(applications.getAdapter().getView(0, null, applications), R.id.tv_dangqianzhuangtai));

        pad.findViewById(R.id.layout_zhuxiaohaoma).performClick();
        // Only the cancel-number dialog's text is checked; nothing is cancelled.
        assertTrue(text(dialog("TonghuaZhuxiaohaomaFragment"), R.id.tv_content).startsWith("你要注销已申请的号码"));
    }

    /**
     * Collects the call ids from OnCallDisconnectedEvent posts while it is registered with
     * EventBus. The busy-call check counts these ids.
     */
    public static class Ended {
        final List<String> callIds = new ArrayList<>();

        @Subscribe
        public void on(OnCallDisconnectedEvent event) {
            callIds.add(event.callId);
        }
    }
}
