/*
 * Builds the avatar directory path under the app's external files directory and creates it when
 * init(context) is called, then serves that path through a singleton. getInstance throws
 * IllegalStateException until init has succeeded once.
 */
package com.xy.chat.app.aschat.manager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 存储路径管理器
 *
 */
public class StoragePathManager {
    private static final String TAG = StoragePathManager.class.getSimpleName();

    private static StoragePathManager Instance;

    private String avatarDirectory = null;

    private StoragePathManager(Context context) throws IOException {
        if (context == null) throw new IllegalArgumentException("context==null");
        // getExternalFilesDir(null) returns null when external storage is unavailable, and this
        // line then throws NullPointerException.
        this.avatarDirectory = context.getExternalFilesDir(null).getAbsolutePath() + "/avatars";
        File avtars = new File(this.avatarDirectory);
        // An existing directory is reused; mkdirs also creates missing parents, and if it fails
        // the IOException leaves Instance unchanged.
        if (!avtars.exists()) {
            if (!avtars.mkdirs()) {
                throw new IOException("不能创建用户头像存储目录：" + this.avatarDirectory);
            }
        }
        Log.i(TAG, "App用户头像存储目录路径：" + this.avatarDirectory);
    }

    public static void init(Context context) throws IOException {
        // Calling init again replaces the instance and checks the directory again.
        StoragePathManager.Instance = new StoragePathManager(context);
    }

    public static StoragePathManager getInstance() {
        if (StoragePathManager.Instance == null) {
            throw new IllegalStateException("先初始化" + StoragePathManager.class.getSimpleName());
        }
        return StoragePathManager.Instance;
    }

    public String getAvatarDirectory() {
        return this.avatarDirectory;
    }
}
