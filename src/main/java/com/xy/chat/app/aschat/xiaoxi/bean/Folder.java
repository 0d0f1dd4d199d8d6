/*
 * Holds a folder name and the image list passed in, with getters only; PictureFolderAdapter reads
 * both to build its rows.
 */
package com.xy.chat.app.aschat.xiaoxi.bean;

import java.util.List;

/**
 * 相册：名称及其中的图片
 */
public class Folder {
    private String name;
    private List<Image> images;

    public Folder(String name, List<Image> images) {
        this.name = name;
        this.images = images;
    }

    public String getName() {
        return name;
    }

    public List<Image> getImages() {
        return images;
    }
}
