package com.xy.chat.app.aschat.wo.activity;

import com.xy.chat.app.aschat.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 相机拍照的输出文件：放在图片存储目录下，按文件名存取。
 */
public class FileManager {

    /** The named file in the picture folder, created empty when it does not exist. */
    public static File createFileIfNeed(String fileName) throws IOException {
        File file = new File(FileUtils.getPictureStoragePath(), fileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /** The path of the named file in the picture folder. */
    public static String readpic(String fileName) {
        return new File(FileUtils.getPictureStoragePath(), fileName).getAbsolutePath();
    }
}
