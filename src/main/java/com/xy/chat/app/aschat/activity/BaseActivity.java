package com.xy.chat.app.aschat.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.xy.chat.app.aschat.context.ApplicationContext;

/**
 * Base of the app's screens. Each one becomes ApplicationContext's current activity when it is
 * created and again whenever it comes to the front, because fragments, managers and dialogs reach
 * the screen through ApplicationContext.getCurrentActivity().
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which already restores fragments that may read it.
		ApplicationContext.setCurrentActivity(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ApplicationContext.setCurrentActivity(this);
	}

	/**
	 * White status bar with dark icons, matching the screens' white title bars.
	 */
	protected void setActivitySystemUiStatus() {
		Window window = getWindow();
		window.setStatusBarColor(Color.WHITE);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}
}
