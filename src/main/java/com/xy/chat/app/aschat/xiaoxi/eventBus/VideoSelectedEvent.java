/*
 * Carries the video a user picked to whatever subscribes to it.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.xiaoxi.bean.Video;

public class VideoSelectedEvent extends Event {
    public Video video;
}
