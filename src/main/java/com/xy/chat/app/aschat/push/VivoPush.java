/*
 * Registers with the vivo push service: initialize first, then turnOnPush, whose listener only
 * logs the resulting state code.
 */
package com.xy.chat.app.aschat.push;

import android.content.Context;
import android.util.Log;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;

/**
 * vivo推送：初始化并打开推送，注册id由VivoMessageReceiver接收。
 */
public class VivoPush implements Push {
    private static final String TAG = VivoPush.class.getSimpleName();

    @Override
    public void init(Context context) {
        PushClient.getInstance(context).initialize();
        PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                // The state is only logged; nothing here retries when the push could not be turned
                // on.
                Log.i(TAG, "vivo推送打开状态：" + state);
            }
        });
    }
}
