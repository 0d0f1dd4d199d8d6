/*
 * Decodes AAC frames to PCM through a MediaCodec that configCodecSpecificData builds from the
 * codec config. Until then, and after stop, decode returns null. Each decode call drops an ADTS
 * header if it finds one, queues the frame with a presentation time that grows by one frame's
 * length, then collects whatever PCM is ready through the encoder's shared drain helper.
 * configCodecSpecificData releases any earlier codec and restarts the time at zero.
 */
package com.dorridex.android.common.media.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes AAC to 16-bit mono PCM with the platform's MediaCodec. The codec starts once the
 * 2-byte codec config (AudioSpecificConfig) is given; frames may carry a 7-byte ADTS header.
 */
public class MediaCodecAudioDecoder extends AudioDecoder {
    /**
     * Up to 10 ms for each wait on an input or output buffer.
     */
    private static final long TIMEOUT_US = 10000;
    private static final int ADTS_HEADER_SIZE = 7;

    private int sampleRateInHz;
    private MediaCodec codec;
    private long presentationTimeUs;

    public MediaCodecAudioDecoder(int sampleRateInHz) {
        this.sampleRateInHz = sampleRateInHz;
    }

    public void configCodecSpecificData(byte[] csd) throws IOException {
        stop();
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRateInHz, 1);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, 0);
        codec.start();
        presentationTimeUs = 0;
    }

    @Override
    public void stop() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    @Override
    public Object[] decode(Object[] sources) {
        if (codec == null || null == sources || 0 == sources.length || !(sources[0] instanceof byte[])) {
            return null;
        }
        byte[] aac = (byte[]) sources[0];
        // An ADTS header starts with the 12-bit sync word 0xFFF.
        int offset = aac.length > ADTS_HEADER_SIZE && (aac[0] & 0xFF) == 0xFF && (aac[1] & 0xF0) == 0xF0
                ? ADTS_HEADER_SIZE : 0;
        List<Object> frames = new ArrayList<>();
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(aac, offset, aac.length - offset);
            // The queued size leaves out the header. At 44100 Hz one frame adds 1024000000 / 44100
            // = 23219 µs after integer division; at 16000 Hz it adds exactly 64000.
            codec.queueInputBuffer(index, 0, aac.length - offset, presentationTimeUs, 0);
            // An AAC frame holds 1024 samples.
            presentationTimeUs += 1024 * 1000000L / sampleRateInHz;
        }
        // With a nonzero timeout, drain returns only after a wait of up to 10 ms finds no output,
        // so each call ends with that wait.
        MediaCodecAudioEncoder.drain(codec, TIMEOUT_US, frames);
        return frames.toArray();
    }
}
