package com.xy.chat.app.aschat.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.xy.chat.app.aschat.AppHarness;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.event.OnSipLoginEvent;
import com.xy.chat.app.aschat.manager.PjsipManager;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.service.ForegroundService;
import com.xy.chat.app.aschat.tonghua.fragment.CallerActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.CallOpParam;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Call jobs from MainActivity against the replacement server and the pjsua2 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private MainActivity main;

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Logs in, runs the foreground service the main screen starts, and waits for the SIP account. */
    private void loginWithSip(String accountId) throws Exception {
        main = AppHarness.login(accountId + System.currentTimeMillis() % 100000);
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ForegroundService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(ForegroundService.class, service).create().startCommand(0, 1);
            }
        }
        // The connectivity broadcast a device sends sticky when the receiver registers.
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network.getActiveNetworkInfo()));
        if (PjsipManager.getInstance().getAccount() == null) {
            EventBus.getDefault().post(new OnSipLoginEvent());
        }
        AppHarness.waitUntil("SIP account", () -> PjsipManager.getInstance().getAccount() != null
                && PjsipManager.getInstance().getAccount().isValid());
    }

    private View callTab() throws Exception {
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(4).select();
        AppHarness.waitUntil("dial pad", () -> main.findViewById(R.id.et_haoma) != null);
        return main.findViewById(R.id.drawer_layout_main);
    }

    private <T extends Activity> T started(Class<T> type) throws Exception {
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
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    @Test
    public void dialPadCallsOutAnswersAndHangsUp() throws Exception {
        loginWithSip("out");
        View pad = callTab();
        pad.findViewById(R.id.tv_8).performClick();
        pad.findViewById(R.id.tv_6).performClick();
        pad.findViewById(R.id.tv_1).performClick();
        assertEquals("861", ((EditText) pad.findViewById(R.id.et_haoma)).getText().toString());
        pad.findViewById(R.id.iv_bohao).performClick();

        CallerActivity caller = started(CallerActivity.class);
        assertTrue(CallManager.getInstance().getCurrent().getInfo().getRemoteUri().startsWith("sip:+861@"));
        assertEquals("+861", ((TextView) caller.findViewById(R.id.tv_haoma)).getText().toString());
        assertEquals(View.VISIBLE, caller.findViewById(R.id.ll_dengdaitonghua).getVisibility());

        CallManager.getInstance().getCurrent().answer(new CallOpParam());
        AppHarness.waitUntil("in call", () -> "正在通话中...".equals(((TextView) caller.findViewById(R.id.statusContent)).getText().toString()));
        assertEquals(View.VISIBLE, caller.findViewById(R.id.ll_jietingtonghua).getVisibility());
        AudioManager audio = (AudioManager) caller.getSystemService(Context.AUDIO_SERVICE);
        caller.findViewById(R.id.iv_jingyin).performClick();
        caller.findViewById(R.id.iv_mianti).performClick();
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());

        caller.findViewById(R.id.iv_guaduan).performClick();
        AppHarness.waitUntil("hung up", () -> caller.isFinishing() && ShadowToast.getLatestToast() != null);
        assertEquals("通话终止", ShadowToast.getTextOfLatestToast());
        assertFalse(CallManager.getInstance().inCalling());
    }
}
