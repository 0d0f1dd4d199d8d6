package com.xy.chat.app.aschat.lianxiren.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A contact: a friend, or a group member who is not a friend (friend = false). id is the local
 * row id, which ChatGroupMemberRelations refers to; lianxirenId is the server's user id.
 */
@DatabaseTable(tableName = "t_lianxiren")
public class Lianxiren {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(index = true)
    private long lianxirenId;

    /**
     * The remark when one is set, else the nickname.
     */
    @DatabaseField
    private String lianxirenName;

    @DatabaseField
    private String uniqueIdentifier;

    @DatabaseField
    private String phone;

    @DatabaseField
    private String remarkPhone;

    @DatabaseField
    private int remarkVersion;

    /**
     * A local file path, or the file host's key while the file is not downloaded.
     */
    @DatabaseField
    private String avatarThumbnailPath;

    @DatabaseField
    private int version;

    @DatabaseField
    private boolean friend;

    @DatabaseField
    private Date createTime;

    @DatabaseField
    private boolean notNotify;

    @DatabaseField(columnName = "isBlackList")
    private boolean blackList;

    @DatabaseField
    private int extendVersion;

    /**
     * Not stored: the avatar as the server sends it (Base64, or a file host key).
     */
    private String avatarThumbnail;

    /**
     * Not stored: filled for the sorted contact list.
     */
    private String sortLetters;

    private boolean letter;

    public Lianxiren() {
    }

    public int getId() {
        return id;
    }

    public long getLianxirenId() {
        return lianxirenId;
    }

    public void setLianxirenId(long lianxirenId) {
        this.lianxirenId = lianxirenId;
    }

    public String getLianxirenName() {
        return lianxirenName;
    }

    public void setLianxirenName(String lianxirenName) {
        this.lianxirenName = lianxirenName;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRemarkPhone() {
        return remarkPhone;
    }

    public void setRemarkPhone(String remarkPhone) {
        this.remarkPhone = remarkPhone;
    }

    public int getRemarkVersion() {
        return remarkVersion;
    }

    public String getAvatarThumbnailPath() {
        return avatarThumbnailPath;
    }

    public void setAvatarThumbnailPath(String avatarThumbnailPath) {
        this.avatarThumbnailPath = avatarThumbnailPath;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public boolean isNotNotify() {
        return notNotify;
    }

    public void setNotNotify(boolean notNotify) {
        this.notNotify = notNotify;
    }

    public boolean isBlackList() {
        return blackList;
    }

    public void setBlackList(boolean blackList) {
        this.blackList = blackList;
    }

    public int getExtendVersion() {
        return extendVersion;
    }

    public void setExtendVersion(int extendVersion) {
        this.extendVersion = extendVersion;
    }

    public String getAvatarThumbnail() {
        return avatarThumbnail;
    }

    public void setAvatarThumbnail(String avatarThumbnail) {
        this.avatarThumbnail = avatarThumbnail;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public boolean getLetter() {
        return letter;
    }

    public void setLetter(boolean letter) {
        this.letter = letter;
    }
}
