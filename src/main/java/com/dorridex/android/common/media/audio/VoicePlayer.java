/*
 * Plays one voice clip at a time. play(byte[]) writes the bytes to a fixed file in the app's
 * external cache directory and then calls play(File). play(File) opens the file and passes the
 * stream to the subclass's doPlay. A fair lock guards the check-and-set of isPlaying, so a second
 * play while one is active throws IllegalStateException. Subclasses call notifyOnStopListener when
 * playback ends, which deletes the cache file, clears both flags and fires the listener.
 */
package com.dorridex.android.common.media.audio;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;

public abstract class VoicePlayer {

    private static final String TAG = VoicePlayer.class.getSimpleName();

    private static final String CacheFile = "voice-player-cache-file";

    /**
     * Set under the lock by play(File), but cleared without the lock in play's finally block and
     * in notifyOnStopListener.
     */
    private boolean isPlaying = false;
    private ReentrantLock lock = new ReentrantLock(true);

    private boolean isStop = false;

    private OnStopListener onStopListener;

    private Context context = null;
    /**
     * Only play(byte[]) sets this, so a file passed straight to play(File) is not deleted by
     * notifyOnStopListener.
     */
    private File fileTemporary = null;

    public VoicePlayer(Context context) {
        if (context == null) throw new IllegalArgumentException("context == null");
        this.context = context;
    }

    public void setOnStopListener(OnStopListener onStopListener) {
        this.onStopListener = onStopListener;
    }

    public void play(byte[] voiceData) throws IOException, AudioException {
        // Null or empty data returns quietly, without playing or notifying the listener.
        if (voiceData == null || voiceData.length == 0) return;
        try {
            lock.lock();
            // This early busy check keeps the cache file from being overwritten while it plays.
            // play(File) checks again because the lock is released in between.
            if (isPlaying) throw new IllegalStateException("正在播放中");
        } finally {
            lock.unlock();
        }
        // 先写入临时文件
        File externalDir = context.getExternalCacheDir();
        // The same file name is used on every call, so each clip overwrites the previous one.
        this.fileTemporary = new File(externalDir, CacheFile);
        if (!fileTemporary.exists()) fileTemporary.createNewFile();
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(fileTemporary);
            IOUtils.write(voiceData, fileOutputStream);
        } finally {
            if (fileOutputStream != null) fileOutputStream.close();
        }
        play(fileTemporary);
    }

    public void play(File file) throws AudioException, IOException {
        if (file == null) throw new IllegalArgumentException("file == null");
        try {
            lock.lock();
            if (isPlaying) throw new IllegalStateException("正在播放中");
            isPlaying = true;
            isStop = false;
        } finally {
            lock.unlock();
        }
        // started stays false if opening the file or doPlay throws, so the finally block resets
        // isPlaying and a later play is allowed. On success, isPlaying stays true until
        // notifyOnStopListener clears it.
        boolean started = false;
        try {
            doPlay(new FileInputStream(file));
            started = true;
        } catch (FileNotFoundException e) {
            // A missing file becomes an AudioException naming its absolute path; the original
            // exception is not attached.
            throw new AudioException("文件：" + file.getAbsolutePath() + "不存在");
        } finally {
            if (!started) isPlaying = false;
        }
    }

    public void stop() {
        try {
            lock.lock();
            isStop = true;
            // doStop runs while the lock is held, so a concurrent play waits until the subclass
            // has finished stopping.
            doStop();
        } finally {
            lock.unlock();
        }
    }

    protected boolean isStop() {
        return this.isStop;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * After a successful start, this is the only place that clears isPlaying, so subclasses must
     * call it when playback ends.
     */
    protected void notifyOnStopListener() {
        if (fileTemporary != null) {
            fileTemporary.delete();
            fileTemporary = null;
        }
        isStop = true;
        isPlaying = false;
        if (onStopListener != null) onStopListener.onStop();
    }

    protected abstract void doPlay(FileInputStream inputStream) throws AudioException, IOException;

    protected abstract void doStop();

    public interface OnStopListener {
        void onStop();
    }
}
