/*
 * Picks one Push implementation from the manufacturer string and initializes it once; blank input
 * or an already chosen push changes nothing. If no implementation matches, push stays null, so a
 * later call can try again.
 */
package com.xy.chat.app.aschat.manager;

import android.content.Context;

import com.xy.chat.app.aschat.constant.MobileManufacturer;
import com.xy.chat.app.aschat.push.Push;

import org.apache.commons.lang.StringUtils;

public class PushManager {
    private static Push push;

    public static void initPush(String mobileManufacturer, Context context) {
        if (StringUtils.isBlank(mobileManufacturer)) return;
        if (PushManager.push != null) return;
        PushManager.push = MobileManufacturer.getPush(mobileManufacturer);
        if (push != null) {
            push.init(context);
        }
    }

    public static Push getInstance() {
        if (push == null) {
            return null;
        }
        return push;
    }

}
