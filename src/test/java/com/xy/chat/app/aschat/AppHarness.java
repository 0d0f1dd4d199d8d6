package com.xy.chat.app.aschat;

import static org.junit.Assert.fail;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.rallarix.sdk.websocket.ApiService;
import com.xy.chat.app.aschat.dao.DatabaseHelperManager;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

/** Drives the program as a user would: MainActivity under Robolectric against the replacement server. */
public final class AppHarness {

    private AppHarness() {
    }

    /** Starts the app: BaseApplication, then MainActivity showing the login screen. */
    public static MainActivity start() {
        forgetEarlierApps();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Apps that earlier tests started stay alive in this JVM through the program's singletons: their
     * subscribers, websocket, database manager, started-activity count and cached messages (kept by
     * row id, so another account's rows would show) would answer for this one.
     */
    public static void forgetEarlierApps() {
        try {
            reset(EventBus.class, "defaultInstance", null);
            reset(DatabaseHelperManager.class, "instance", null);
            reset(BaseApplication.class, "startedActivities", 0);
            // FileProvider keeps each authority's folders, which would be an earlier test's temporary ones.
            Field shared = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            shared.setAccessible(true);
            ((java.util.Map<?, ?>) shared.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ApiService.getInstance().close();
        com.xy.chat.app.aschat.cache.Manager.getInstance().clearAllCache();
    }

    private static void reset(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main thread's queue until check holds; fails after 15 s. */
    public static void waitUntil(String what, Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (Boolean.TRUE.equals(check.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The fragment shown under tag in the activity, or null. */
    public static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Signs accountId up on the server (password "secret1"), starts the app and logs in through the
     * login screen; answers the activity once MainFragment shows.
     */
    public static MainActivity login(String accountId) throws Exception {
        Server.signUp(accountId);
        final MainActivity activity = start();
        View login = activity.findViewById(R.id.login);
        ((EditText) activity.findViewById(R.id.userName)).setText(accountId);
        ((EditText) activity.findViewById(R.id.pwd)).setText("secret1");
        ((CheckBox) activity.findViewById(R.id.cbXieyi)).setChecked(true);
        login.performClick();
        waitUntil("MainFragment", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment main = fragment(activity, "mainFragment");
                return main != null && main.isResumed();
            }
        });
        return activity;
    }

    /** The logged-in account as the server's routes take it: {userId, token}. */
    public static JSONObject account(MainActivity activity) {
        JSONObject me = new JSONObject();
        me.put("userId", MySharedPreferences.getUserId(activity));
        me.put("token", MySharedPreferences.getToken(activity));
        return me;
    }
}
