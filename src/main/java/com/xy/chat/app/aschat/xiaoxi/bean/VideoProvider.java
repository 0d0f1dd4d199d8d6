/*
 * Reads every video in the external media store through the content resolver, newest first by
 * DATE_ADDED, and turns each row into a Video. Only the Context it was built with is kept between
 * calls.
 */
package com.xy.chat.app.aschat.xiaoxi.bean;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 媒体库中的视频，最新的在前
 */
public class VideoProvider implements AbstractProvider {
    private Context context;

    public VideoProvider(Context context) {
        this.context = context;
    }

    @Override
    public List<Video> getList() {
        List<Video> list = new ArrayList<>();
        // A null projection asks for all columns; the ones needed are then looked up by name.
        Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Video.Media.DATE_ADDED + " DESC");
        // The resolver may return null, and an empty list is returned in that case.
        if (c == null) {
            return list;
        }
        try {
            while (c.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent,
                // which ends the whole read; the finally block still closes the cursor.
                list.add(new Video(
                        c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID)),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM)),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST)),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)),
                        c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)),
                        c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)),
                        c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)),
                        c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT))));
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a row fails.
            c.close();
        }
        return list;
    }
}
