/*
 * Carries one progress string, set by the sender and read by subscribers; toString includes it.
 */
package com.xy.chat.app.aschat.lianxiren.fragment;

import com.xy.chat.app.aschat.event.Event;

/**
 * 数据导入进度（显示在导入等待框中的文字）
 */
public class ImportDataTaskProgressEvent extends Event {
    private String progress;

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    @Override
    public String toString() {
        return "ImportDataTaskProgressEvent{progress=" + progress + "}";
    }
}
