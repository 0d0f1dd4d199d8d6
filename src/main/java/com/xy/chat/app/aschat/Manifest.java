/*
 * Holds four custom permission name strings as constants in a nested permission class, in the
 * shape of Android's generated Manifest class.
 */
package com.xy.chat.app.aschat;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE="com.xy.chat.app.aschat.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG="com.xy.chat.app.aschat.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER="com.xy.chat.app.aschat.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER="com.xy.chat.app.aschat.permission.PUSH_WRITE_PROVIDER";
    }
}
