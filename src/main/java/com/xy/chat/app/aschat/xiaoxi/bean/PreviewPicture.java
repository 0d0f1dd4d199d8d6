/*
 * Mutable state for one picture in a preview: its path, whether it is selected, and the View that
 * shows it, each set through its own setter.
 */
package com.xy.chat.app.aschat.xiaoxi.bean;

import android.view.View;

/**
 * 预览中的一张图片：路径、是否选中及显示它的视图
 */
public class PreviewPicture {
    private String path;
    private boolean selected;
    /**
     * Keeps a reference to the View, so the view stays reachable for as long as this object does.
     */
    private View view;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
