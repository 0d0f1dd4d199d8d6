/*
 * Plain event carrying a scan's content together with a type string such as TYPE_QR or
 * TYPE_UNKNOWN.
 */
package com.xy.chat.app.aschat.zxing.scan;

/**
 * 扫描返回的通知事件
 */
public class ScanResultEvent {
    public static final String TYPE_QR = "typeQR";
    public static final String TYPE_UNKNOWN = "typeUnknown";

    /**
     * 二维码扫描的类型
     */
    public String type;
    /**
     * 二维码的扫描内容
     */
    public String content;
}
