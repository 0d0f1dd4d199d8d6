/*
 * Encodes a chunk of little-endian 16-bit PCM bytes into one Speex packet per call through the
 * static native SpeexEngine; start() must run first to size the output buffer, and stop() destroys
 * the codec that the decoder also uses.
 */
package com.dorridex.android.common.media.speex;

import com.dorridex.android.common.media.audio.AudioEncoder;
import com.dorridex.android.common.media.audio.AudioException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeexAudioEncoder extends AudioEncoder {

	private int sampleRateInHz;
	private int bufferSize;

	public SpeexAudioEncoder(int sampleRateInHz) {
		this.sampleRateInHz = sampleRateInHz;
	}

	@Override
	public void start() throws AudioException {
		SpeexEngine.initCodec(6);
		// Encoded output goes into a byte array of twice the frame size.
		bufferSize = 2 * SpeexEngine.getFrameSize();
	}

	@Override
	public void stop() {
		SpeexEngine.destroyCodec();
	}

	@Override
	public Object[] encode(Object[] sources) {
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

		byte[] speex = new byte[bufferSize];

		byte[] buffer = (byte[]) sources[0];

		// An odd trailing byte is dropped so the sample count is whole; for example, 321 bytes
		// give 160 samples.
		short[] shortBuffer = new short[((buffer.length % 2 == 0) ? buffer.length
				: (buffer.length - 1)) / 2];

		ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length).order(
				ByteOrder.LITTLE_ENDIAN);
		byteBuffer.put(buffer);
		byteBuffer.rewind();
		byteBuffer.asShortBuffer().get(shortBuffer);
		byte[] frameBuffer = speex;

		int encLen = SpeexEngine.encode(shortBuffer, 0, frameBuffer,
				shortBuffer.length);
		if (encLen <= 0) {
			// encode error;
			return null;
		}
		// Copies only the encLen bytes written, so the returned packet has no unused tail.
		byte[] speexBytes = new byte[encLen];
		System.arraycopy(frameBuffer, 0, speexBytes, 0, encLen);

		return new Object[] { speexBytes };
	}
	
	@Override
	public int getSampleRateInHz() {
		return sampleRateInHz;
	}

}
