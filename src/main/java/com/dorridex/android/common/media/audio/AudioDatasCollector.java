/*
 * Contract for an audio source: call start(), then read() once per Frame, then stop(). The session
 * id defaults to -1.
 */
package com.dorridex.android.common.media.audio;

public abstract class AudioDatasCollector {

    public abstract int getSampleRateInHz();

    public abstract void start() throws AudioException;

    public abstract void stop();

    public abstract Frame read() throws AudioException;


    public int getAudioSessionId() {
        return -1;
    }
}
