/*
 * Buffers bytes in a new file in the app's external cache directory and replays them later. The
 * constructor deletes any file of the same name, creates it again and opens one output stream,
 * which write and writeInt append to. read and getInputStream each open a new input stream at the
 * start of the file and replace the previous one. close shuts both streams but keeps the file, and
 * release deletes the file but closes no stream.
 */
package com.rallarix.common.io;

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

/**
 * 临时文件读写
 */
public class TemporaryFileWriterAndReader {
    private static final String TAG = TemporaryFileWriterAndReader.class.getSimpleName();
    private File temporaryFile;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;

    public TemporaryFileWriterAndReader(Context context, String temporaryFileName) throws IOException {
        // getExternalCacheDir can return null when external storage is not available, and
        // File(null, name) then resolves the name as a plain relative path.
        File temporaryDir = context.getExternalCacheDir();
        temporaryFile = new File(temporaryDir, temporaryFileName);
        // Deleting and recreating the file makes it start empty, so reads see only bytes written
        // through this instance.
        if (temporaryFile.exists()) {
            temporaryFile.delete();
        }
        temporaryFile.createNewFile();
        Log.i(TAG, "临时文件：" + temporaryFile.getCanonicalPath());
        outputStream = new DataOutputStream(new FileOutputStream(temporaryFile));
    }

    /**
     * 写入数据
     *
     * @param data
     */
    public void write(byte[] data) throws IOException {
        outputStream.write(data);
    }

    /**
     * 写入数据
     *
     * @param data
     * @param offset
     * @param length
     */
    public void write(byte[] data, int offset, int length) throws IOException {
        outputStream.write(data, offset, length);
    }

    /**
     * 写入整型数据
     *
     * @param v
     */
    public void writeInt(int v) throws IOException {
        // DataOutputStream writes the int as four big-endian bytes, so a reader has to use
        // DataInputStream.readInt or decode the bytes big-endian.
        outputStream.writeInt(v);
    }

    /**
     * 读取数据
     *
     * @param outputStream
     */
    public void read(OutputStream outputStream) throws IOException {
        // Writes go straight to an unbuffered FileOutputStream, so every byte written before this
        // call is already in the file. Each call rereads from the first byte, so two calls copy
        // the full contents twice. The 1024-byte chunks are copied into the target stream, which
        // is neither flushed nor closed here.
        initInputStream();
        int length;
        byte[] data = new byte[1024];
        while ((length = inputStream.read(data)) != -1) {
            outputStream.write(data, 0, length);
        }
    }

    /**
     * 关闭
     */
    public void close() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
            // Setting the fields to null makes a second close do nothing.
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
     * 释放临时文件
     */
    public void release() {
        if (temporaryFile != null) {
            temporaryFile.delete();
        }
    }

    /**
     * @throws FileNotFoundException 初始化输入流
     */
    private synchronized void initInputStream() throws FileNotFoundException {
        // Any earlier input stream is closed first, so a stream returned by getInputStream stops
        // working after a later read or getInputStream call.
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
     * 获取一个新的临时文件流,不能关闭此输入流
     *
     * @return
     */
    public DataInputStream getInputStream() throws FileNotFoundException {
        // This object keeps ownership of the returned stream: the next read, getInputStream or
        // close call closes it.
        initInputStream();
        return inputStream;
    }


    public File getTemporaryFile() {
        return temporaryFile;
    }
}
