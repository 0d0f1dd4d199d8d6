/*
 * Keeps one draft text per chat key in a static map, so drafts last only as long as the process;
 * both methods lock on the class.
 */
package com.xy.chat.app.aschat.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 未发送文本（草稿）的寄存，按聊天键（"&lt;id&gt;#&lt;type&gt;"）区分，进程内有效。
 */
public class SaveTextNotSentUtils {

    private static final Map<String, String> drafts = new HashMap<>();

    public static synchronized String get(String key) {
        return drafts.get(key);
    }

    public static synchronized void save(String key, String text) {
        drafts.put(key, text);
    }
}
