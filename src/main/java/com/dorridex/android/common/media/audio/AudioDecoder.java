/*
 * Decoder contract whose start and stop do nothing by default.
 */
package com.dorridex.android.common.media.audio;

public abstract class AudioDecoder {

    public void start() throws AudioException {}

    public abstract Object[] decode(Object[] data);

    public void stop() {}
}
