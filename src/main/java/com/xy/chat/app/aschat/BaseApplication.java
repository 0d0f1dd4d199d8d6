package com.xy.chat.app.aschat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.xy.chat.app.aschat.util.MySharedPreferences;

/**
 * The application: counts the started activities, so the app knows whether it runs in the
 * foreground, and keeps that state in the "isForeground" preference.
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

	/**
	 * Started and not yet stopped activities of this process.
	 */
	private static int startedActivities = 0;

	/**
	 * True while no activity of the app is visible, including before the first one starts.
	 */
	public static boolean isBackground() {
		return startedActivities <= 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(this);
		MySharedPreferences.setValue(this, "isForeground", String.valueOf(false));
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
		// Only the step from background to foreground is stored.
		if (startedActivities == 1) {
			MySharedPreferences.setValue(this, "isForeground", String.valueOf(true));
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedActivities--;
		if (startedActivities <= 0) {
			startedActivities = 0;
			MySharedPreferences.setValue(this, "isForeground", String.valueOf(false));
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
