/*
 * Fixes the PCM collector's sample rate at 8000 Hz.
 */
package com.dorridex.android.common.media.audio;

public class Audio8000Rate16BitMonoDatasCollector extends AbstractAudioDatasCollector {

    public Audio8000Rate16BitMonoDatasCollector() {
        super(AudioSampleRate.SampleRateInHz8000);
    }
}
