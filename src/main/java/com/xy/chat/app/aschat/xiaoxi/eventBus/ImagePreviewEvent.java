/*
 * Event subclass carrying one Android View reference for its receivers.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import android.view.View;

import com.xy.chat.app.aschat.event.Event;

public class ImagePreviewEvent extends Event {
    public View view;
}
