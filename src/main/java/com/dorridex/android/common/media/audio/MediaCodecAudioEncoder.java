/*
 * Encodes PCM chunks to AAC through a MediaCodec that start configures as mono AAC-LC; encode
 * returns null before start and after stop, and stop releases the codec. encode spreads each chunk
 * over as many input buffers as it needs, and after every attempt collects ready output without
 * waiting. drain is shared with the decoder.
 */
package com.dorridex.android.common.media.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes 16-bit mono PCM to AAC-LC with the platform's MediaCodec. The first output is the
 * 2-byte codec config (AudioSpecificConfig), then raw AAC frames without ADTS headers.
 */
public class MediaCodecAudioEncoder extends AudioEncoder {
    private static final long TIMEOUT_US = 10000;

    private int sampleRateInHz;
    private MediaCodec codec;
    private long presentationTimeUs;

    public MediaCodecAudioEncoder(int sampleRateInHz) {
        this.sampleRateInHz = sampleRateInHz;
    }

    @Override
    public void start() throws AudioException {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRateInHz, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // Bits per second equal to twice the sample rate, e.g. 32000 at 16000 Hz.
            format.setInteger(MediaFormat.KEY_BIT_RATE, sampleRateInHz * 2);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            presentationTimeUs = 0;
        } catch (IOException | RuntimeException e) {
            throw new AudioException("AAC encoder: " + e.getMessage(), e);
        }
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
    public Object[] encode(Object[] sources) {
        if (codec == null || null == sources || 0 == sources.length || !(sources[0] instanceof byte[])) {
            return null;
        }
        byte[] pcm = (byte[]) sources[0];
        int offset = 0;
        List<Object> frames = new ArrayList<>();
        // A negative index just repeats the loop, so the call returns only once every byte is
        // queued.
        while (offset < pcm.length) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                int size = Math.min(input.remaining(), pcm.length - offset);
                input.put(pcm, offset, size);
                // Example: 5000 bytes into 4096-byte buffers go as 4096, then 904. The first adds
                // 4096 / 2 = 2048 samples, or 128000 µs at 16000 Hz; dividing by 2 first means an
                // odd byte adds no time.
                codec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
                // 16-bit mono: two bytes a sample.
                presentationTimeUs += size / 2 * 1000000L / sampleRateInHz;
                offset += size;
            }
            // Timeout 0 takes only output that is already ready, so this loop adds no waits.
            drain(codec, 0, frames);
        }
        return frames.toArray();
    }

    /** Adds each output the codec has ready, waiting up to timeoutUs for one; the decoder drains the same way. */
    static void drain(MediaCodec codec, long timeoutUs, List<Object> frames) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        // Negative results other than try-again, such as a format change, are skipped and the
        // codec is asked again.
        while ((index = codec.dequeueOutputBuffer(info, timeoutUs)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index < 0) {
                continue;
            }
            // Flags are not checked, so the codec-config output comes back as an ordinary frame;
            // empty buffers are only released.
            if (info.size > 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                byte[] frame = new byte[info.size];
                output.position(info.offset);
                output.get(frame);
                frames.add(frame);
            }
            // Every dequeued index is handed back, even an empty one, or the codec runs out of
            // output buffers.
            codec.releaseOutputBuffer(index, false);
        }
    }

    @Override
    public int getSampleRateInHz() {
        return sampleRateInHz;
    }
}
