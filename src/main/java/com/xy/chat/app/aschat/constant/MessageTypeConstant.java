package com.xy.chat.app.aschat.constant;

import com.alibaba.fastjson.JSONObject;

/**
 * Message types come in pairs, one-to-one and group: 1/4 text, 2/5 voice, 3/6 picture, 21/31 video,
 * 22/32 file, 23/33 card. 8 to 11 are system notices with plain text content, 12 a call.
 */
public class MessageTypeConstant {

    private static final int[][] PAIRS = {{1, 4}, {2, 5}, {3, 6}, {21, 31}, {22, 32}, {23, 33}};

    /**
     * The type of the same kind for a friend (target 1) or a group (target 2); other types stay.
     */
    public static int matchType(int originType, int target) {
        for (int[] pair : PAIRS) {
            if (pair[0] == originType || pair[1] == originType) {
                return target == 1 ? pair[0] : pair[1];
            }
        }
        return originType;
    }

    /**
     * The text a notification shows for a message: a text message's words, a label for the others.
     */
    public static String notifyTypeConversion(int type, String content) {
        switch (matchType(type, 1)) {
            case 1:
                try {
                    String text = JSONObject.parseObject(content).getString("contentText");
                    return text == null ? content : text;
                } catch (Exception e) {
                    // Plain text, as in the welcome notice.
                    return content;
                }
            case 2:
                return "[语音]";
            case 3:
                return "[图片]";
            case 21:
                return "[视频]";
            case 22:
                return "[文件]";
            case 23:
                return "[名片]";
            case 12:
                return "[通话]";
            default:
                return content;
        }
    }
}
