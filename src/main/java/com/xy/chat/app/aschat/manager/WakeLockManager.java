/*
 * Turns the screen on and keeps it bright for a set time through one wake lock held by a static
 * instance from init and getInstance. acquire starts or restarts the timed hold; release drops it
 * early if it is still held.
 */
package com.xy.chat.app.aschat.manager;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

/**
 * 来电亮屏：点亮屏幕并保持到给定的秒数或release()。
 */
public class WakeLockManager {
    private static WakeLockManager instance;

    private final PowerManager.WakeLock wakeLock;

    private WakeLockManager(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                WakeLockManager.class.getSimpleName());
        // Without reference counting, several acquire calls share one hold and a single release
        // frees it.
        wakeLock.setReferenceCounted(false);
    }

    public static void init(Activity activity) {
        instance = new WakeLockManager(activity.getApplicationContext());
    }

    public static WakeLockManager getInstance() {
        return instance;
    }

    public synchronized void acquire(int seconds) {
        // For example, 30 gives a 30000 ms hold that ends by itself; calling again before then
        // restarts the timeout.
        wakeLock.acquire(seconds * 1000L);
    }

    public synchronized void release() {
        // Releases only while held, for example not after the timeout has already ended the hold.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
