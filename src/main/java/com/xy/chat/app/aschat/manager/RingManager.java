/*
 * Plays the device's default ringtone for a set time through one static instance made by init and
 * fetched with getInstance, which returns null until init has run. start first calls stop, so a
 * new ring replaces the old sound and its pending timer, then posts stopper on the main-thread
 * handler so stop runs after the given seconds. stop cancels that timer and ends the sound,
 * whether called early or by the timer.
 */
package com.xy.chat.app.aschat.manager;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * 来电铃声：循环播放系统默认铃声，到时自动停止。
 */
public class RingManager {
    private static RingManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ringtone ringtone;
    private final Runnable stopper = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    private RingManager(Context context) {
        this.context = context;
    }

    public static void init(Activity activity) {
        // Keeps the application context, so the static instance holds no reference to the Activity
        // passed in.
        instance = new RingManager(activity.getApplicationContext());
    }

    public static RingManager getInstance() {
        return instance;
    }

    /** Rings for the given number of seconds (replacing a ring in progress). */
    public synchronized void start(int seconds) {
        stop();
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // With no default ringtone available, nothing plays and no stop timer is posted.
        if (ringtone == null) {
            return;
        }
        ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        // Looping is only set on Android P and later; on older versions the tone plays without
        // looping, and the timer still stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setLooping(true);
        }
        ringtone.play();
        // For example, 30 seconds posts stopper 30000 ms later; multiplying by 1000L keeps the sum
        // in long arithmetic.
        handler.postDelayed(stopper, seconds * 1000L);
    }

    public synchronized void stop() {
        // Removing the pending stopper first keeps an earlier timer from cutting a later ring
        // short.
        handler.removeCallbacks(stopper);
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
