/*
 * Plays a whole audio file with the platform MediaPlayer, which reads it through the stream's file
 * descriptor. doPlay prepares and starts playback synchronously. If setup fails, it releases the
 * player, closes the stream and rethrows the error. Completion closes the stream and calls stop()
 * unless playback is already stopped, while doStop stops and releases the player, closes the
 * stream and notifies stop listeners.
 */
package com.dorridex.android.common.media.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class MediaPlayerVoicePlayerImpl extends VoicePlayer {

    private static final String TAG = "MediaPlayerVoicePlayerImpl";

    private FileInputStream fileInputStream;

    public MediaPlayerVoicePlayerImpl(Context context) {
        super(context);
    }

    private MediaPlayer mediaPlayer;

    @Override
    protected void doPlay(FileInputStream fileInputStream) throws AudioException, IOException {

        // The parameter is already declared as FileInputStream, so this check only rejects null.
        if (!(fileInputStream instanceof FileInputStream)) {
            throw new IllegalArgumentException("inputStream must be instance of type FileInputStream");
        }

        // The stream is kept in a field because MediaPlayer reads through its descriptor, so it
        // must stay open until playback completes or is stopped.
        this.fileInputStream = fileInputStream;

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(this.fileInputStream.getFD());
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    try {
                        if (MediaPlayerVoicePlayerImpl.this.fileInputStream != null) {
                            MediaPlayerVoicePlayerImpl.this.fileInputStream.close();
                        }
                    } catch (IOException e) {
                        Log.w(TAG, e.getMessage(), e);
                    }

                    if (!isStop()) {
                        stop();
                    }
                }
            });
            // prepare() blocks the calling thread until the file has been parsed.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            mediaPlayer = null;
            closeFileInputStream();
            throw e;
        }
    }

    private void closeFileInputStream() {
        try {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        } catch (IOException e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void doStop() {
        if (mediaPlayer != null) {

            try {
                // stop() throws IllegalStateException in some player states; it is ignored so that
                // release() still runs.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
            }

            mediaPlayer.release();

            mediaPlayer = null;
        }

        // After completion the stream is already closed; closing a FileInputStream a second time
        // does nothing.
        closeFileInputStream();

        notifyOnStopListener();
    }
}
