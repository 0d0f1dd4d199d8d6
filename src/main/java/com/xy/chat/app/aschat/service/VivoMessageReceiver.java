/*
 * Receives push callbacks for transmission messages and registration ids, and passes each one
 * straight to the SDK base receiver without any handling of its own.
 */
package com.xy.chat.app.aschat.service;

import android.content.Context;

import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

/**
 *  vivo推送消息接收器
 */
public class VivoMessageReceiver extends OpenClientPushMessageReceiver {
    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage unvarnishedMessage) {
        super.onTransmissionMessage(context, unvarnishedMessage);

    }

    @Override
    public void onReceiveRegId(Context context, String s) {
        super.onReceiveRegId(context, s);
    }
}
