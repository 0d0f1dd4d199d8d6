/*
 * Encoder contract that maps input frames to output frames: start before encode, stop afterwards.
 */
package com.dorridex.android.common.media.audio;

public abstract class AudioEncoder {

    public abstract void start() throws AudioException;

    public abstract void stop();

    public abstract int getSampleRateInHz();

    public abstract Object[] encode(Object[] data);
}
