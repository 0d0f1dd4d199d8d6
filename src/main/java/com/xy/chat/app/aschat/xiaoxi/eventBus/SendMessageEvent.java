/*
 * Mutable payload for a new outgoing message. SendMessageEventBus copies its recipient, group,
 * receipt, type, content and hasOrigin fields into the request. It uses id to mark the local row
 * when sending fails.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;

public class SendMessageEvent extends Event {

    /**
     * 对方ID
     */
    public long userIdTo;

    /**
     * 群组ID
     */
    public long groupId;

    /**
     * 回执ID
     */
    public String receiptId;

    /**
     * 消息类型
     */
    public int type;

    /**
     * 文件（图片）本地路径
     */
    public String filePath;

    /**
     * 消息内容
     */
    public String content;

    /**
     * 本地数据库的ID
     */
    public long id;

    /**
     * 是否保存源文件
     */
    public boolean hasOrigin = false;

    /**
     * 昵称
     */
    public String nickname;
}
