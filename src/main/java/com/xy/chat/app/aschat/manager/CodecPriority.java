/*
 * Constants only: the lowest and highest values a codec priority can take.
 */
package com.xy.chat.app.aschat.manager;

/**
 * pjmedia编码优先级：0 禁用，255 最高。
 */
public class CodecPriority {
    public static final int PRIORITY_DISABLED = 0;
    public static final int PRIORITY_MAX = 255;
}
