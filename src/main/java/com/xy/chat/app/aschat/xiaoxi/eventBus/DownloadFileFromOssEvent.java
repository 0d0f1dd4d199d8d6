/*
 * Download request read by DownloadFileFromOssEventBus; content holds JSON storage paths, and type
 * selects the URL variant and folder.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class DownloadFileFromOssEvent extends Event {
    public long id;
    public int type;
    public String filePath;
    public String fileName;
    public String content;
    /**
     * 是否需要下载的是原图，当前消息类型为图片类型可使用。
     */
    public boolean isOrigin;
}
