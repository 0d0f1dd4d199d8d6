/*
 * Holds one process-wide Activity in a static field; each set replaces the stored reference, and
 * the getter returns the latest one, or null before any set.
 */
package com.xy.chat.app.aschat.context;

import android.app.Activity;

public class ApplicationContext {
    private static Activity currentActivity;

    public static void setCurrentActivity(Activity activity) {
        if (ApplicationContext.currentActivity != null) {
            ApplicationContext.currentActivity = null;
        }
        ApplicationContext.currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return ApplicationContext.currentActivity;
    }
}
