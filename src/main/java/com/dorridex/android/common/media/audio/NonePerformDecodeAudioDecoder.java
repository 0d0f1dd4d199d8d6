/*
 * Decoder that passes data through unchanged: decode returns the same array it receives.
 */
package com.dorridex.android.common.media.audio;

public class NonePerformDecodeAudioDecoder extends AudioDecoder {

    @Override
    public Object[] decode(Object[] datas) {
        return datas;
    }
}
