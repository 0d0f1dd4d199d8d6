/*
 * Handles a notification broadcast by silencing the incoming-call vibration and media playback,
 * then bringing MainActivity to the front in a new task and clearing any activities above it.
 */
package com.xy.chat.app.aschat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.manager.MediaPlayerManager;
import com.xy.chat.app.aschat.manager.VibrationManager;

/**
 * 通知广播器
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 关闭来电铃声振动
        VibrationManager.getInstance().stop();
        MediaPlayerManager.stop();

        Intent launchIntent = new Intent(context, MainActivity.class);
        // 从广播中启动界面需要新任务标志
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
}
