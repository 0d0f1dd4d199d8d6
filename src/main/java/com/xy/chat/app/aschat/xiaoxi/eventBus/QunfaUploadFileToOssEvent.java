/*
 * Carries a new group-send message whose file must be uploaded; the handler sets id after saving
 * the row and rewrites content for voice messages.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

/**
 * 用户消息是图片,音频,视频,文件类型,需要重新上传到oss,再发送
 */
public class QunfaUploadFileToOssEvent extends Event {
    public long userIdTo = 0L;
    public long groupId = 0L;
    public int type = 0;
    public boolean isUpload = false;
    public long id = 0L;

    public String nickname = null;
    public String content = null;
    public boolean hasOrigin = false;
    public String receiptId = null;
    public String filePath = null;
    public int second = 0;
}
