package com.dorridex.android.common.media.speex;

public class SpeexEngine {
	
	static {
		// Loaded once at class initialization; every native method below needs it, so a missing
		// library fails the first use of this class.
		System.loadLibrary("native-engine");
	}

	public static native void initCodec(int quality);

	public static native void destroyCodec();

	public static native int getFrameSize();

	public static native int encode(short[] s, int offset, byte[] bytes, int len);

	/**
	 * 
	 * @param e
	 *            source data
	 * @param o
	 *            destination data
	 * @param len
	 *            source length
	 * @return destination length, or decode failed if return values <= 0.
	 */
	public static native int decode(byte[] e, short[] o, int len);

	public static native void initAEC(int framesize, int echolen);

	public static native void cancellation(short[] mic,
			                               short[] ref,
			                               short[] out);

	public static native void destroyAEC();
}
