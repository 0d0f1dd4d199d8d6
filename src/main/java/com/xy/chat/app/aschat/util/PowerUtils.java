/*
 * Checks for the contacts-read permission and, if it is missing, asks the current activity for it
 * with request code 1.
 */
package com.xy.chat.app.aschat.util;

import android.Manifest;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.xy.chat.app.aschat.context.ApplicationContext;

public class PowerUtils {
    // 请求电话联系人权限
    public static boolean powerContacts() {
        int response = ContextCompat.checkSelfPermission(ApplicationContext.getCurrentActivity(), Manifest.permission.READ_CONTACTS);
        // PERMISSION_GRANTED is 0, so any other value means the permission is not yet granted.
        if (response != 0) {
            ActivityCompat.requestPermissions(ApplicationContext.getCurrentActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 1);
            return false;
        } else {
            return true;
        }
    }
}
