/*
 * Carries one outgoing message into the upload task, which reads these fields to create its local
 * row, then sets id and may rewrite content.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class UploadFileToOssEvent extends Event {

    public long id;

    public String nickname;

    public long userIdTo;

    public long groupId;

    public String content;

    public int type;

    public boolean hasOrigin = false;

    public String filePath;

    public String receiptId;

    public int second;

    // 标记是否需要上传文件
    public boolean isUpload;

}
