package com.xy.chat.app.aschat;

import static org.junit.Assert.fail;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.Server;

/** Drives the program as a user would: MainActivity under Robolectric against the replacement server. */
public final class AppHarness {

    private AppHarness() {
    }

    /** Starts the app: BaseApplication, then MainActivity showing the login screen. */
    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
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
}
