package com.xy.chat.app.aschat.group;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.R;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

/** Steps through the app for the group, broadcast, contact and notice jobs. */
public final class Ui {

    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> started = new java.util.ArrayList<>();

    private Ui() {
    }

    /** Destroys the activities a test started, so their subscribers leave the event bus. */
    public static void closeAll() throws Exception {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        started.clear();
        idle(500);
    }

    /** A name no earlier run used. */
    public static String unique(String prefix) {
        return prefix + System.nanoTime() % 10000000;
    }

    /** Lets the server's answers and the main looper run for about ms milliseconds. */
    public static void idle(int ms) throws Exception {
        for (int i = 0; i < ms / 50; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Makes them friends: b asks, a accepts. */
    public static void befriend(JSONObject a, JSONObject b) throws Exception {
        String id = Server.ask("/test/friendRequest?fromId=" + b.getLong("userId") + "&toId=" + a.getLong("userId"));
        Server.post("/api/v1/user/friend/handleFriendRequest", a.getString("token"), "id=" + id + "&status=1");
    }

    /** Starts the app, logs in with the password and opens tab (1 contacts, 2 notices). */
    public static MainActivity login(String name, int tab) throws Exception {
        com.xy.chat.app.aschat.AppHarness.forgetEarlierApps();
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        MainActivity a = c.get();
        ((EditText) a.findViewById(R.id.userName)).setText(name);
        ((EditText) a.findViewById(R.id.pwd)).setText("secret1");
        ((CheckBox) a.findViewById(R.id.cbXieyi)).setChecked(true);
        a.findViewById(R.id.login).performClick();
        for (int i = 0; i < 100 && a.getSupportFragmentManager().findFragmentByTag("mainFragment") == null; i++) {
            idle(200);
        }
        idle(1500);
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        idle(300);
        return a;
    }

    /** The content of the dialog fragment shown under the tag. */
    public static View dialog(Activity a, String tag) {
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getDialog().getWindow().getDecorView();
    }

    /** The plain dialog shown last (name prompts, confirmations). */
    public static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Confirms the tip shown last. */
    public static void confirm() throws Exception {
        lastDialog().findViewById(R.id.define).performClick();
        idle(1500);
    }

    /** Taps the row of a list (rows and footers are built by the list's adapter). */
    public static void tapRow(ListView list, int position) {
        list.getAdapter().getView(position, null, list).performClick();
    }

    /** The activity the last one started. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        T t = c.get();
        idle(500);
        return t;
    }

    /** The shown texts under the view, each in brackets. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            sb.append('[').append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
