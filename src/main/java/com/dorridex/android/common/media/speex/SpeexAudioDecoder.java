/*
 * Decodes one Speex packet per call into little-endian 16-bit PCM bytes through the static native
 * SpeexEngine; start() must run before decode() to size the sample buffer, and stop() destroys the
 * codec that the encoder also uses.
 */
package com.dorridex.android.common.media.speex;

import com.dorridex.android.common.media.audio.AudioDecoder;
import com.dorridex.android.common.media.audio.AudioException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeexAudioDecoder extends AudioDecoder {
	
	private int sampleRateInHz;
	private int bufferSize;

	public SpeexAudioDecoder(int sampleRateInHz) {
		this.sampleRateInHz = sampleRateInHz;
	}
	
	@Override
	public void start() throws AudioException {
		SpeexEngine.initCodec(6);

		// Byte size of one decoded frame: with frame size 160 at 8000 Hz, 160*1000/8000 gives 20
		// ms, then 8000*20/1000*2 gives 320 bytes; integer division truncates.
		bufferSize = SpeexEngine.getFrameSize() * 1000;
		bufferSize = sampleRateInHz
				* (bufferSize / sampleRateInHz) / 1000 * 2;
	}

	@Override
	public void stop() {
		SpeexEngine.destroyCodec();
	}

	@Override
	public Object[] decode(Object[] sources) {

		if (null == sources || 0 == sources.length) {
			return null;
		}

		if (null == sources[0]) {
			return null;
		}

		if (!(sources[0] instanceof byte[])) {
			return null;
		}

		int length = ((byte[]) sources[0]).length;
		if (0 == length) {
			return null;
		}

		short[] buffer = new short[bufferSize / 2];

		byte[] speex = (byte[]) sources[0];

		int decodeResult = SpeexEngine.decode(speex, buffer, speex.length);
		if (decodeResult <= 0) {
			// decode error;
			return null;
		}

		// decodeResult counts samples, so each one takes two little-endian bytes.
		ByteBuffer dest = ByteBuffer.allocate(decodeResult * 2).order(
				ByteOrder.LITTLE_ENDIAN);

		for (int i = 0; i < decodeResult; ++i) {
			dest.putShort(buffer[i]);
		}

		return new Object[] { dest.array() };
	}

}
