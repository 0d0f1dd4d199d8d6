package com.xy.chat.app.aschat.xiaoxi.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row per conversation: a friend (userId, with groupId 0) or a group. messageId is the local row id of the
 * conversation's latest message, not the server's id.
 */
@DatabaseTable(tableName = "t_message_summary")
public class MessageSummary {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(index = true)
    private long userId;

    @DatabaseField(index = true)
    private long groupId;

    @DatabaseField
    private long messageId;

    public MessageSummary() {
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }
}
