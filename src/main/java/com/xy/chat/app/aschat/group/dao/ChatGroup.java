/*
 * An ORMLite entity mapped to table t_chat_group, with a getter and setter per column.
 */
package com.xy.chat.app.aschat.group.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A group chat (type 0) or a broadcast list (type 1). id is the local row id, which
 * ChatGroupMemberRelations refers to; groupId is the server's id.
 */
@DatabaseTable(tableName = "t_chat_group")
public class ChatGroup {

    /**
     * Filled in by the database on insert; 0 for an object not yet stored.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Indexed, so lookups by the server's id need no table scan.
     */
    @DatabaseField(index = true)
    private long groupId;

    /**
     * Empty for an unnamed group; ChatGroupDao then shows the members' names.
     */
    @DatabaseField
    private String nickname;

    /**
     * The owner's user id.
     */
    @DatabaseField
    private long userId;

    @DatabaseField
    private int version;

    /**
     * Stored with ORMLite's default mapping for java.util.Date.
     */
    @DatabaseField
    private Date createTime;

    /**
     * GroupFragment lists the groups of type 0 and QunfaFragment those of type 1.
     */
    @DatabaseField
    private int type;

    @DatabaseField
    private boolean notNotify;

    @DatabaseField
    private int extendVersion;

    /**
     * ORMLite builds each row's object through this no-argument constructor before it sets the
     * fields.
     */
    public ChatGroup() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Named get rather than is; ORMLite reads and writes the field directly, not through this.
     */
    public boolean getNotNotify() {
        return notNotify;
    }

    public void setNotNotify(boolean notNotify) {
        this.notNotify = notNotify;
    }

    public int getExtendVersion() {
        return extendVersion;
    }

    public void setExtendVersion(int extendVersion) {
        this.extendVersion = extendVersion;
    }
}
