/*
 * Records microphone audio as AAC in an MPEG-4 container into a randomly named file under the
 * external cache directory's "recorder" folder. doStart configures and starts the MediaRecorder,
 * and doStop stops it. read returns the whole file as bytes, and release frees the recorder,
 * deletes the file and resets the base class state through resetIsStartedAndIsStop.
 */
package com.dorridex.android.common.media.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class MediaRecorderVoiceRecorderImpl extends VoiceRecorder {

    private static final String TAG = "MediaRecorderVoiceRecorderImpl";

    private MediaRecorder mediaRecorder;

    private File recordTemporaryFile;

    private Context context;

    public MediaRecorderVoiceRecorderImpl(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }

        this.context = context;
    }

    @Override
    protected void doStart() throws AudioException {
        mediaRecorder = new MediaRecorder();

        File storage = context.getExternalCacheDir();

        File recorderDir = new File(storage, "recorder");
        if (!recorderDir.exists()) {
            recorderDir.mkdirs();
        }

        // A random UUID name gives each recording its own file, so files from different instances
        // do not collide.
        recordTemporaryFile = new File(recorderDir, UUID.randomUUID().toString());

        Log.d(TAG, "临时文件位置[" + recordTemporaryFile.getAbsolutePath() + "]");

        // MediaRecorder requires this order: audio source, then output format, then encoder
        // settings and output file, then prepare, then start.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioSamplingRate(44100);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(96000);
        mediaRecorder.setOutputFile(recordTemporaryFile.getAbsolutePath());

        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // Only the message reaches the caller; the original IOException is logged here and not
            // chained.
            throw new AudioException("调用MediaRecorder#prepare()方法IO错误");
        }
        mediaRecorder.start();
    }

    @Override
    protected void doStop() {
        try {
            if (mediaRecorder != null) {
                // MediaRecorder.stop() throws a RuntimeException when nothing valid was recorded,
                // for example when it is stopped right after starting; the error is logged and
                // swallowed.
                mediaRecorder.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void release() {

        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (recordTemporaryFile != null) {
            recordTemporaryFile.delete();
            recordTemporaryFile = null;
        }
        // Runs after the recorder and file are gone, so a later read() fails with IOException.
        resetIsStartedAndIsStop();
    }

    @Override
    public byte[] read() throws IOException {

        // Fails when release() has already run or the file was never written.
        if (recordTemporaryFile == null || !recordTemporaryFile.exists()) {
            throw new IOException("VoiceRecorder已释放");
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(recordTemporaryFile);
            // Copies the entire recording into memory, so the returned array is as large as the
            // file.
            IOUtils.copy(inputStream, buffer);

            return buffer.toByteArray();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
