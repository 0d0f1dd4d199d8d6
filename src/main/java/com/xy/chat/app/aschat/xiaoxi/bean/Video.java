/*
 * Holds one video's media-store fields, all set once by the constructor. Only the path, size,
 * duration and dimensions can be read back through getters.
 */
package com.xy.chat.app.aschat.xiaoxi.bean;

/**
 * 媒体库中的一个视频
 */
public class Video {
    /**
     * Filled by VideoProvider from the media-store _ID column, read as an int.
     */
    private int id;
    private String title;
    private String album;
    private String artist;
    private String displayName;
    private String mimeType;
    private String path;
    private long size;
    private long duration;
    /**
     * width and height are pixel sizes as the media store reports them.
     */
    private int width;
    private int height;

    /**
     * @param size     bytes
     * @param duration milliseconds
     */
    public Video(int id, String title, String album, String artist, String displayName, String mimeType,
                 String path, long size, long duration, int width, int height) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.path = path;
        this.size = size;
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
