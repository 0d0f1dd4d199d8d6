/*
 * A static JNI bridge to the "native-engine" library, loaded once when the class is initialised.
 * Both the Opus encoder and decoder call init, getFrameSize, their codec method and destroy here.
 */
package com.dorridex.android.common.media.opus;

/**
 * 用于封装一些基本的操作
 */
public class OpusEngine {

    static {
        System.loadLibrary("native-engine");
    }

    public native static int init(int duration);

    public native static int getFrameSize();

    public native static int encode(short[] input, int offset, byte[] output, int pcmLength);

    public native static int decode(byte[] input, short[] output, int inLength);

    public native static void destroy();
}
