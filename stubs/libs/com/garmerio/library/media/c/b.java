// Stand-in for the media library's item class c.b (library not served by a registry): one picture
// or video found by MediaUtils. The fields follow the order of the factory's arguments, so f is the
// modification date that MediaUtils.sortByDateDesc compares.
package com.garmerio.library.media.c;

public class b {

    /** Path of the file. */
    public String a;
    /** Path of the video's thumbnail, "" when there is none or for a picture. */
    public String b;
    /** Duration of a video in milliseconds. */
    public int c;
    /** Size in kilobytes. */
    public long d;
    /** Display name. */
    public String e;
    /** Modification date. */
    public long f;

    /** A picture. */
    public static b a(String path, int sizeKb, String name, long dateModified) {
        return a(path, "", 0, sizeKb, name, dateModified);
    }

    /** A video. */
    public static b a(String path, String thumbPath, int duration, long sizeKb, String name, long dateModified) {
        b item = new b();
        item.a = path;
        item.b = thumbPath;
        item.c = duration;
        item.d = sizeKb;
        item.e = name;
        item.f = dateModified;
        return item;
    }
}
