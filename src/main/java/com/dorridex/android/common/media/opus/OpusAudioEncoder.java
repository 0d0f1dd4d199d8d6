/*
 * Encodes little-endian 16-bit PCM bytes into an Opus packet through the native OpusEngine. start
 * initialises the engine and reads its frame size, which sizes the output buffer. encode turns the
 * first element of the input array into shorts, passes them to OpusEngine.encode and copies out as
 * many bytes as it reports. stop destroys the engine.
 */
package com.dorridex.android.common.media.opus;

import com.dorridex.android.common.media.audio.AudioEncoder;
import com.dorridex.android.common.media.audio.AudioException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class OpusAudioEncoder extends AudioEncoder {

    private int sampleRateInHz;
    private int frameSize;

    public OpusAudioEncoder(int sampleRateInHz) {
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
    public Object[] encode(Object[] oArray) {
        if (oArray == null || oArray.length == 0) return null;
        if (oArray[0] == null) return null;
        if (!(oArray[0] instanceof byte[])) return null;
        byte[] input = (byte[]) oArray[0];
        // Null, empty or non-byte[] input gives null rather than an exception.
        if (input.length == 0) return null;
        // Room for twice the frame size in bytes; the engine's return value says how many of them
        // are filled.
        byte[] outBuf = new byte[this.frameSize * 2];
        // 在处理WAV音频文件的时候，一个采样点占有的是2个字节，所以在进行编码处理的时候，通道数不需要考虑进去
        short[] pcmShorts = new short[(input.length % 2 == 0 ? input.length : input.length - 1) / 2];
        // An odd trailing byte is dropped by the sample count. For example, 321 input bytes give
        // 160 shorts, which is exactly what the short view of the buffer holds.
        ByteBuffer byteBuffer = ByteBuffer.allocate(input.length).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(input);
        ((Buffer) byteBuffer).rewind();
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
        shortBuffer.get(pcmShorts);
        int outLen = OpusEngine.encode(pcmShorts, 0, outBuf, pcmShorts.length);
        // Zero or a negative count from the engine is reported as null.
        if (outLen <= 0) return null;
        byte[] output = new byte[outLen];
        System.arraycopy(outBuf, 0, output, 0, outLen);
        return new Object[]{output};
    }

    @Override
    public int getSampleRateInHz() {
        return this.sampleRateInHz;
    }
}
