/*
 * Holds three call-state flags in public static fields that any code can read or change.
 */
package com.xy.chat.app.aschat.util;

public class CallInfoUtils {
    public static boolean isMicrophoneMute;//麦克风是否禁用
    public static boolean isScreenOn;//是否打开屏幕
    public static boolean isSpeakerphoneOn;//扬声器是否打开
}
