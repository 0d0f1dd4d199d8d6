/*
 * Checks the rules calls rely on, one at a time. PjsipUtils turns a SIP status code, a reason and
 * a side flag into display text, and ContactsUtils names a dialled number from the device
 * contacts. CallManager's call-state flags are followed through make, answer, hangup and a delayed
 * delete, and the dial button's time guards are tested. The tests share static state:
 * PjsipUtils.isAnswer, the CallManager and PjsipManager singletons, and
 * CallerActivity.lastCallReleaseTime. Each test therefore sets the values it depends on itself.
 */
package com.xy.chat.app.aschat.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.xy.chat.app.aschat.AppHarness;
import com.xy.chat.app.aschat.DeviceRows;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.manager.PjsipManager;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.tonghua.fragment.CallerActivity;
import com.xy.chat.app.aschat.util.ContactsUtils;
import com.xy.chat.app.aschat.util.PjsipUtils;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.CallOpParam;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules calls rest on: what a SIP status reads as, how a call's state moves, the dial guards. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

    @Test
    public void sipStatusesReadAsTextsForTheCallerAndTheCallee() {
        // The last argument chooses between two texts for the same status: 486 and 408 each read
        // differently with 0 and with 1.
        assertEquals("对方已挂断", PjsipUtils.getTextByStatusCode(487, "Request Terminated", 0));
        assertEquals("被叫忙", PjsipUtils.getTextByStatusCode(486, "Busy Here", 0));
        assertEquals("已拒绝", PjsipUtils.getTextByStatusCode(486, "Busy Here", 1));
        assertEquals("对方无应答", PjsipUtils.getTextByStatusCode(408, "", 0));
        assertEquals("对方已取消", PjsipUtils.getTextByStatusCode(408, "", 1));
        assertEquals("号码不正确，稍后再试", PjsipUtils.getTextByStatusCode(484, "", 0));
        // The 603 text is chosen by the static isAnswer flag, not by the last argument, so the
        // test sets that flag both ways.
        PjsipUtils.isAnswer = false;
        assertEquals("已取消", PjsipUtils.getTextByStatusCode(603, "Decline", 0));
        PjsipUtils.isAnswer = true;
        assertEquals("通话终止", PjsipUtils.getTextByStatusCode(603, "Decline", 0));
        // A reason that begins with E# is shown as the text after that prefix.
        assertEquals("网络中断", PjsipUtils.getTextByStatusCode(503, "E#网络中断", 0));
        // A code with no rule of its own falls back to a generic text that carries the code, here
        // 599.
        assertEquals("未知状态，代号：599", PjsipUtils.getTextByStatusCode(599, "", 0));
    }

    @Test
    public void aNumberIsNamedOnlyByTheContactWhoseNumberItIs() {
        AppHarness.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceRows.put(Phone.CONTENT_URI, new String[] {Phone.DISPLAY_NAME, Phone.NUMBER},
                new Object[] {"China Mobile", "10086"}, new Object[] {"Zhang San", "+86 138 0000 0007"});
        // A number that only ends in a contact's digits is not named by that contact, so it comes
        // back unchanged.
        assertEquals("+8613800010086", ContactsUtils.switchContract("+8613800010086"));
        // The stored number is written with spaces, yet it still matches the compact dialled form,
        // so its display name is returned.
        assertEquals("Zhang San", ContactsUtils.switchContract("+8613800000007"));
    }

    @Test
    public void aCallIsActiveUntilEndedAndFreed300msAfter() throws Exception {
        AppHarness.start();
        PjsipManager.getInstance().registration("127.0.0.1", 5060, "1001", "secret", RuntimeEnvironment.getApplication());
        CallManager calls = CallManager.getInstance();
        calls.make("+861");
        String id = calls.getCurrentId();
        assertTrue(calls.inCalling());
        assertFalse(calls.inCallingConfirm());

        calls.getCurrent().answer(new CallOpParam());
        assertTrue(calls.inCallingConfirm());

        // hangup clears in-calling at once, but the call object stays until a doDelete runs 300 ms
        // later. The first doDelete leaves the call in place; the one after the sleep frees it.
        calls.hangup(id);
        assertFalse(calls.inCalling());
        calls.doDelete(false);
        assertNotNull(calls.getCurrent());
        Thread.sleep(300);
        calls.doDelete(false);
        assertNull(calls.getCurrent());
    }

    @Test
    public void theDialButtonDropsATapRightAfterAHangUpOrAnotherTap() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = CallsTest.loginWithSip("guard");
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
        AppHarness.waitUntil("dial pad", () -> main.findViewById(R.id.et_haoma) != null);
        main.findViewById(R.id.tv_7).performClick();
        View dial = main.findViewById(R.id.iv_bohao);

        // Setting the release time to now puts the first tap within 200 ms of a hang-up, so no
        // call starts.
        CallerActivity.lastCallReleaseTime = new Date();
        dial.performClick();
        assertFalse("within 200 ms of a hang-up", CallManager.getInstance().inCalling());
        // 250 ms later the hang-up guard has passed. This tap is still under 1 s after the dropped
        // one, which counts as a tap too.
        Thread.sleep(250);
        dial.performClick();
        assertFalse("within 1 s of the last tap", CallManager.getInstance().inCalling());
        Thread.sleep(1000);
        dial.performClick();
        assertTrue(CallManager.getInstance().inCalling());
        // The call is hung up so it does not stay in the shared CallManager.
        CallManager.getInstance().hangup(CallManager.getInstance().getCurrentId());
    }
}
