package com.xy.chat.app.aschat.pjsip;

import android.media.AudioManager;
import android.media.ToneGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 回铃音: the ringback tone the caller hears while the callee's phone rings.
 */
public class ToneManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ToneManager.class);

    private static final ToneManager manager = new ToneManager();

    private ToneGenerator toneGenerator = null;

    private ToneManager() {
    }

    public static ToneManager getInstance() {
        return manager;
    }

    public synchronized void start() {
        if (toneGenerator != null) {
            return;
        }
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            toneGenerator = null;
        }
    }

    public synchronized void stop() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * The call callId ended: the tone stops unless it rings for another call that is still
     * current, e.g. when an incoming call is turned away during an outgoing one.
     */
    public void stop(String callId) {
        String currentId = CallManager.getInstance().getCurrentId();
        if (currentId == null || currentId.equals(callId) || !CallManager.getInstance().inCalling()) {
            stop();
        }
    }
}
