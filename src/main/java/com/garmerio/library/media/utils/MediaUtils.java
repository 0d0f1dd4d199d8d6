/*
 * Scans MediaStore for external images or videos on a new background thread. It groups the rows
 * into lists keyed by each file's parent directory path and passes the map to the callback on the
 * Activity's UI thread. Rows are queried newest-modified first, so each list keeps that order, and
 * sortByDateDesc orders a list by field f, largest first. If the query returns a null cursor, the
 * callback is not invoked.
 */
package com.garmerio.library.media.utils;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;

import com.garmerio.library.media.c.b;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MediaUtils{

    /**
     * Starts one thread per call. The content resolver is queried off the UI thread, and
     * runOnUiThread brings the result back.
     */
    public static void loadImages(final Activity activity, final MediaLoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, ArrayList<b>> buckets = new HashMap<>();
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projects = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_MODIFIED};
                String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc";
                Cursor cursor = activity.getContentResolver().query(uri, projects, null, null, sortOrder);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String strPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        // Bytes become whole kilobytes by integer division; for example, 1536
                        // bytes gives 1.
                        int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)) / 1024; //kb
                        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                        long dateModify = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                        // For example, /sdcard/DCIM/Camera/a.jpg goes under the key
                        // /sdcard/DCIM/Camera, so images in one folder share a list.
                        String bucketPath = new File(strPath).getParentFile().getAbsolutePath();

                        // The first image seen in a directory creates its list, and later ones
                        // append to it in cursor order.
                        if (buckets.containsKey(bucketPath)) {
                            ArrayList<b> itemList = buckets.get(bucketPath);
                            itemList.add(b.a(strPath, size, name, dateModify));
                        } else {
                            ArrayList<b> itemList = new ArrayList<>();
                            itemList.add(b.a(strPath, size, name, dateModify));
                            buckets.put(bucketPath, itemList);
                        }
                    }
                    cursor.close();
                    // This is posted only after the cursor is closed and the map is complete. The
                    // null check on the callback runs on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onLoaded(buckets);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same flow as loadImages, plus the duration and, when loadThumb is true, one extra thumbnail
     * query per video.
     */
    public static void loadVideos(final Activity activity, final boolean loadThumb, final MediaLoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, ArrayList<b>> buckets = new HashMap<>();
                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String[] projects = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED};
                // Images.Media.DATE_MODIFIED names the same MediaColumns column that the video
                // table has, so videos are ordered by their own dates.
                String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc";
                Cursor cursor = activity.getContentResolver().query(uri, projects, null, null, sortOrder);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                        String strPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)) / 1024;//kb
                        long dateModify = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                        // A negative reported size falls back to the file's length on disk, also
                        // in kilobytes. A missing file gives 0.
                        if (size < 0) {
                            Log.e("dml", "this video size < 0 " + strPath);
                            size = new File(strPath).length() / 1024;//kb
                        }
                        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));

                        // An empty string, not null, stands for no thumbnail.
                        String thumbPath = "";
                        if (loadThumb) {
                            String[] thumbColumns = {Thumbnails._ID, Thumbnails.DATA};
                            String whereClause = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
                            String[] whereArgs = {"" + id};
                            // Looks up thumbnails by the video's _ID. When there are several rows
                            // the last one wins, and a path whose file is missing is cleared to
                            // empty.
                            Cursor thumbCursor = activity.getContentResolver().query(Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, whereClause, whereArgs, null);
                            while (thumbCursor.moveToNext()) {
                                thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(Thumbnails.DATA));
                                if (!new File(thumbPath).exists()) {
                                    thumbPath = "";
                                }
                            }
                            thumbCursor.close();
                        }
                        String bucketPath = new File(strPath).getParentFile().getAbsolutePath();
                        if (buckets.containsKey(bucketPath)) {
                            ArrayList<b> itemList = buckets.get(bucketPath);
                            itemList.add(b.a(strPath, thumbPath, duration, size, name, dateModify));
                        } else {
                            ArrayList<b> itemList = new ArrayList<>();
                            itemList.add(b.a(strPath, thumbPath, duration, size, name, dateModify));
                            buckets.put(bucketPath, itemList);
                        }
                    }
                    cursor.close();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onLoaded(buckets);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sorts in place with larger f values first. Equal values compare as 0, and because
     * Collections.sort is stable they keep their existing relative order.
     */
    public static void sortByDateDesc(ArrayList<b> list) {
        Collections.sort(list, new Comparator<b>() {
            public int compare(b b1, b b2) {
                if (b2.f > b1.f) {
                    return 1;
                } else if (b2.f < b1.f) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    public interface MediaLoadCallback {
        /**
         * Receives the map from directory path to item list, and is called on the UI thread.
         */
        void onLoaded(HashMap<String, ArrayList<b>> buckets);
    }
}
