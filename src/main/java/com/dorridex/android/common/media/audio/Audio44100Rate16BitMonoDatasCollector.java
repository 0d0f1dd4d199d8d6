/*
 * Fixes the PCM collector's sample rate at 44100 Hz.
 */
package com.dorridex.android.common.media.audio;

public class Audio44100Rate16BitMonoDatasCollector extends AbstractAudioDatasCollector {

    public Audio44100Rate16BitMonoDatasCollector() {
        super(AudioSampleRate.SampleRateInHz44100);
    }
}
