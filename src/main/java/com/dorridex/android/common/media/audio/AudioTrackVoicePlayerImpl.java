/*
 * Plays voice data stored as length-prefixed frames: doPlay builds a mono 16-bit streaming
 * AudioTrack, starts the decoder and posts doPlayInternal to a new HandlerThread, then returns at
 * once. The worker reads each frame's 4-byte length and bytes, decodes them and writes the PCM
 * chunks to the track until the stream ends or isStop() is true. A fair ReentrantLock covers each
 * loop pass and all of doStop, so the track and decoder are never released in the middle of a
 * frame. When the loop ends for any reason, stop listeners are notified and stop() is called
 * unless playback is already stopped.
 */
package com.dorridex.android.common.media.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dorridex.android.common.media.speex.SpeexAudioDecoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 *
 * 这个Audio播放器的实现, 主要是依赖1个用于Audio播放的{@code AudioTrack},1个专有线程和一个解码器
 * 总模型: 从InputStream读取音频数据进行解码之后通过{@code AudioTrack}进行分块播放.
 *
 * 音频数据按帧读取, 每一帧前面是4字节的帧长度, 先经过{@code AudioDecoder}解码之后
 * 再写入到{@code AudioTrack}进行播放.
 */
public class AudioTrackVoicePlayerImpl extends VoicePlayer {

    private static final String TAG = "AudioTrackVoicePlayerImpl";

    /**
     * Speex is the default decoder; it is built at the same sample rate as the AudioTrack so that
     * decoded PCM plays at the right speed.
     */
    public AudioTrackVoicePlayerImpl(Context context, int sampleRateInHz) {
        super(context);
        decoder = new SpeexAudioDecoder(sampleRateInHz);
        this.sampleRateInHz = sampleRateInHz;
    }

    private int sampleRateInHz;

    private Handler handler;
    private HandlerThread handlerThread;


    /**
     * The worker takes this lock once per frame and doStop holds it for its whole body, so doStop
     * waits for the current write to finish.
     */
    private ReentrantLock lock = new ReentrantLock(true);//资源同步锁

    private AudioDecoder decoder;

    /**
     * Must be called before doPlay, because doPlay calls start() on whatever decoder is set at
     * that moment.
     */
    public void setDecoder(final AudioDecoder decoder) {
        if (decoder == null) {
            throw new IllegalArgumentException("Decoder is null");
        }

        this.decoder = decoder;
    }

    /**
     * Created in doPlay, then released and set to null in doStop, which is why the worker checks
     * it for null before each use.
     */
    private AudioTrack audioTrack;


    /**
     * Returns as soon as the work is posted, so decoding and playback run asynchronously on the
     * player thread.
     */
    @Override
    public void doPlay(final FileInputStream inputStream) throws AudioException, IOException {

        //AudioTrack初始化
        //计算最小缓冲区
        int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        //create audioTrack
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRateInHz,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

        //初始化解码器
        decoder.start();

        //在独立线程中进行解码并播放数据
        handlerThread = new HandlerThread("thread-voice-player");

        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    doPlayInternal(inputStream);
                } catch (IOException e) {
                    // The caller of doPlay never sees an IOException from the worker; it is only
                    // logged, and the finally block in doPlayInternal has already notified
                    // listeners.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
    }

    private void doPlayInternal(InputStream inputStream) throws IOException {

        DataInputStream dataInputStream = new DataInputStream(inputStream);

        try {
            try {

                //在这里开始播放
                if (audioTrack != null) {
                    // play() is called before any write, so in streaming mode each write is heard
                    // as it arrives.
                    audioTrack.play();
                }

                /**
                 * 开始循环,直到完整的语音文件被读取到{@code audioTrack}
                 */
                while (!isStop()) {//没有停止
                    try {
                        lock.lock();

                        int frameSize;
                        try {
                            // readInt reads 4 big-endian bytes, so 00 00 00 14 announces a 20-byte
                            // frame; running out of data exactly here is the normal end of the
                            // file.
                            frameSize = dataInputStream.readInt();
                        } catch (EOFException e) {
                            //读取结束
                            break;
                        }

                        // For a file stream, available() is roughly the number of bytes left, so a
                        // length of 500 with 200 bytes left, or any negative length, ends playback
                        // with an IOException.
                        if (frameSize < 0 || frameSize > dataInputStream.available()) {
                            throw new IOException("Invalid frame size: " + frameSize);
                        }

                        byte[] datas = new byte[frameSize];

                        dataInputStream.read(datas);

                        // A 2-byte frame carries codec setup data only when the decoder is a
                        // MediaCodecAudioDecoder; it is passed on but not played. With any other
                        // decoder, a 2-byte frame is decoded like audio.
                        if (frameSize == 2 && decoder != null && decoder instanceof MediaCodecAudioDecoder) {
                            //如果数据长度是2,代表了此时配置了数据信息
                            ((MediaCodecAudioDecoder) decoder).configCodecSpecificData(datas);
                            continue;
                        } else {
                            //第一步 解码
                            //第二步 写入到AudioTrack中
                            Object[] outDatas = null;
                            if (decoder != null) {
                                // The frame is wrapped in a one-element array, and the decoder may
                                // return zero or more byte[] PCM chunks for it.
                                outDatas = decoder.decode(new Object[]{datas});
                            }

                            if (outDatas != null && outDatas.length != 0) {
                                for (int i = 0, j = outDatas.length; i < j; ++i) {
                                    byte[] tempDatas = (byte[]) outDatas[i];

                                    if (tempDatas.length == 0) {
                                        continue;
                                    }

                                    if (audioTrack != null) {
                                        //写入语音数据
                                        audioTrack.write(tempDatas, 0, tempDatas.length);
                                    }
                                }
                            }
                        }
                    } finally {
                        lock.unlock();//解锁
                    }
                }
            } catch (Exception e) {
                // An IllegalStateException means the AudioTrack was released under the worker, so
                // it is only logged; IOException and other exceptions are rethrown.
                if (e instanceof IllegalStateException) {
                    //AudioTrack 已被释放
                    Log.w(TAG, e.getMessage(), e);
                } else {
                    throw e;
                }
            }
        } finally {

            // Runs after EOF, a stop request or an error, so listeners are told about every kind
            // of ending.
            notifyOnStopListener();

            if (!isStop()) {
                stop();
            }
        }
    }

    @Override
    public void doStop() {
        try {
            lock.lock();

            if (handlerThread != null) {
                // Quitting the looper does not interrupt a runnable that is already running; the
                // worker leaves its loop through isStop() or the end of the stream.
                handlerThread.quit();
                handlerThread = null;
            }

            if (audioTrack != null) {
                // stop() may throw IllegalStateException, for example when the track never started
                // playing; it is ignored so that release() still runs.
                try {
                    audioTrack.stop();
                } catch (IllegalStateException e) {
                }
                audioTrack.release();
                audioTrack = null;
            }

            if (decoder != null) {
                decoder.stop();
                // Once this is null, any later loop pass decodes nothing and writes nothing.
                decoder = null;
            }
        } finally {
            lock.unlock();
        }
    }
}
