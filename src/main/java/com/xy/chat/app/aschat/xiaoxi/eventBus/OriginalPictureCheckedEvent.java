/*
 * Event subclass carrying one boolean flag, isOriginal, false by default.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

/**
 * 用于判断勾选原图复选框时所做的操作
 */
public class OriginalPictureCheckedEvent extends Event {
    public boolean isOriginal;
}
