/*
 * Records microphone audio as AMR-NB with Android MediaRecorder, into a fixed file under a
 * "recorder" subdirectory of the external cache directory. doStart deletes any old file, then
 * configures and starts the recorder, and doStop stops it. read loads the whole file into memory.
 * release frees the recorder, deletes the file and resets the base flags. The usual order is
 * start, then stop or readAndRelease; read works only before release.
 */
package com.dorridex.android.common.media.audio.amr;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import com.dorridex.android.common.media.audio.AudioException;
import com.dorridex.android.common.media.audio.VoiceRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class AmrVoiceRecorder extends VoiceRecorder {

    private static final String TAG = AmrVoiceRecorder.class.getSimpleName();

    private static final String CacheFile = "amr-voice-recorder-cache-file";

    private Context context;
    private MediaRecorder mediaRecorder;
    /**
     * Set by doStart and returned by doGetTemporaryFile. release nulls it, which makes read throw
     * afterwards.
     */
    private File recordTemporaryFile;

    public AmrVoiceRecorder(Context context) {
        if (context == null) throw new IllegalArgumentException("Context is null");
        this.context = context;
    }

    @Override
    protected void doStart() throws AudioException {
        this.mediaRecorder = new MediaRecorder();
        File externalDir = context.getExternalCacheDir();
        File subDir = new File(externalDir, "recorder");
        if (!subDir.exists()) subDir.mkdirs();
        recordTemporaryFile = new File(subDir, CacheFile);
        // Any previous recording at this path is deleted before the recorder writes a new one.
        if (recordTemporaryFile.exists()) recordTemporaryFile.delete();
        Log.i(TAG, "临时文件位置[" + recordTemporaryFile.getAbsolutePath() + "]");
        // MediaRecorder needs the source, then the output format, then the encoder settings and
        // output file, all before prepare. These calls keep that order.
        this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        this.mediaRecorder.setAudioSamplingRate(8000); // 频率
        // Mono at 8000 Hz, the narrowband setting that AMR_NB uses.
        this.mediaRecorder.setAudioChannels(1);
        this.mediaRecorder.setAudioEncodingBitRate(16 * 8000);
        this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        this.mediaRecorder.setOutputFile(recordTemporaryFile.getAbsolutePath());
        try {
            this.mediaRecorder.prepare();
            this.mediaRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            throw new AudioException("调用MediaRecorder#prepare()方法IO错误，原因：" + e.getMessage());
        }
    }

    @Override
    protected void doStop() {
        try {
            // The exception is logged and swallowed, so a stop on a failed or empty recording
            // still returns normally. The recorder is not released here.
            if (this.mediaRecorder != null) this.mediaRecorder.stop();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void release() {
        try {
            if (mediaRecorder != null) {
                this.mediaRecorder.release();
                mediaRecorder = null;
            }
            if (recordTemporaryFile != null) {
                recordTemporaryFile.delete();
                recordTemporaryFile = null;
            }
        } finally {
            // In a finally block so the base flags are reset even if releasing the recorder
            // throws.
            resetIsStartedAndIsStop();
        }
    }

    @Override
    public byte[] read() throws IOException {
        // Throws once release has nulled the file, or if the recorder never wrote it.
        if (recordTemporaryFile == null || !recordTemporaryFile.exists())
            throw new IOException("AmrVoiceRecorder已释放");
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(recordTemporaryFile);
            // Copies the whole file into memory; the result is as long as the file.
            IOUtils.copy(inputStream, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } finally {
            if (inputStream != null) inputStream.close();
        }
    }

    @Override
    protected File doGetTemporaryFile() {
        return this.recordTemporaryFile;
    }
}
