/*
 * Event subclass bundling one send's type, content, file path, receipt id, group and recipient
 * ids, nickname and id, with hasOrigin false by default.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class QunfaSendMessageEvent extends Event {

    public boolean hasOrigin = false;

    public int type;
    public String content;
    public String filePath;
    public String receiptId;
    public long groupId;
    public long userIdTo;
    public String nickname;
    public long id;
}
