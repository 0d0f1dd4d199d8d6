/*
 * Static holder for the open chat's friend id, group id and nickname; save sets all three
 * together, and clean resets them to 0, 0 and null.
 */
package com.xy.chat.app.aschat.manager;

public class ChatInfoManager {
    public static long friendId;
    public static long groupId;
    public static String nickname;

    public static void save(long friendId, long groupId, String nickname) {
        ChatInfoManager.friendId = friendId;
        ChatInfoManager.groupId = groupId;
        ChatInfoManager.nickname = nickname;
    }

    public static void clean() {
        friendId = 0;
        groupId = 0;
        nickname = null;
    }

}
