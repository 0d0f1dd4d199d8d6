/*
 * Builds random strings of letters and digits, drawing from one SecureRandom that the whole class
 * shares.
 */
package com.xy.chat.app.aschat.util;

import java.security.SecureRandom;

/**
 * 随机字符串工具
 */
public class RandomUtil {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    /** A string of len random letters and digits. */
    public static String generateStr(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            // Each character is drawn evenly from the 62 letters and digits. A len of 0 gives an
            // empty string, and a negative len throws from the StringBuilder constructor.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
