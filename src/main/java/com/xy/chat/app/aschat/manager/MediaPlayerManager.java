/*
 * Plays the audio-call ringtone in a loop through one static MediaPlayer that belongs to the
 * current activity's context. start first stops and releases any earlier player, so only one
 * ringtone plays at a time.
 */
package com.xy.chat.app.aschat.manager;

import android.media.MediaPlayer;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;

/**
 * MediaPlayer管理对象，用于播放铃声
 *
 */
public class MediaPlayerManager {
    private static MediaPlayer mediaPlayer;

    public static void start() {
        stop();

        mediaPlayer = MediaPlayer.create(ApplicationContext.getCurrentActivity(), R.raw.audiocall);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    public static void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isLooping()) {
                mediaPlayer.setLooping(false);
            }
            mediaPlayer.stop();
            mediaPlayer.release();
            // Clearing the field makes a second stop do nothing instead of touching a released
            // player.
            mediaPlayer = null;
        }
    }
}
