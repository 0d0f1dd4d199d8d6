/*
 * Maps one chat message row for ORMLite. ORMLite builds and fills it through the no-argument
 * constructor and the fields, and clone gives a shallow copy that shares the Date and strings with
 * the original.
 */
package com.xy.chat.app.aschat.xiaoxi.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One chat message. id is the local row id; messageId is the server's id and stays null until the
 * server has accepted the message. Column names equal the field names, which MessageDao queries by.
 */
@DatabaseTable(tableName = "t_message")
public class Message implements Cloneable {

    /**
     * Assigned by the database on insert; ChatRecordAdapter uses it as the list item id, and
     * MessageSummary stores it as a conversation's latest message.
     */
    @DatabaseField(generatedId = true)
    private long id;

    /**
     * Indexed so that a lookup by server id does not scan the table.
     */
    @DatabaseField(index = true)
    private Long messageId;

    @DatabaseField
    private long userIdFrom;

    @DatabaseField
    private long userIdTo;

    /**
     * A value above 0 marks a group message; ChatRecordAdapter treats any other value as
     * one-to-one.
     */
    @DatabaseField
    private long groupId;

    @DatabaseField
    private String content;

    /**
     * Passed with content to MessageTypeConstant.notifyTypeConversion to build the preview text in
     * the conversation list.
     */
    @DatabaseField
    private int type;

    /**
     * 0 unread, 1 read.
     */
    @DatabaseField
    private int status;

    /**
     * ChatRecordAdapter shows it as HH:mm when it falls today and as MM-dd otherwise.
     */
    @DatabaseField
    private Date createTime;

    @DatabaseField
    private String filePath;

    /**
     * Null while sending has not failed.
     */
    @DatabaseField
    private String exceptionStr;

    /**
     * Indexed for lookups by receipt id.
     */
    @DatabaseField(index = true)
    private String receiptId;

    @DatabaseField
    private boolean hasOrigin;

    @DatabaseField
    private boolean originDownloaded;

    @DatabaseField
    private int isSendOut;

    @DatabaseField
    private boolean voiceIsPlay;

    @DatabaseField
    private String nickname;

    /**
     * Only kept in memory: set on a message that arrived through a system push.
     */
    private boolean pushedByApns;

    /**
     * ORMLite needs this no-argument constructor to build the rows it reads.
     */
    public Message() {
    }

    @Override
    public Message clone() {
        // Object.clone copies each field as is, so a change to a primitive such as status on the
        // copy leaves the original alone, while references such as createTime stay shared.
        try {
            return (Message) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable, so it is raised as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public long getUserIdFrom() {
        return userIdFrom;
    }

    public void setUserIdFrom(long userIdFrom) {
        this.userIdFrom = userIdFrom;
    }

    public long getUserIdTo() {
        return userIdTo;
    }

    public void setUserIdTo(long userIdTo) {
        this.userIdTo = userIdTo;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getExceptionStr() {
        return exceptionStr;
    }

    public void setExceptionStr(String exceptionStr) {
        this.exceptionStr = exceptionStr;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public boolean isHasOrigin() {
        return hasOrigin;
    }

    public void setHasOrigin(boolean hasOrigin) {
        this.hasOrigin = hasOrigin;
    }

    public boolean isOriginDownloaded() {
        return originDownloaded;
    }

    public void setOriginDownloaded(boolean originDownloaded) {
        this.originDownloaded = originDownloaded;
    }

    public int getIsSendOut() {
        return isSendOut;
    }

    public void setIsSendOut(int isSendOut) {
        this.isSendOut = isSendOut;
    }

    public boolean getVoiceIsPlay() {
        return voiceIsPlay;
    }

    public void setVoiceIsPlay(boolean voiceIsPlay) {
        this.voiceIsPlay = voiceIsPlay;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isPushedByApns() {
        return pushedByApns;
    }

    public void setPushedByApns(boolean pushedByApns) {
        this.pushedByApns = pushedByApns;
    }
}
