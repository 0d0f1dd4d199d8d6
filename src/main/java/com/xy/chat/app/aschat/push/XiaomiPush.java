/*
 * Reads the Xiaomi app id and key from the manifest meta-data and registers the app with
 * MiPushClient.
 */
package com.xy.chat.app.aschat.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 小米推送：以清单中 meta-data "xiaomi_app_id"、"xiaomi_app_key" 注册；
 * 注册结果（推送token）由XiaomiMessageReceiver保存。
 */
public class XiaomiPush implements Push {

    @Override
    public void init(Context context) {
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A missing meta-data bundle or an undeclared key both give null here.
        String appId = metaData == null ? null : metaData.getString("xiaomi_app_id");
        String appKey = metaData == null ? null : metaData.getString("xiaomi_app_key");
        MiPushClient.registerPush(context, appId, appKey);
    }
}
