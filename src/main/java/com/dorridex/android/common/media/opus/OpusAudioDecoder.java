/*
 * Decodes Opus packets to 16-bit PCM through the native OpusEngine. start initialises the engine
 * with 10 and reads its frame size, which sizes the output buffer, so decode relies on start
 * having run. decode takes the first element of the input array as one packet and returns
 * little-endian PCM bytes. stop destroys the engine.
 */
package com.dorridex.android.common.media.opus;

import com.dorridex.android.common.media.audio.AudioDecoder;
import com.dorridex.android.common.media.audio.AudioException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OpusAudioDecoder extends AudioDecoder {

    private int sampleRateInHz;
    private int frameSize;

    public OpusAudioDecoder(int sampleRateInHz) {
        this.sampleRateInHz = sampleRateInHz;
    }

    @Override
    public void start() throws AudioException {
        // TODO：参数是什么含义？
        OpusEngine.init(10);
        this.frameSize = OpusEngine.getFrameSize();
    }

    @Override
    public void stop() {
        OpusEngine.destroy();
    }

    @Override
    public Object[] decode(Object[] input) {
        // A null input, an empty array, or a first element that is null, empty or not a byte[] all
        // give null rather than an exception.
        if (input == null || input.length == 0) return null;
        if (input[0] == null) return null;
        if (!(input[0] instanceof byte[])) return null;
        if (((byte[]) input[0]).length == 0) return null;
        short[] sout = new short[this.frameSize];
        int outLen = OpusEngine.decode(((byte[]) input[0]), sout, ((byte[]) input[0]).length);
        // Zero or a negative count from the engine is reported as null.
        if (outLen <= 0) return null;
        // Each sample becomes two little-endian bytes, so 160 decoded samples give a 320-byte
        // array.
        ByteBuffer byteBuffer = ByteBuffer.allocate(outLen * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < outLen; i++) byteBuffer.putShort(sout[i]);
        return new Object[]{byteBuffer.array()};
    }
}
