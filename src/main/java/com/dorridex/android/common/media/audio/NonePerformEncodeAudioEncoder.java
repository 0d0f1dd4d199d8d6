/*
 * Encoder that does nothing: start and stop are empty, encode returns its input array as it is,
 * and the sample rate is reported as -1.
 */
package com.dorridex.android.common.media.audio;

public class NonePerformEncodeAudioEncoder extends AudioEncoder {
    @Override
    public void start() throws AudioException {

    }

    @Override
    public void stop() {

    }

    @Override
    public Object[] encode(Object[] datas) {
        return datas;
    }

    @Override
    public int getSampleRateInHz() {
        return -1;
    }
}
