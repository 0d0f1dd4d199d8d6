/*
 * Singleton helper that writes a byte array to a file and replaces its contents. A null file is
 * rejected before anything is opened, exceptions go back to the caller, and the stream is closed
 * on both success and failure.
 */
package com.xy.chat.app.aschat.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class StorageManager {
    private static final String TAG = StorageManager.class.getSimpleName();

    private StorageManager() {

    }

    public static StorageManager getInstance() {
        return Instance;
    }

    /**
     * Although it is declared after getInstance, this is set when the class loads, so getInstance
     * never returns null.
     */
    private static StorageManager Instance = new StorageManager();

    /**
     * 将data 写入到file
     *
     * @param file
     * @param data
     * @throws IOException
     * @throws Exception
     */
    public void write(File file, byte[] data) throws IOException, Exception {
        if (file == null) throw new IllegalArgumentException("file==null");
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            IOUtils.write(data, outputStream);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }
}
