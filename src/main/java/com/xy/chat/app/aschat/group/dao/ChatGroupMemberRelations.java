/*
 * Maps each row of the chatGroupMemberRelations join table, linking one group row to one contact
 * row through foreign columns. The join mark sets the member order that group queries use.
 */
package com.xy.chat.app.aschat.group.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;

@DatabaseTable(tableName = "chatGroupMemberRelations")
public class ChatGroupMemberRelations {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * uniqueCombo on both foreign columns lets the table hold at most one link for a given group
     * and contact pair.
     */
    @DatabaseField(foreign = true, columnName = "groupId", uniqueCombo = true)
    private ChatGroup group;

    @DatabaseField(foreign = true, columnName = "memberId", uniqueCombo = true)
    private Lianxiren member;

    @DatabaseField(columnName = "joinGroupMark")
    private long joinGroupMark;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ChatGroup getGroup() {
        return group;
    }

    public void setGroup(ChatGroup group) {
        this.group = group;
    }

    public Lianxiren getMember() {
        return member;
    }

    public void setMember(Lianxiren member) {
        this.member = member;
    }

    public long getJoinGroupMark() {
        return joinGroupMark;
    }

    public void setJoinGroupMark(long joinGroupMark) {
        this.joinGroupMark = joinGroupMark;
    }

    /**
     * Instances with the same row id are equal, so two unsaved ones, both with id 0, compare
     * equal; otherwise equality compares external group id and contact id, and any missing
     * reference makes them unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof ChatGroupMemberRelations))
            return false;
        ChatGroupMemberRelations relations = (ChatGroupMemberRelations) obj;
        if(this.id == relations.getId()) return true;
        if(this.group == null || this.member == null || relations.group == null || relations.member == null) return false;
        return this.group.getGroupId() == relations.group.getGroupId() && this.member.getLianxirenId() == relations.member.getLianxirenId();
    }
}
