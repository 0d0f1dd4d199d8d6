package com.xy.chat.app.aschat.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.List;

/**
 * The process's in-memory caches: decoded bitmaps (avatars, group avatars) and objects such as
 * messages under "message_" + row id.
 */
public class Manager {

    /**
     * The key ExceptionHandleFragment caches a user's avatar under.
     */
    private static final String AVATAR_BITMAP_KEY_PREFIX = "avatarBitmap#";

    private static Manager instance;

    private final LruCache<String, Bitmap> bitmapCache;

    private final LruCache<String, Object> objectCache = new LruCache<>(500);

    private Manager() {
        // An eighth of the heap, counted in kilobytes.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        bitmapCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static synchronized Manager getInstance() {
        if (instance == null) {
            instance = new Manager();
        }
        return instance;
    }

    public LruCache<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    public LruCache<String, Object> getObjectCache() {
        return objectCache;
    }

    /**
     * Drops the cached avatars of these users, so the next draw loads the new file.
     */
    public void cleanAvatarBitmapCache(List<Long> userIds) {
        if (userIds == null) {
            return;
        }
        for (Long userId : userIds) {
            bitmapCache.remove(AVATAR_BITMAP_KEY_PREFIX + userId);
        }
    }

    public void clearAllCache() {
        bitmapCache.evictAll();
        objectCache.evictAll();
    }
}
