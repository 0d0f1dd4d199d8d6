/*
 * Checked exception with a message and an optional cause, used for audio capture, encoding and
 * recording failures.
 */
package com.dorridex.android.common.media.audio;

public class AudioException extends Exception {
    public AudioException(String message) {
        super(message);
    }

    public AudioException(String message, Throwable cause) {
        super(message, cause);
    }
}
