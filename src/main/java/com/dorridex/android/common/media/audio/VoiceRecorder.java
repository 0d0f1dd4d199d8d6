/*
 * Runs one recording session. start() sets isStarted under a fair lock, records the start time and
 * calls doStart. stop() records the stop time and calls doStop under the same lock. getSeconds
 * needs both times, and readAndRelease stops, reads and then releases in a finally block.
 * Subclasses call resetIsStartedAndIsStop so that start can run again.
 */
package com.dorridex.android.common.media.audio;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

public abstract class VoiceRecorder {

    private ReentrantLock lock = new ReentrantLock(true);
    private boolean isStarted = false;
    private boolean isStop = false;

    private Date startTime;
    private Date stopTime;

    public void start() throws AudioException {
        try {
            lock.lock();
            // isStarted is cleared only by resetIsStartedAndIsStop, so a second start before the
            // reset throws.
            if (isStarted) throw new AudioException("VoiceRecorder已启动");
            isStarted = true;
        } finally {
            lock.unlock();
        }
        // Set before doStart, so a failing doStart still leaves a start time.
        startTime = new Date();
        doStart();
    }

    public void stop() {
        try {
            lock.lock();
            isStop = true;
            stopTime = new Date();
            doStop();
        } finally {
            lock.unlock();
        }
    }

    protected boolean isStop() {
        return this.isStop;
    }

    public int getSeconds() {
        if (startTime == null) throw new IllegalStateException("VoiceRecorder未开始");
        if (!isStop) throw new IllegalStateException("VoiceRecorder未停止");
        // Whole seconds, truncated: 2900 ms between start and stop gives 2.
        return (int) ((stopTime.getTime() - startTime.getTime()) / 1000);
    }

    public File getTemporaryFile() {
        return doGetTemporaryFile();
    }

    protected void resetIsStartedAndIsStop() {
        this.isStarted = false;
        // isStop becomes true, not false, so getSeconds still answers after a release.
        this.isStop = true;
    }

    public byte[] readAndRelease() throws IOException {
        try {
            // stop runs first so the recording is finished before it is read. release runs whether
            // read succeeds or throws.
            stop();
            return read();
        } catch (Exception e) {
            throw e;
        } finally {
            release();
        }
    }

    /**
     * Default for subclasses without a temporary file; getTemporaryFile throws unless this is
     * overridden.
     */
    protected File doGetTemporaryFile() {
        throw new RuntimeException("Not implement yet!");
    }

    protected abstract void doStart() throws AudioException;

    protected abstract void doStop();

    public abstract byte[] read() throws IOException;

    public abstract void release();
}
