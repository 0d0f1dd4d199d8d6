/*
 * Throttles repeated clicks with one static timestamp shared by both methods and every caller.
 * Each call stores the current time even when it rejects the click, so steady tapping faster than
 * the interval keeps being rejected.
 */
package com.xy.chat.app.aschat.util;

/***
 * 处理多次触发（对多次快速点击进行处理，只保留第一次）
 * 1000为1秒
 */
public class MultipleClickUtils {

    private static long lastClickTime; // 上次点击事件的刻度
    private static final int MIN_CLICK_DELAY_TIME = 1000;  // 设置最小的点击间隔，快速点击会失效（单位是毫秒）

    /***
     * 判断是否在最小时间间隔内点了多次
     * @return true:不在最小间隔内  false:在最小间隔内
     */
    public static boolean isMultiple() {
        long currentTime = System.currentTimeMillis();                // 获取当前时间
        // With a 1000 ms gap, clicks at 0, 600 and 1700 ms return true, false, true, because the
        // third click is compared with 600 rather than 0.
        boolean flag = (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME);  // 判断是否在最小点击间隔内
        lastClickTime = currentTime;                                  // 将当前时间保存下来与下一次点击事件比较
        return flag;
    }

    /***
     * 判断是否在自定义时间间隔内点了多次
     * @return true:不在自定义间隔内  false:在自定义间隔内
     */
    public static boolean isMultiple2(long minDelayTime) {
        long currentTime = System.currentTimeMillis();                // 获取当前时间
        // This shares lastClickTime with isMultiple, so a call to either method moves the
        // reference point for both.
        boolean flag = (currentTime - lastClickTime >= minDelayTime);  // 判断是否在自定义点击间隔内
        lastClickTime = currentTime;                                  // 将当前时间保存下来与下一次点击事件比较
        return flag;
    }
}
