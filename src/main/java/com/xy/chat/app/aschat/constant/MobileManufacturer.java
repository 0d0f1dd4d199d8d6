package com.xy.chat.app.aschat.constant;

import com.xy.chat.app.aschat.push.Push;
import com.xy.chat.app.aschat.push.VivoPush;
import com.xy.chat.app.aschat.push.XiaomiPush;

/**
 * 手机厂商（Build.MANUFACTURER 的取值）及其推送。
 */
public class MobileManufacturer {
    public static final String XIAOMI = "Xiaomi";
    public static final String HUAWEI = "HUAWEI";
    public static final String OPPO = "OPPO";
    public static final String VIVO = "vivo";

    /** The maker's push, or null for a maker whose push SDK the app does not carry. */
    public static Push getPush(String manufacturer) {
        if (XIAOMI.equals(manufacturer)) {
            return new XiaomiPush();
        }
        if (VIVO.equals(manufacturer)) {
            return new VivoPush();
        }
        return null;
    }
}
