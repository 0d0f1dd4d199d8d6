/*
 * Holds the status code that NoticeDialog sends with its request.
 */
package com.xy.chat.app.aschat.tongzhi.constant;

public class HandleStatus {

    public static final long HANDLE_STATUS = 3L; //删除通知
}
