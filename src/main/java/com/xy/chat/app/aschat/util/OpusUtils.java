/*
 * Declares JNI entry points of the native library opus_jni, loaded when the class initializes.
 * Encoders and decoders are native handles passed around as long values, made by the create
 * methods and released by the matching destroy methods.
 */
package com.xy.chat.app.aschat.util;

public class OpusUtils {

    static {
        try {
            System.loadLibrary("opus_jni");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static native long createDecoder();

    public static native long createEncoder();

    public static native int encode(long encoder, short[] in, byte[] out);

    public static native int hello();

    public static native void destroyEncoder(long encoder);

    public static native void destroyDecoder(long decoder);

    public static native int decode(long decoder, byte[] in, int frameSizeDecodec, short[] out);
}
