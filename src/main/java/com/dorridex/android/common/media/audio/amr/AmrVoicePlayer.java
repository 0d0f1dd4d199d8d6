/*
 * Plays the stream with an Android MediaPlayer. doPlay sets the stream's file descriptor as the
 * data source, then prepares and starts synchronously. On completion, the player closes the stream
 * and calls the base stop(). doStop closes the stream, stops and releases the player, then calls
 * notifyOnStopListener. Both a caller's stop() and natural completion therefore end in the base
 * class's cleanup and listener callback.
 */
package com.dorridex.android.common.media.audio.amr;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.dorridex.android.common.media.audio.AudioException;
import com.dorridex.android.common.media.audio.VoicePlayer;

import java.io.FileInputStream;
import java.io.IOException;

public class AmrVoicePlayer extends VoicePlayer {

    private static final String TAG = AmrVoicePlayer.class.getSimpleName();

    private FileInputStream fileInputStream;
    private MediaPlayer mediaPlayer;

    public AmrVoicePlayer(Context context) {
        super(context);
    }

    @Override
    protected void doPlay(FileInputStream inputStream) throws AudioException, IOException {
        this.fileInputStream = inputStream;
        this.mediaPlayer = new MediaPlayer();
        // The stream stays open during playback because the player reads through its descriptor.
        // It is closed in the completion listener or in doStop.
        this.mediaPlayer.setDataSource(this.fileInputStream.getFD());
        this.mediaPlayer.setLooping(false);
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                        fileInputStream = null;
                    }
                } catch (IOException e) {
                    Log.w(TAG, e.getMessage(), e);
                }
                // Goes through the base stop(), which takes the lock, sets isStop and calls
                // doStop, so completion and manual stop share one cleanup path.
                stop();
            }
        });
        this.mediaPlayer.prepare();
        this.mediaPlayer.start();
    }

    @Override
    protected void doStop() {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            fileInputStream = null;
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // Stopping a player that never started throws IllegalStateException. It is ignored
                // so that release and the listener still run.
                ; // 没有start即stop，没关系
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Runs on every doStop, even when no player exists, so the listener also fires on a stop
        // with nothing playing.
        notifyOnStopListener();
    }
}
