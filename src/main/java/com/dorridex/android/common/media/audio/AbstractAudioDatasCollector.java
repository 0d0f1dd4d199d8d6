/*
 * Captures mono 16-bit PCM from the VOICE_COMMUNICATION source through AudioRecord, at the sample
 * rate given to the constructor. start() sizes the buffer, either from AudioRecord's minimum or
 * from setFrameSize, and begins recording. Each read() then returns one buffer-sized Frame, or
 * null when nothing arrived, and stop() releases the recorder. setFrameSize only takes effect if
 * called before start(). start() is synchronized and refuses a second call on the same instance.
 */
package com.dorridex.android.common.media.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

/**
 * 使用AudioRecord进行采集PCM数据
 * 默认是MediaRecorder.AudioSource.VOICE_COMMUNICATION音频源
 */
public abstract class AbstractAudioDatasCollector extends AudioDatasCollector{
    private static final String TAG = AbstractAudioDatasCollector.class.getSimpleName();
    private AudioRecord recorder = null;
    private AcousticEchoCanceler acousticEchoCanceler = null;
    private NoiseSuppressor noiseSuppressor = null;
    private AutomaticGainControl automaticGainControl = null;
    private int bufferSize;
    /**
     * -1 means no frame size was set, so start() falls back to AudioRecord.getMinBufferSize.
     */
    private int frameSize = -1;
    private int sampleRateInHz;
    private boolean isStarted = false;
    private static final boolean isAecAvailable = AcousticEchoCanceler.isAvailable();
    private static final boolean isNSAvailable = NoiseSuppressor.isAvailable();
    private static final boolean isAGCAvailable = AutomaticGainControl.isAvailable();

    public AbstractAudioDatasCollector(int sampleRateInHz) {
        this.sampleRateInHz = sampleRateInHz;
    }

    @Override
    public int getSampleRateInHz() {
        return sampleRateInHz;
    }

    public void setFrameSize(int sampleCount) {
        this.frameSize = sampleCount;
    }

    public int getChannelConfig() {
        // API levels up to 22 get the older CHANNEL_CONFIGURATION_MONO constant, and later levels
        // get CHANNEL_IN_MONO.
        if (Build.VERSION.SDK_INT <= 22) {
            return AudioFormat.CHANNEL_CONFIGURATION_MONO;
        }
        return AudioFormat.CHANNEL_IN_MONO;
    }

    @Override
    public synchronized void start() throws AudioException {
        if (isStarted) {
            throw new AudioException("AudioDatasCollector已启动");
        }
        // The flag is set before any check below, so a start() that throws still blocks later
        // start() calls on this instance.
        isStarted = true;
        int sampleRateInHzTemp = getSampleRateInHz();
        int channelConfig = getChannelConfig();
        int audioFormat = getAudioFormat();
        // Example: setFrameSize(1024) gives 1024 samples × 2 bytes, a 2048-byte buffer, so each
        // read() asks for at most 2048 bytes.
        if (frameSize == -1) {
            bufferSize = AudioRecord.getMinBufferSize(sampleRateInHzTemp, channelConfig, audioFormat);
        } else {
            // *2是AudioFormat.ENCODING_PCM_16BIT时
            bufferSize = frameSize * 2;
        }

        // getMinBufferSize returns a negative error code for a rate, channel and format
        // combination the device cannot record. A negative frame size other than -1 also ends
        // here.
        if (bufferSize < 0) {
            String errMsg = String.format("AudioRecord with sampleRate=%s,channelConfig=%s,audioFormat=%s not supported " +
                    "and getMinBufferSize return value is %s",sampleRateInHzTemp,channelConfig,audioFormat,bufferSize);
            throw new AudioException(errMsg);
        }
        Log.d(TAG, "AudioRecord minBufferSize=" + bufferSize);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRateInHzTemp, channelConfig, audioFormat, bufferSize);
        // A recorder that could not be set up reports it through its state, so the state is
        // checked before startRecording.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new AudioException("AudioRecord未正确初始化，可能是由于权限原因");
        }

        recorder.startRecording();
    }

    public int getAudioFormat() {
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    @Override
    public void stop() {
        // Nulling recorder makes a repeated stop() do nothing. release() still runs when stop()
        // threw IllegalStateException.
        if (recorder != null) {
            try {
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    recorder.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, e.getMessage(), e);
            }
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public Frame read() throws AudioException {
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new AudioException("AudioRecord未正确初始化，可能是由于权限原因");
        }
        // A new array of bufferSize bytes is made on each call, so a Frame already returned is
        // never overwritten by a later read. ret may be smaller than the array length.
        byte data[] = new byte[bufferSize];
        int ret = recorder.read(data, 0, data.length);
        switch (ret) {
            case AudioRecord.ERROR_INVALID_OPERATION:
                String errMsgError3 = "AudioRecord object isn't properly initialized";
                Log.e(TAG, errMsgError3);
                throw new AudioException(errMsgError3);
            case AudioRecord.ERROR_BAD_VALUE:
                String errMsgError2 = "Parameters don't resolve to valid data and indexes";
                Log.e(TAG, errMsgError2);
                throw new AudioException(errMsgError2);
            case AudioRecord.ERROR:
                String errMsg = "AudioRecord error,error code:[" + ret + "]";
                Log.e(TAG, errMsg);
                throw new AudioException(errMsg);
            case AudioRecord.ERROR_DEAD_OBJECT:
                String errMsgError6 = "AudioRecord dead object,need to recreated it";
                Log.e(TAG, errMsgError6);
                throw new AudioException(errMsgError6);
            // A positive count is wrapped with the whole array. Zero returns null, which callers
            // treat as no data rather than as an error.
            default:
                if (ret < 0) {
                    throw new AudioException(null);
                } else if (ret == 0) {
                    Log.i(TAG, "成功读取AudioRecord，但没有数据返回");
                    return null;
                } else {
                    Frame frame = new Frame(ret, data);
                    return frame;
                }
        }
    }

    @Override
    public int getAudioSessionId() {
        // Returns -1, the same as the base class default, unless both recorder and
        // acousticEchoCanceler are set.
        if (recorder == null || acousticEchoCanceler == null) {
            return -1;
        }
        return recorder.getAudioSessionId();
    }
}
