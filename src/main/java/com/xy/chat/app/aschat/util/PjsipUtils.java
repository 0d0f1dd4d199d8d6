/*
 * Turns a SIP status code and optional status text into a Chinese message for display. Text with
 * the local "E#" marker takes priority over the code. mode 1 switches the wording for 486 and 408,
 * and the static isAnswer flag chooses between the two 603 messages.
 */
package com.xy.chat.app.aschat.util;

import android.text.TextUtils;

/**
 * 网络电话文字帮助类。
 */
public class PjsipUtils {

    /**
     * 对方是否接听
     */
    public static boolean isAnswer = false;

    /**
     * 状态码格式化
     * @param statusCode
     * @param statusText
     * @param mode
     * @return
     */
    public static String getTextByStatusCode(int statusCode,String statusText,int mode){

        /** 本地错误文本以 E# 开头，去掉前缀后直接返回 */
        if(!TextUtils.isEmpty(statusText) && statusText.startsWith("E#")){
            // replace drops every "E#" in the text, not only the leading one: "E#超时" becomes "超时".
            statusText = statusText.replace("E#","");
        } else if (statusCode == 503) {
            statusText = "服务不可用，可能原因：服务器正处于维护或者本地网络不可达";
        } else if (statusCode == 487) {
            statusText = "对方已挂断";
        } else if (statusCode == 480) {
            statusText = "被叫无应答";
        } else if (statusCode == 403) {
            statusText = "呼叫被禁止，可能原因：拨打允许范围外号码";
        } else if (statusCode == 486) {
            statusText = "被叫忙";
            // mode 1 replaces the default 486 text. Any other mode value keeps "被叫忙".
            if (mode == 1) {
                statusText = "已拒绝";
            }
        } else if (statusCode == 408) {
            statusText = "对方无应答";
            if (mode == 1) {
                statusText = "对方已取消";
            }
        } else if (statusCode == 400 || statusCode == 484) {
            statusText = "号码不正确，稍后再试";
        } else if (statusCode == 404) {
            statusText = "号码不存在，稍后再试";
        } else if (statusCode == 200) {
            statusText = "通话终止";
        } else if (statusCode == 603) {
            // 已接听时为通话终止，未接听时为已取消
            statusText = "通话终止";
            // The result reads the static isAnswer flag, so it depends on that flag's value at the
            // moment of the call.
            if (!isAnswer){
                statusText = "已取消";
            }
        } else {
            // Any code not listed falls through to here, e.g. 500 gives "未知状态，代号：500".
            statusText = "未知状态，代号：" + statusCode;
        }

        return statusText;
    }

}
