/*
 * Thin wrappers over android.util.Base64 with DEFAULT flags, which break encoded output into lines
 * and end it with a newline. The byte-array methods return null for null input, but decode(String)
 * has no null check.
 */
package com.xy.chat.app.aschat.util;

import android.util.Base64;

public class Base64Utils {

    public static byte[] encode1(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] encode = Base64.encode(data,Base64.DEFAULT);
        return encode;
    }

    public static String encode(byte[] data){
        if (data == null) {
            return null;
        }
        byte[] b = Base64.encode(data,Base64.DEFAULT);
        // Converts with the platform default charset; Base64 output is plain ASCII, so any
        // ASCII-compatible charset gives the same text.
        String s = new String(b);
        return s;
    }


    public static byte[] decode(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] decode = Base64.decode(data,Base64.DEFAULT);
        return decode;
    }
    public static byte[] decode(String data) {
        byte[] decode = Base64.decode(data,Base64.DEFAULT);
        return decode;
    }
}
