/*
 * Records voice into a temporary file. doStart checks that the collector and encoder agree on
 * sample rate, starts both, opens the file and posts a capture loop onto a dedicated
 * HandlerThread. Each pass of the loop reads PCM, encodes it, and appends every encoded frame as
 * an int length followed by its bytes, adding an ADTS header to MediaCodec output. A fair lock
 * stops doStop from tearing down the collector, encoder and file in the middle of a pass. read()
 * returns the whole file content, and release() frees the file.
 */
package com.dorridex.android.common.media.audio;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.rallarix.common.io.TemporaryFileWriterAndReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class AudioRecordVoiceRecorderImpl extends VoiceRecorder{
    private static final String TAG = AudioRecordVoiceRecorderImpl.class.getSimpleName();
    private Context context;
    /**
     * The defaults pair an 8000 Hz collector with an 8000 Hz encoder, so the rate check in doStart
     * passes. Replacements set through the setters are only checked if made before doStart.
     */
    private AudioDatasCollector audioDatasCollector = new Audio8000Rate16BitMonoDatasCollector();
    private String file;
    private TemporaryFileWriterAndReader temporaryFileWriterAndReader;
    private HandlerThread handlerThread = new HandlerThread("thread-default-voice-recorder");
    private Handler handler;
    private AudioEncoder encoder = new MediaCodecAudioEncoder(AudioSampleRate.SampleRateInHz8000);
    /**
     * The lock is fair, so a doStop waiting on it gets it ahead of the loop's next pass.
     */
    private ReentrantLock lock = new ReentrantLock(true);

    public AudioRecordVoiceRecorderImpl(Context context) {
        this(context, null);
    }

    public AudioRecordVoiceRecorderImpl(Context context, String file) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        this.context = context;
        this.file = file;
    }

    public void setAudioDatasCollector(AudioDatasCollector audioDatasCollector) {
        if (audioDatasCollector == null) {
            throw new IllegalArgumentException("audioDatasCollector is null");
        }
        this.audioDatasCollector = audioDatasCollector;
    }

    public void setEncoder(AudioEncoder encoder) {
        if (encoder == null) {
            throw new IllegalArgumentException("encoder is null");
        }
        this.encoder = encoder;
    }

    @Override
    public void doStart() throws AudioException {
        int audioDatasCollectorSampleRateInHz = audioDatasCollector.getSampleRateInHz();
        final int encoderSampleRateInHz = encoder.getSampleRateInHz();
        // An encoder reporting -1 skips this check. Otherwise, for example, a 44100 Hz collector
        // with an 8000 Hz encoder fails here, before anything starts.
        if (encoderSampleRateInHz != -1 && (audioDatasCollectorSampleRateInHz != encoderSampleRateInHz)) {
            String errMsg = String.format("AudioDatasCollector[%s]和encoder[%s] sample rate不一致",
                    audioDatasCollectorSampleRateInHz,encoderSampleRateInHz);
            throw new AudioException(errMsg);
        }
        audioDatasCollector.start();

        try {
            // If no name was given, the file is named with a random UUID, and that name is kept in
            // file.
            if (TextUtils.isEmpty(file)) {
                file = UUID.randomUUID().toString();
            }
            temporaryFileWriterAndReader = new TemporaryFileWriterAndReader(context, file);
        } catch (IOException e) {
            throw new AudioException("启动VoiceRecorder发生IO错误", e);
        }
        encoder.start();

        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The rate is read once. A value of -1 selects the branch that writes encoded
                // frames as they come, with no empty-frame skip and no header.
                int audioSampleRateInHz = encoder.getSampleRateInHz();
                //采集数据
                while (true) {
                    try {
                        // The lock is taken for each pass, and the finally releases it on continue
                        // and break as well, so doStop can only run between passes.
                        lock.lock();

                        if (isStop()) {
                            break;
                        }

                        Frame frame = audioDatasCollector.read();
                        // Null or empty frames are skipped without writing; the collector's read()
                        // gives null when AudioRecord returns 0 bytes.
                        if (frame == null || frame.getData().length <= 0) {
                            continue;
                        }

                        byte[] rawDatas = frame.getData();
                        Object[] encodeFrames = encoder.encode(new Object[]{rawDatas});
                        if (encodeFrames == null || encodeFrames.length == 0) {
                            continue;
                        }
                        for (int i = 0; i < encodeFrames.length; i++) {
                            byte[] encodeFrmae = (byte[])encodeFrames[i];
                            if (audioSampleRateInHz != -1) {
                                if (encodeFrmae == null || encodeFrmae.length == 0) {
                                    continue;
                                }
                                int encodeFrameSize = encodeFrmae.length;
                                // Frames of exactly 2 bytes, and output from encoders other than
                                // MediaCodecAudioEncoder, are written without an ADTS header. The
                                // header adds 7 bytes, so a 100-byte AAC frame is stored as the
                                // length 107 followed by 107 bytes.
                                if (encodeFrmae.length != 2 && encoder != null && encoder instanceof MediaCodecAudioEncoder) {
                                    // 给每帧AAC数据加上ADTS header
                                    encodeFrmae = AACAdtsUtils.addADTStoPacket(encoder.getSampleRateInHz(), encodeFrmae, encodeFrameSize);
                                }
                                int len = encodeFrmae.length;
                                // The int length prefix lets a reader split the file back into
                                // frames.
                                temporaryFileWriterAndReader.writeInt(len);
                                temporaryFileWriterAndReader.write(encodeFrmae);
                            } else {
                                int len = encodeFrmae.length;
                                temporaryFileWriterAndReader.writeInt(len);
                                temporaryFileWriterAndReader.write(encodeFrmae);
                            }
                        }
                    } catch (AudioException | IOException e) {
                        // The failure is logged and ends the loop.
                        Log.e(TAG, e.getMessage(), e);
                        break;
                    }finally {
                        lock.unlock();
                    }
                }
            }
        });
    }

    @Override
    public byte[] read() throws IOException {
        // This is null until doStart creates the file, and null again after release().
        if (temporaryFileWriterAndReader == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        temporaryFileWriterAndReader.read(baos);
        byte[] data = baos.toByteArray();
        return data;
    }

    public TemporaryFileWriterAndReader getTemporaryFileWriterAndReader() {
        return temporaryFileWriterAndReader;
    }

    @Override
    public void doStop() {
        try {
            lock.lock();
            // Tears down the collector, then the thread, then the encoder, nulling each so a
            // repeated doStop skips it. The file object is closed but not nulled, so read() and
            // release() can still reach it.
            if (audioDatasCollector != null) {
                audioDatasCollector.stop();
                audioDatasCollector = null;
            }

            if (handlerThread != null) {
                // quitSafely lets messages that are already due finish before the looper stops.
                handlerThread.quitSafely();
                handlerThread = null;
            }

            if (encoder != null) {
                encoder.stop();
                encoder = null;
            }

            if (temporaryFileWriterAndReader != null) {
                temporaryFileWriterAndReader.close();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void release() {
        if (temporaryFileWriterAndReader != null) {
            temporaryFileWriterAndReader.release();
            temporaryFileWriterAndReader = null;
        }
    }
}
