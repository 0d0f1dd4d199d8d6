package com.dorridex.android.common.media.audio;

public class AudioSampleRate {
    public static final int SampleRateInHz8000 = 8000;
    public static final int SampleRateInHz44100 = 44100;
}
