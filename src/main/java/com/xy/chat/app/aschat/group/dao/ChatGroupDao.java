/*
 * Stores and reads chat groups and their member links through ORMLite, using the group table and
 * the chatGroupMemberRelations join table in the current user's database. Callers pass external
 * group ids and contact ids, while the join table stores the database row ids of the group and the
 * contact, so most methods first look up the group row (often via findByGroupId) and the contact
 * rows (via the contact DAO) to translate between the two. Group names left empty are filled in
 * memory from member names whenever a group is read. Deleting a group also removes its messages,
 * its summaries and any contact that belongs only to that group.
 */
package com.xy.chat.app.aschat.group.dao;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.xy.chat.app.aschat.dao.DatabaseHelper;
import com.xy.chat.app.aschat.dao.DatabaseHelperManager;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ChatGroupDao {

    private static final String TAG = ChatGroupDao.class.getSimpleName();

    /**
     * Returns null for non-positive ids or when no row matches. An empty nickname is replaced on
     * the returned object only, so the default name is never written back to the table.
     */
    public ChatGroup findByGroupId(long groupId) throws SQLException {
        if(groupId <= 0) return null;
        ChatGroup group = getDao().queryBuilder().where().eq("groupId", groupId).queryForFirst();
        String nickname = group == null? "":group.getNickname();
        if(TextUtils.isEmpty(nickname)) {
            getDefaultGroupNameIfEmpty(group);
        }
        return group;
    }

    /**
     * The version acts as a change marker: an incoming group with the same version as the stored
     * one is ignored entirely.
     */
    public void addGroup(ChatGroup group) throws SQLException {
        if(group == null) return;
        ChatGroup findGroup = findByGroupId(group.getGroupId());
        if(findGroup != null) {
            if(group.getVersion() == findGroup.getVersion()) return;
            // Copying the row id and creation time makes createOrUpdate overwrite the existing row
            // instead of inserting a second one, and keeps the original creation time.
            group.setId(findGroup.getId());
            group.setCreateTime(findGroup.getCreateTime());
        }
        getDao().createOrUpdate(group);
    }

    /**
     * Only ids that come back as keys of the contact map get a link, and pairs already linked are
     * skipped, so repeating the call adds no duplicates; joinGroupMark is left at its default.
     */
    public void addMembers(long groupId, List<Long> memberIds) throws SQLException {
        if(groupId <= 0 || memberIds == null || memberIds.size() <= 0) return;
        ChatGroup group = findByGroupId(groupId);
        if(group == null) return;
        Map<Long, Lianxiren> lianxirenMap = Manager.getInstance().getLianxirenDao().queryByUserIds(memberIds);
        if(lianxirenMap == null || lianxirenMap.size() <= 0) return;
        Dao<ChatGroupMemberRelations, Integer> dao = DatabaseHelperManager.getInstance().getDatabaseUser().getDao(ChatGroupMemberRelations.class);
        Iterator<Long> it = lianxirenMap.keySet().iterator();
        while (it.hasNext()) {
            Long userId = it.next();
            ChatGroupMemberRelations relations = queryByGroupAndMemberId(group.getGroupId(), userId);
            if(relations != null) continue;
            relations = new ChatGroupMemberRelations();
            relations.setGroup(group);
            relations.setMember(lianxirenMap.get(userId));
            dao.createOrUpdate(relations);
        }
    }

    /**
     * Each map in the list is read as one entry of user id to join mark; if a map holds several
     * entries the last one iterated wins, and an empty map leaves the user id at 0.
     */
    public void addMembers2(long groupId, List<Map<Long, Long>> list) throws SQLException {
        if(groupId <= 0 || list == null || list.size() <= 0) return;
        ChatGroup group = findByGroupId(groupId);
        if(group == null) return;
        LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
        Dao<ChatGroupMemberRelations, Integer> dao = DatabaseHelperManager.getInstance().getDatabaseUser().getDao(ChatGroupMemberRelations.class);
        for(Map<Long, Long> map:list) {
            long userId = 0L;
            long joinGroupMark = 0L;
            for(Long _userId:map.keySet()) {
                userId = _userId;
                joinGroupMark = map.get(_userId);
            }
            ChatGroupMemberRelations relations = queryByGroupAndMemberId(group.getGroupId(), userId);
            if(relations != null) continue;
            relations = new ChatGroupMemberRelations();
            // Contacts are loaded one at a time here, and users with no contact row are skipped
            // rather than failing the batch.
            Map<Long, Lianxiren> lianxirenMap = lianxirenDao.queryByUserIds(Arrays.asList(userId));
            if(lianxirenMap == null || lianxirenMap.get(userId) == null) continue;
            relations.setGroup(group);
            relations.setMember(lianxirenMap.get(userId));
            relations.setJoinGroupMark(joinGroupMark);
            dao.createOrUpdate(relations);
        }
    }

    /**
     * Converts the external group id and contact id to their row ids, because the relation columns
     * hold foreign row ids, not the external ids.
     */
    public ChatGroupMemberRelations queryByGroupAndMemberId(long groupId, long memberId) throws SQLException {
        ChatGroup group = findByGroupId(groupId);
        if(group == null) return null;
        Lianxiren member = Manager.getInstance().getLianxirenDao().getByLianxirenId(memberId);
        if(member == null) return null;
        return DatabaseHelperManager.getInstance().getDatabaseUser().getDao(ChatGroupMemberRelations.class).queryBuilder().where()
                .eq("groupId", group.getId()).and().eq("memberId", member.getId()).queryForFirst();
    }

    /**
     * Groups come back newest group id first; each empty name costs an extra member query to build
     * the default.
     */
    public List<ChatGroup> queryAll() throws SQLException {
        List<ChatGroup> groupList = getDao().queryBuilder().orderBy("groupId", false).query();
        for(ChatGroup group:groupList) {
            String nickname = group.getNickname();
            if(TextUtils.isEmpty(nickname)) {
                getDefaultGroupNameIfEmpty(group);
            }
        }
        return groupList;
    }

    /**
     * Builds the name by joining member names in join-mark order with "、", e.g. members A, B and C
     * give "A、B、C"; with no members it falls back to a fixed placeholder name.
     */
    private void getDefaultGroupNameIfEmpty(ChatGroup group) throws SQLException {
        if(group == null) return;
        if(TextUtils.isEmpty(group.getNickname())) {
            String nickname = "";
            List<Lianxiren> members = queryMembersByGroupId(group.getGroupId());
            if(members != null && members.size() > 0) {
                for(int i=0; i<members.size(); i++) {
                    nickname += members.get(i).getLianxirenName();
                    if(i + 1 < members.size()) nickname += "、";
                }
            }
            if(TextUtils.isEmpty(nickname)) nickname = "未命名群组";
            group.setNickname(nickname);
        }
    }

    public List<Long> queryGroupIds() throws SQLException {
        // Only the groupId column is selected, so the returned group objects are otherwise
        // unpopulated; the contains check removes duplicates while keeping descending order.
        List<ChatGroup> list = getDao().queryBuilder().selectColumns("groupId").orderBy("groupId", false).query();
        List<Long> groupIds = new ArrayList<Long>();
        if(list != null && list.size() > 0) {
            for(ChatGroup group:list) {
                long groupId = group.getGroupId();
                if(!groupIds.contains(groupId))
                    groupIds.add(groupId);
            }
        }
        return groupIds;
    }

    /**
     * Same as queryGroupIds but limited to one group type and with full rows loaded.
     */
    public List<Long> queryGroupIdsByType(int groupType) throws SQLException {
        QueryBuilder<ChatGroup, Integer> builder = getDao().queryBuilder();
        builder.where().eq("type", groupType);
        builder.orderBy("groupId", false);
        List<ChatGroup> list = builder.query();
        List<Long> groupIds = new ArrayList<Long>();
        if(list != null && list.size() > 0) {
            for(ChatGroup group:list) {
                long groupId = group.getGroupId();
                if(!groupIds.contains(groupId))
                    groupIds.add(groupId);
            }
        }
        return groupIds;
    }

    /**
     * Returns null for a bad id, an unknown group or a group with no links; otherwise a list,
     * possibly empty, of contacts in ascending joinGroupMark order.
     */
    public List<Lianxiren> queryMembersByGroupId(long groupId) throws SQLException {
        if(groupId <= 0) return null;
        ChatGroup group = getDao().queryBuilder().where().eq("groupId", groupId).queryForFirst();
        if(group == null) return null;
        int id = group.getId();
        Dao<ChatGroupMemberRelations, Integer> relationDao = DatabaseHelperManager.getInstance().getDatabaseUser().getDao(ChatGroupMemberRelations.class);
        QueryBuilder<ChatGroupMemberRelations, Integer> builder = relationDao.queryBuilder();
        builder.where().eq("groupId", id);
        builder.orderBy("joinGroupMark", true);
        List<ChatGroupMemberRelations> memberRelationsList = builder.query();
        if(memberRelationsList == null || memberRelationsList.size() <= 0) return null;
        // Distinct contact row ids are collected so the contacts can be loaded in one batch query.
        List<Integer> memberIds = new ArrayList<Integer>();
        for(ChatGroupMemberRelations relations:memberRelationsList) {
            Lianxiren lianxiren = relations.getMember();
            Integer _id = lianxiren.getId();
            if(!memberIds.contains(_id))
                memberIds.add(_id);
        }
        Map<Integer, Lianxiren> lianxirenMap = Manager.getInstance().getLianxirenDao().queryByIds(memberIds);
        List<Lianxiren> lianxirenList = new ArrayList<Lianxiren>();
        if(lianxirenMap != null) {
            // The relations are walked again, not the map, so the result keeps the join-mark
            // order; contacts absent from the batch result are dropped.
            for (ChatGroupMemberRelations relations:memberRelationsList) {
                Lianxiren lianxiren = relations.getMember();
                Integer _id = lianxiren.getId();
                if(lianxirenMap.containsKey(_id)) {
                    lianxirenList.add(lianxirenMap.get(_id));
                }
            }
        }
        return lianxirenList;
    }

    /**
     * Unlike queryMembersByGroupId, this returns external contact ids, deduplicated, in whatever
     * order the relation query yields.
     */
    public List<Long> queryMemberIdsByGroupId(long groupId) throws SQLException {
        if(groupId <= 0) return null;
        ChatGroup group = getDao().queryBuilder().where().eq("groupId", groupId).queryForFirst();
        if(group == null) return null;
        int id = group.getId();
        List<ChatGroupMemberRelations> memberRelationsList = DatabaseHelperManager.getInstance().getDatabaseUser().getDao(ChatGroupMemberRelations.class).queryBuilder().where().eq("groupId", id).query();
        if(memberRelationsList == null || memberRelationsList.size() <= 0) return null;
        List<Integer> memberIds = new ArrayList<Integer>();
        for(ChatGroupMemberRelations relations:memberRelationsList) {
            Lianxiren lianxiren = relations.getMember();
            Integer _id = lianxiren.getId();
            if(!memberIds.contains(_id))
                memberIds.add(_id);
        }
        Map<Integer, Lianxiren> lianxirenMap = Manager.getInstance().getLianxirenDao().queryByIds(memberIds);
        List<Long> lianxirenIds = new ArrayList<Long>();
        if(lianxirenMap != null) {
            for (ChatGroupMemberRelations relations:memberRelationsList) {
                Lianxiren lianxiren = relations.getMember();
                Integer _id = lianxiren.getId();
                if(lianxirenMap.containsKey(_id)) {
                    Long lianxirenId = lianxirenMap.get(_id).getLianxirenId();
                    if(!lianxirenIds.contains(lianxirenId))
                        lianxirenIds.add(lianxirenId);
                }
            }
        }
        return lianxirenIds;
    }

    /**
     * Message summaries and messages are removed by external group id before the group is looked
     * up, so they are cleared even when no group row exists.
     */
    public void deleteGroupById(long groupId) throws SQLException {
        if(groupId <= 0) return;
        MessageDao messageDao = Manager.getInstance().getMessageDao();
        Manager.getInstance().getMessageSummaryDao().deleteByGroupId(groupId);
        messageDao.deleteByGroupId(groupId);
        ChatGroup group = findByGroupId(groupId);
        if(group == null) return;
        int id = group.getId();
        Dao<ChatGroupMemberRelations, Integer> relationDao = DatabaseHelperManager.getInstance().getDatabaseUser().getDao(ChatGroupMemberRelations.class);
        QueryBuilder<ChatGroupMemberRelations, Integer> builder = relationDao.queryBuilder();
        List<ChatGroupMemberRelations> memberRelationList = builder.selectColumns("memberId").where().eq("groupId", id)
                .query();
        LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
        // This runs before the group's own links are deleted, so a count of one means this group
        // is the only one linking the contact.
        for(ChatGroupMemberRelations memberRelation:memberRelationList) {
            int memberId = memberRelation.getMember().getId();
            builder = builder.selectColumns("groupId");
            builder.where().eq("memberId", memberId);
            //若仅在该群中，根据条件删除memberId
            if(builder.query().size() == 1)
                lianxirenDao.delete(memberId);
        }
        // The group row goes first and its links after; both filter on the row id captured above.
        DeleteBuilder<ChatGroup,Integer> deleteBuilder=getDao().deleteBuilder();
        deleteBuilder.where().eq("id", id);
        deleteBuilder.delete();
        DeleteBuilder<ChatGroupMemberRelations, Integer> delMemberReBuilder=relationDao.deleteBuilder();
        delMemberReBuilder.where().eq("groupId",id);
        delMemberReBuilder.delete();
    }

    /**
     * Updates by external group id without reading the row, so an unknown id changes nothing;
     * storing the version lets a later addGroup with that version be skipped.
     */
    public void updateGroupName(long groupId, String newName, int version) throws SQLException {
        if(groupId <= 0) return;
        UpdateBuilder<ChatGroup,Integer> updateBuilder = getDao().updateBuilder();
        updateBuilder.updateColumnValue("nickname", newName);
        updateBuilder.updateColumnValue("version", version);
        updateBuilder.where().eq("groupId", groupId);
        updateBuilder.update();
    }

    /**
     * Returns null, not an empty map, when the input is empty or nothing matches; if several rows
     * share a group id, the last one read wins.
     */
    public Map<Long, ChatGroup> queryByGroupIds(List<Long> groupIds) throws SQLException {
        if(groupIds == null || groupIds.size() <= 0) return null;
        List<ChatGroup> groupList = getDao().queryBuilder().where().in("groupId", groupIds).query();
        if(null == groupList || groupList.size() <= 0) return null;
        Map<Long,ChatGroup> map = new HashMap<Long,ChatGroup>();
        for(ChatGroup group : groupList) {
            if(group == null) continue;
            long groupId = group.getGroupId();
            map.put(groupId, group);
        }
        return map;
    }

    /**
     * Example: input [1, 2, 3] with only group 2 stored gives [1, 3]; when none are stored the
     * input list itself is returned rather than a copy, and duplicate input ids are kept.
     */
    public List<Long> checkGroupIdsNotExists(List<Long> groupIds) throws SQLException {
        if(groupIds == null || groupIds.size() <= 0) return null;
        Map<Long, ChatGroup> map = queryByGroupIds(groupIds);
        if(map == null || map.size() <= 0) return groupIds;
        List<Long> tmpList = new ArrayList<Long>();
        for(Long groupId:groupIds) {
            if(!map.containsKey(groupId)) {
                tmpList.add(groupId);
            }
        }
        return tmpList;
    }

    /**
     * External member ids are mapped to contact row ids, then only links between this group's row
     * and those contacts are removed; the contacts themselves stay.
     */
    public void deleteChatGroupMemberRelations(long roomId, List<Long> memberIds) throws SQLException {
        if(roomId <= 0) return;
        if(memberIds == null || memberIds.size() <= 0) return;
        ChatGroup group = findByGroupId(roomId);
        if(group == null) return;
        LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
        Map<Long, Lianxiren> lianxirenMap = lianxirenDao.queryByUserIds(memberIds);
        List<Integer> lianxirenIds = new ArrayList<Integer>();
        if(memberIds != null && memberIds.size() > 0) {
            Iterator<Long> it = lianxirenMap.keySet().iterator();
            while (it.hasNext()) {
                Long memberId = it.next();
                Lianxiren lianxiren = lianxirenMap.get(memberId);
                if(lianxiren != null) lianxirenIds.add(lianxiren.getId());
            }
        }
        Dao<ChatGroupMemberRelations, Integer> relationDao = DatabaseHelperManager.getInstance().getDatabaseUser().getDao(ChatGroupMemberRelations.class);
        DeleteBuilder<ChatGroupMemberRelations, Integer> deleteBuilder = relationDao.deleteBuilder();
        deleteBuilder.where().eq("groupId", group.getId()).and().in("memberId", lianxirenIds);
        deleteBuilder.delete();
    }

    /**
     * On SQLException this logs and returns null instead of throwing.
     */
    private Dao<ChatGroup, Integer> getDao() {
        DatabaseHelper databaseHelper = DatabaseHelperManager.getInstance().getDatabaseUser();
        Dao<ChatGroup, Integer> dao = null;
        try {
            dao = databaseHelper.getDao(ChatGroup.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return dao;
    }

    /**
     * Matches any stored nickname containing the text; groups whose name is only the in-memory
     * default are not found, because that name is never stored.
     */
    public List<ChatGroup> queryGroupByNickname(String nickname) throws Exception {
        List<ChatGroup> groupList = new ArrayList<>();
        if(StringUtils.isBlank(nickname))
            return groupList;
        Dao<ChatGroup, Integer>  chatGroupDao = getDao();
        QueryBuilder<ChatGroup, Integer> groupBuilder = chatGroupDao.queryBuilder();
        groupBuilder.where().like("nickname", "%" + nickname + "%");
        List<ChatGroup> list = groupBuilder.query();
        if(list != null && list.size() > 0)
            groupList = list;
        return groupList;
    }

    /**
     * The argument is a contact row id, not an external id; each link found costs one further
     * query to load its group.
     */
    public List<ChatGroup> queryGroupByGroupMembers(int memberId) throws Exception {
        DatabaseHelper databaseHelper = DatabaseHelperManager.getInstance().getDatabaseUser();
        Dao<ChatGroupMemberRelations, Integer>  memberRelationsDao = databaseHelper.getDao(ChatGroupMemberRelations.class);
        QueryBuilder<ChatGroupMemberRelations, Integer> groupMemberRelationsBuilder = memberRelationsDao.queryBuilder();
        List<ChatGroupMemberRelations> chatGroupMemberRelationsList = groupMemberRelationsBuilder.distinct().where().eq("memberId", memberId).query();
        List<ChatGroup> chatGroupList = new ArrayList<>();
        if(chatGroupMemberRelationsList != null && chatGroupMemberRelationsList.size() > 0 ){
            for(ChatGroupMemberRelations chatGroup : chatGroupMemberRelationsList){
                int chatGroupDbId = chatGroup.getGroup().getId();
                ChatGroup group = getDao().queryBuilder().where().eq("id",chatGroupDbId).queryForFirst();
                chatGroupList.add(group);
            }
        }
        return chatGroupList;
    }

    /**
     * Selects only the id column, since the question is only whether any link row references this
     * contact row id.
     */
    public boolean memberIsInGroup(int memberId) throws Exception {
        DatabaseHelper databaseHelper = DatabaseHelperManager.getInstance().getDatabaseUser();
        Dao<ChatGroupMemberRelations, Integer>  memberRelationsDao = databaseHelper.getDao(ChatGroupMemberRelations.class);
        QueryBuilder<ChatGroupMemberRelations, Integer> groupMemberRelationsBuilder = memberRelationsDao.queryBuilder();
        List<ChatGroupMemberRelations> chatGroupMemberRelationsList = groupMemberRelationsBuilder.selectColumns("id").where().eq("memberId", memberId).query();
        if(chatGroupMemberRelationsList != null && chatGroupMemberRelationsList.size() > 0 ){
            return true;
        }
        return false;
    }

    /**
     * Issues one update per group, touching only extendVersion and notNotify and matching by
     * external group id; groups without a row are silently skipped.
     */
    public void updateGroupExtend(List<ChatGroup> mChatGroups) throws Exception {
        if(mChatGroups == null || mChatGroups.size() <= 0) return;
        for(ChatGroup group : mChatGroups){
            long groupId = group.getGroupId();
            int extendVersion = group.getExtendVersion();
            boolean notNotify = group.getNotNotify();
            UpdateBuilder<ChatGroup,Integer> updateBuilder = getDao().updateBuilder();
            updateBuilder.updateColumnValue("extendVersion", extendVersion);
            updateBuilder.updateColumnValue("notNotify", notNotify);
            updateBuilder.where().eq("groupId", groupId);
            updateBuilder.update();
        }
    }
}
