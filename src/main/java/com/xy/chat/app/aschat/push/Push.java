/*
 * Contract for each vendor push client: init registers the app with that vendor's push service.
 */
package com.xy.chat.app.aschat.push;

import android.content.Context;

/**
 * 厂商推送：向本机厂商的推送服务注册本应用。
 */
public interface Push {
    void init(Context context);
}
