package com.xy.chat.app.aschat.util;

/**
 * 音量滑块位置与pjsip信号电平之间的换算。
 * The level scales the signal (0 = mute, 1.0 = unchanged); slider position 80 is level 1.0,
 * so the default slider position leaves the volume as it is.
 */
public class SoundUtils {

    private static final float UNCHANGED_SLIDER_VALUE = 80f;

    public static float fromSliderValueToSignalLevel(int sliderValue) {
        return sliderValue / UNCHANGED_SLIDER_VALUE;
    }

    public static float fromSignalLevelToSliderValue(float signalLevel) {
        return Math.round(signalLevel * UNCHANGED_SLIDER_VALUE);
    }
}
