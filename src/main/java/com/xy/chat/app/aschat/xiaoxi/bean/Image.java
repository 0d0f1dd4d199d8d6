/*
 * Holds one picture's path, added time, name, MIME type and content Uri as passed to the
 * constructor; afterward only the path can be read or replaced.
 */
package com.xy.chat.app.aschat.xiaoxi.bean;

import android.net.Uri;

/**
 * 媒体库中的一张图片
 */
public class Image {
    private String path;
    private long time;
    private String name;
    private String mimeType;
    private Uri uri;

    /**
     * @param time when the picture was added, in milliseconds
     */
    public Image(String path, long time, String name, String mimeType, Uri uri) {
        this.path = path;
        this.time = time;
        this.name = name;
        this.mimeType = mimeType;
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
