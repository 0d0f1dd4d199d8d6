package com.xy.chat.app.aschat.pjsip;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * 回铃音：主叫收到180振铃后播放，接通或挂断时停止。
 */
public class ToneManager {
    private static final ToneManager manager = new ToneManager();

    private ToneGenerator toneGenerator = null;

    private ToneManager() {
    }

    public static ToneManager getInstance() {
        return manager;
    }

    /**
     * 播放回铃音，直到stop
     */
    public synchronized void start() {
        stop();
        toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public synchronized void stop() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * 通话结束：only the ending of the current call (or of a call when none is current) stops
     * the tone, so a declined second call leaves the ringback of the current one playing.
     */
    public synchronized void stop(String callId) {
        String currentId = CallManager.getInstance().getCurrentId();
        if (currentId == null || currentId.equals(callId)) {
            stop();
        }
    }
}
