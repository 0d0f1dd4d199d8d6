/*
 * Vibrates the device on and off for a set time through one static instance made by init and
 * fetched with getInstance. start cancels any running vibration and pending timer through stop,
 * starts the repeating pattern, and posts stopper on the main-thread handler so stop runs after
 * the given seconds.
 */
package com.xy.chat.app.aschat.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/**
 * 来电振动：按节奏反复振动，到时自动停止。
 */
public class VibrationManager {
    /**
     * Wait 0 ms, vibrate 1000 ms, pause 1000 ms; the repeat index 1 in start loops back to the
     * vibrate step, giving one second on and one off.
     */
    private static final long[] PATTERN = {0, 1000, 1000};

    private static VibrationManager instance;

    private final Vibrator vibrator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopper = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    private VibrationManager(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void init(Activity activity) {
        instance = new VibrationManager(activity.getApplicationContext());
    }

    public static VibrationManager getInstance() {
        return instance;
    }

    /** Vibrates on and off for the given number of seconds. */
    public synchronized void start(int seconds) {
        stop();
        vibrator.vibrate(PATTERN, 1);
        handler.postDelayed(stopper, seconds * 1000L);
    }

    public synchronized void stop() {
        handler.removeCallbacks(stopper);
        vibrator.cancel();
    }
}
