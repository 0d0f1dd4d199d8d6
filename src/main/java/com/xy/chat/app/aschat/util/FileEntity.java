/*
 * A plain holder that pairs a file with its name; the getters and setters only read and write the
 * two fields, which start out null.
 */
package com.xy.chat.app.aschat.util;

import java.io.File;

/**
 * 上传的文件：表单中"file"部分的文件及其文件名
 */
public class FileEntity {
    private File file;
    private String fileName;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
