/*
 * Carries a chat message and the file path for a video download.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;

public class VideoDownloadEvent extends Event {
    public Message message;
    public String filePath;
}
