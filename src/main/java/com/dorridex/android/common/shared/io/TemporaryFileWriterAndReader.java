/*
 * Keeps a byte stream in a file under the app's external cache directory and lets it be read back
 * any number of times. The constructor deletes any file of that name, creates an empty one and
 * opens the one write stream that the write methods share. read and getInputStream each reopen the
 * file from its start, closing any earlier input stream first. close shuts both streams but keeps
 * the file, and release deletes the file.
 */
package com.dorridex.android.common.shared.io;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TemporaryFileWriterAndReader {
    private static final String TAG = TemporaryFileWriterAndReader.class.getSimpleName();

    private File temporaryFile;

    private DataOutputStream outputStream;

    private DataInputStream inputStream;

    /**
     * Deleting before creating means each instance starts from an empty file, even when the name
     * was used before.
     */
    public TemporaryFileWriterAndReader(Context context, String fileName) throws IOException {
        File cacheDir = context.getExternalCacheDir();
        temporaryFile = new File(cacheDir, fileName);
        if (temporaryFile.exists()) {
            temporaryFile.delete();
        }
        temporaryFile.createNewFile();
        Log.i(TAG, "临时文件：" + temporaryFile.getCanonicalPath());
        outputStream = new DataOutputStream(new FileOutputStream(temporaryFile));
    }

    public void write(byte b[]) throws IOException {
        outputStream.write(b);
    }

    public void write(byte b[], int off, int len) throws IOException {
        outputStream.write(b, off, len);
    }

    /**
     * DataOutputStream writes the int as four bytes, high byte first.
     */
    public void writeInt(int v) throws IOException {
        outputStream.writeInt(v);
    }

    /**
     * Copies the whole file from its start into the given stream in 1024-byte chunks, and closes
     * neither stream.
     */
    public void read(OutputStream outputStream) throws IOException {
        initInputStream();
        int len;
        byte[] buffer = new byte[1024];
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
    }

    /**
     * Close errors are ignored, and both fields are set to null so that a second call does
     * nothing.
     */
    public void close() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
            outputStream = null;
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            inputStream = null;
        }
    }

    /**
     * Deletes the file without closing its streams, so call close first.
     */
    public void release() {
        if (temporaryFile != null) {
            temporaryFile.delete();
        }
    }

    /**
     * Synchronized so that two callers cannot open input streams at the same time.
     */
    private synchronized void initInputStream() throws FileNotFoundException {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            inputStream = null;
        }
        inputStream = new DataInputStream(new FileInputStream(getTemporaryFile()));
    }

    /**
     * Each call closes the stream an earlier call returned, so only the latest returned stream is
     * usable.
     */
    public DataInputStream getInputStream() throws FileNotFoundException {
        initInputStream();
        return inputStream;
    }

    public File getTemporaryFile() {
        return temporaryFile;
    }
}
