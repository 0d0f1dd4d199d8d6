package com.xy.chat.app.aschat.xiaoxi.adapter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.xy.chat.app.aschat.dao.DatabaseHelperManager;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageSummary;

import java.sql.SQLException;
import java.util.List;

/**
 * The conversation list's rows. Holds no state: the Dao is fetched from the current user's
 * database on each call, so one instance serves every login.
 */
public class MessageSummaryDao {

    private Dao<MessageSummary, Integer> getDao() throws SQLException {
        return DatabaseHelperManager.getInstance().getDatabaseUser().getDao(MessageSummary.class);
    }

    /**
     * A positive groupId selects the group's conversation, else the one with the friend.
     */
    private Where<MessageSummary, Integer> conversation(Where<MessageSummary, Integer> where, long friendId, long groupId) throws SQLException {
        if (groupId > 0L) {
            return where.eq("groupId", groupId);
        }
        return where.eq("userId", friendId).and().eq("groupId", 0);
    }

    private MessageSummary query(long friendId, long groupId) throws SQLException {
        QueryBuilder<MessageSummary, Integer> builder = getDao().queryBuilder();
        conversation(builder.where(), friendId, groupId);
        return builder.queryForFirst();
    }

    /**
     * Points the conversation at its latest message, creating the row on the first message.
     */
    public void save(long friendId, long groupId, long messageId) throws SQLException {
        MessageSummary summary = query(friendId, groupId);
        if (summary == null) {
            summary = new MessageSummary();
            summary.setUserId(groupId > 0L ? 0L : friendId);
            summary.setGroupId(groupId > 0L ? groupId : 0L);
        }
        summary.setMessageId(messageId);
        getDao().createOrUpdate(summary);
    }

    /**
     * Newest conversation first.
     */
    public List<MessageSummary> queryAll() throws SQLException {
        return getDao().queryBuilder().orderBy("messageId", false).query();
    }

    /**
     * The conversation's summary only while it points at the message with this row id, else null.
     */
    public MessageSummary querySummary(long friendId, long messageId, long groupId) throws SQLException {
        MessageSummary summary = query(friendId, groupId);
        return summary != null && summary.getMessageId() == messageId ? summary : null;
    }

    public MessageSummary getByUserId(long userId) throws SQLException {
        return query(userId, 0L);
    }

    public void update(MessageSummary summary) throws SQLException {
        getDao().update(summary);
    }

    public void delete(long userId) throws SQLException {
        DeleteBuilder<MessageSummary, Integer> builder = getDao().deleteBuilder();
        conversation(builder.where(), userId, 0L);
        builder.delete();
    }

    public void deleteByGroupId(long groupId) throws SQLException {
        if (groupId <= 0L) {
            return;
        }
        DeleteBuilder<MessageSummary, Integer> builder = getDao().deleteBuilder();
        conversation(builder.where(), 0L, groupId);
        builder.delete();
    }

    public void deleteAll() throws SQLException {
        getDao().deleteBuilder().delete();
    }
}
