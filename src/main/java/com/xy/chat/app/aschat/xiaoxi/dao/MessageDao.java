/*
 * Reads and writes chat Message rows in the signed-in user's database through ORMLite. One-to-one
 * chats are rows with groupId 0, matched by userIdFrom or userIdTo, and group chats are matched by
 * groupId. Deletion methods first load the affected rows so cleanFiles can remove their local
 * files, then update or delete the matching MessageSummary entries through MessageSummaryDao, and
 * finally delete the rows. Read state lives in the status column, which is counted as unread at 0
 * and set to 1 by the update methods, and rows with a non-null exceptionStr are treated as failed
 * sends.
 */
package com.xy.chat.app.aschat.xiaoxi.dao;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.DatabaseHelper;
import com.xy.chat.app.aschat.dao.DatabaseHelperManager;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.adapter.MessageSummaryDao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MessageDao {
    private final static String TAG = MessageDao.class.getSimpleName();

    /**
     * Saves each message with createOrUpdate, so a row whose id already exists is overwritten
     * rather than duplicated. A null or empty list does nothing.
     */
    public void add(List<Message> list) throws SQLException {
        if (list == null || list.size() == 0) {
            return;
        }

        for (Message vo : list) {
            getDao().createOrUpdate(vo);
        }
    }

    /**
     * Looks up by the row's id column; an id of zero or below returns null without running a
     * query.
     */
    public Message getById(long id) throws SQLException {
        if (id <= 0) {
            return null;
        }

        QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("id", id);

        return queryBuilder.queryForFirst();
    }

    /**
     * Works like getById but matches the separate messageId column.
     */
    public Message getByMessageId(long messageId) throws SQLException {
        if (messageId <= 0) {
            return null;
        }

        QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("messageId", messageId);

        return queryBuilder.queryForFirst();
    }

    /**
     * Asks the user's database helper for the Message Dao on every call. A SQLException is logged
     * and null is returned.
     */
    private Dao<Message, Integer> getDao() {
        DatabaseHelper databaseHelper = DatabaseHelperManager.getInstance().getDatabaseUser();
        Dao<Message, Integer> dao = null;
        try {
            dao = databaseHelper.getDao(Message.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return dao;
    }

    /**
     * 加载最新消息消息
     *
     * @param friendId      好友id
     * @param groupId       群组id
     * @param lastId        最后一行的id
     * @param numPerPage    每页页面
     * @return
     */
    public List<Long> listRecordsOnlyWithIdsReturn(long friendId, long groupId, long lastId, int numPerPage) throws Exception {

        // Page sizes out of range, including 0 and negatives, become 500, so a page never holds
        // more than 500 rows.
        if (numPerPage <= 0 || numPerPage > 500) {
            numPerPage = 500;
        }

        QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
        Where<Message, Integer> where = null;
        // The group branch wins whenever groupId is positive. ORMLite combines the chained clauses
        // left to right, giving (userIdTo = friend OR userIdFrom = friend) AND groupId = 0, so
        // group messages involving the friend are excluded.
        if (groupId > 0L) {
            where = queryBuilder.where().eq("groupId", groupId);
        } else {
            where = queryBuilder.where().eq("userIdTo", friendId).or().eq("userIdFrom", friendId)
                    .and().eq("groupId", 0);
        }

        // Paging cursor: pass the smallest id of the previous page to fetch older rows, or 0 for
        // the newest page. Example: if numPerPage is 20 and ids 100 down to 81 come back, the next
        // call uses lastId 81.
        if (lastId > 0L) {
            where.and().lt("id", lastId);
        }

        queryBuilder.orderBy("id", false);
        queryBuilder.limit(Long.valueOf(numPerPage));

        List<Message> listAfterQuery = queryBuilder.query();
        // When no rows match, the method returns null, not an empty list.
        if (listAfterQuery == null || listAfterQuery.size() == 0) {
            return null;
        }

        // The ids keep the query's newest-first order, and an id already collected is skipped.
        List<Long> listId = new ArrayList<>();
        for (Message message : listAfterQuery) {
            long id = message.getId();
            if (!listId.contains(id)) {
                listId.add(id);
            }
        }

        return listId;
    }


    /**
     * A blank receipt ID returns null without running a query.
     */
    public Message getByReceiptId(String receiptId) throws SQLException {
        if (StringUtils.isBlank(receiptId)) {
            return null;
        }

        QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("receiptId", receiptId);

        return queryBuilder.queryForFirst();
    }


    /**
     * Only one-to-one messages with this user are touched. If there are none, the summary is left
     * in place as well.
     */
    public void deleteByUserId(long userId) throws Exception {
        if (userId <= 0L) {
            return;
        }

        QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("userIdFrom", userId).or().eq("userIdTo", userId).
                and().eq("groupId", 0);
        List<Message> list = queryBuilder.query();

        if (list != null && list.size() > 0) {
            // Files are removed while the loaded rows still describe them, before the summary and
            // the rows are deleted.
            for (Message message : list) {
                cleanFiles(message);
            }

            MessageSummaryDao messageSummaryDao = Manager.getInstance().getMessageSummaryDao();
            messageSummaryDao.delete(userId);

            DeleteBuilder<Message, Integer> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.where().eq("userIdFrom", userId).or().eq("userIdTo", userId).
                    and().eq("groupId", 0);
            deleteBuilder.delete();
        }
    }

    /**
     * Follows the same sequence as deleteByUserId, limited to one group.
     */
    public void deleteByGroupId(long groupId) throws SQLException {
        if (groupId <= 0L) {
            return;
        }

        QueryBuilder<Message, Integer> qb = getDao().queryBuilder();
        qb.where().eq("groupId", groupId);
        List<Message> list = qb.query();

        if (list != null && list.size() > 0) {
            for (Message message : list) {
                cleanFiles(message);
            }

            MessageSummaryDao messageSummaryDao = Manager.getInstance().getMessageSummaryDao();
            messageSummaryDao.deleteByGroupId(groupId);

            DeleteBuilder<Message, Integer> db = getDao().deleteBuilder();
            db.where().eq("groupId", groupId);
            db.delete();
        }
    }

    /**
     * Summaries are always deleted. File cleanup and the row delete run only when at least one
     * message exists.
     */
    public void clearRecords() throws SQLException {
        MessageSummaryDao messageSummaryDao = Manager.getInstance().getMessageSummaryDao();
        messageSummaryDao.deleteAll();
        List<Message> list = getDao().queryBuilder().query();
        if (list != null && list.size() > 0) {
            for (Message message : list) {
                cleanFiles(message);
            }

            DeleteBuilder<Message, Integer> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.delete();
        }
    }


    /**
     * 清理文件
     *
     * @param message
     */
    private void cleanFiles(Message message) {

        // Only message types 2, 3, 5, 6, 21 and 31 have files to remove; every other type returns
        // at once.
        int mesType = message.getType();
        if (mesType != 6 &&
                mesType != 5 &&
                mesType != 3 && mesType != 2
                && mesType != 21 && mesType != 31) {
            return;
        }

        try {

            // Messages sent by the current user get different handling below, so each message's
            // sender is compared with this ID.
            long currentUserId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());

            //上传的语音、视频、图片跳过
            if ((3 == mesType
                    || 6 == mesType)
                    && message.getUserIdFrom() == currentUserId) {
                return;
            }

            String filePath = message.getFilePath();
            // For types 21 and 31 sent by the current user, only the thumbnail derived from
            // filePath is deleted, and the file itself stays.
            if ((21 == mesType ||
                    31 == mesType ) &&
                    message.getUserIdFrom() == currentUserId) {

                //删除本地文件
                if (!StringUtils.isBlank(filePath)) {

                    String fileNameSmall = FileUtils.getThumbnailPath(filePath);
                    File videoFileSmall = new File(fileNameSmall);
                    if (videoFileSmall.exists()) {
                        videoFileSmall.delete();
                    }
                }
                return;
            }

            //删除本地文件
            if (!StringUtils.isBlank(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }

            // The content is parsed as a JSON object. Content that is missing or not an object
            // makes a later step throw, and the catch then skips the remaining deletions.
            JSONObject jsonObj = JSONObject.parseObject(message.getContent());
            String imagePath = null;
            String storagePath = jsonObj.getString("storagePath");
            if (!StringUtils.isBlank(storagePath)) {

                // Only the last path segment of the "-small" name is kept and looked up in the
                // picture storage directory. For example, a result of dir/photo-small.jpg becomes
                // photo-small.jpg in that directory.
                String smallPath = FileUtils.assembleFileName(storagePath, "-small");
                smallPath = smallPath.substring(smallPath.lastIndexOf("/") + 1, smallPath.length());

                File file = new File(FileUtils.getPictureStoragePath(), smallPath);
                if (file.exists()) {
                    file.delete();
                }
            }

            imagePath = jsonObj.getString("imagePath");
            if (!StringUtils.isBlank(imagePath)) {

                String smallPath = FileUtils.assembleFileName(imagePath, "-small");
                smallPath = smallPath.substring(smallPath.lastIndexOf("/") + 1, smallPath.length());

                File file = new File(FileUtils.getPictureStoragePath(), smallPath);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            // Failures in any step are printed and swallowed, so callers go on to delete the rows
            // even when files can't be removed.
            e.printStackTrace();
        }
    }


    /**
     * The group branch wins when both IDs are set. For a group it counts unread messages not sent
     * by the current user; for a private chat it counts unread messages from the friend outside
     * groups.
     */
    public int countUnread(long friendId, long groupId) throws SQLException {
        int num = 0;
        if (friendId <= 0L && groupId <= 0L) {
            return num;
        }

        if (groupId > 0) {
            QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
            queryBuilder.where().eq("groupId", groupId).and().
                    ne("userIdFrom", MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity())).and().eq("status", 0);
            // countOf returns a long, which is narrowed to int here.
            num = (int) queryBuilder.countOf();
        } else {
            QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
            queryBuilder.where().eq("userIdFrom", friendId).and().eq("status", 0).and().eq("groupId", 0);
            num = (int) queryBuilder.countOf();
        }

        return num;
    }

    /**
     * Counts unread rows across all chats, private and group, except those whose sender is
     * excludeFriendId.
     */
    public int countTotalUnread(long excludeFriendId) throws Exception {

        QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("status", 0).and().ne("userIdFrom", excludeFriendId);
        int num = (int) queryBuilder.countOf();
        return num;
    }

    /**
     * Unlike countUnread, the friend branch wins here when both IDs are positive. Matching rows
     * with status 0 are set to 1.
     */
    public void changeStateToRead(long friendId, long groupId) throws SQLException {
        if (friendId <= 0L && groupId <= 0L) {
            return;
        }

        UpdateBuilder<Message, Integer> updateBuilder = getDao().updateBuilder();
        if (friendId > 0L) {
            updateBuilder.where().eq("userIdFrom", friendId).and().eq("status", 0).and().eq("groupId", 0);
        } else {
            updateBuilder.where().eq("groupId", groupId).and().eq("status", 0);
        }

        updateBuilder.updateColumnValue("status", 1);
        updateBuilder.update();
    }

    /**
     * 查询前面一条聊天消息
     *
     * @param friendId 好友id
     * @param groupId  群组id
     * @param objectId 对象id
     * @return
     */
    public Message queryFront(long friendId, long groupId, long objectId) throws SQLException {

        // A friend or a group ID is required; when both are set, the friend branch is used.
        if (friendId <= 0L && groupId <= 0L) {
            throw new IllegalArgumentException("指定用户或群组");
        }

        if (friendId > 0L) {
            QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
            // Returns the message with the largest id below objectId in the same chat, or null
            // when no earlier message exists.
            queryBuilder.where().eq("userIdFrom", friendId).or().eq("userIdTo", friendId).
                    and().eq("groupId", 0).and().lt("id", objectId);
            queryBuilder.orderBy("id", false);
            return queryBuilder.queryForFirst();
        } else {
            QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
            queryBuilder.where().eq("groupId", groupId).and().lt("id", objectId);
            queryBuilder.orderBy("id", false);
            return queryBuilder.queryForFirst();
        }
    }

    public void deleteById(long id, long currentUserId) throws SQLException {

        if (id <= 0L || currentUserId <= 0L) {
            return;
        }

        // The message is read before deletion to learn its chat and type.
        Message message = getById(id);
        long groupId = message.getGroupId();
        // For a private message the friend is the other party: a message from 12 to current user 7
        // gives 12, and one from 7 to 12 also gives 12. Group messages leave friendId at 0, so
        // queryFront below takes the group branch.
        long friendId = 0L;
        if (groupId <= 0L) {
            friendId = message.getUserIdFrom();
            if (message.getUserIdFrom() == currentUserId) {
                friendId = message.getUserIdTo();
            }
        }

        MessageSummaryDao messageSummaryDao = Manager.getInstance().getMessageSummaryDao();
        MessageSummary messageSummary = messageSummaryDao.querySummary(friendId, id, groupId);

        if (messageSummary != null) { //更新之前的摘要消息

            // When querySummary finds a summary for this message, the summary is moved back to the
            // previous message in the chat, or removed if no earlier message exists.
            Message frontMessage = queryFront(friendId, groupId, id);
            if (frontMessage == null) {
                if (groupId > 0L) {
                    messageSummaryDao.deleteByGroupId(groupId);
                } else {
                    messageSummaryDao.delete(friendId);
                }
            } else {
                messageSummary.setMessageId(frontMessage.getId());
                messageSummaryDao.update(messageSummary);
            }
        }

        int mesType = message.getType();
        if (mesType == 6 ||
                mesType == 5 ||
                mesType == 3 ||
                mesType == 2 || mesType == 21
                || mesType == 31) { //删除文件
            cleanFiles(message);
        }

        // The row is deleted last, after the summary and the files have been handled.
        DeleteBuilder<Message, Integer> deleteBuilder = getDao().deleteBuilder();
        deleteBuilder.where().eq("id", id);
        deleteBuilder.delete();

    }


    /**
     * 查找好友,最新一条收到未阅读的聊天消息
     *
     * @param friendId 好友id
     * @return
     */
    public Message getNewestReceivedWithUnread(long friendId) throws SQLException {
        // Matches only on sender and status, so it returns the newest unread message from the
        // friend in any chat, groups included, or null if there is none.
        if (friendId <= 0L) {
            throw new IllegalArgumentException("好友id错误值：" + friendId);
        }
        QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("userIdFrom", friendId).and().eq("status", 0);
        queryBuilder.orderBy("id", false);
        return queryBuilder.queryForFirst();
    }

    /**
     * Sets status 1 on messages addressed to friendId that were created at or before date, have a
     * messageId and no exceptionStr, and have type 1, 3, 21, 22 or 23.
     */
    public void updateTextAndPictureAsRead(long friendId, Date date) throws SQLException {
        UpdateBuilder<Message, Integer> updateBuilder = getDao().updateBuilder();
        updateBuilder.where().eq("userIdTo", friendId).and().
                le("createTime", date).and().isNull("exceptionStr").and().isNotNull("messageId")
                .and().in("type", 1, 3, 22
                , 21,
                23);

        updateBuilder.updateColumnValue("status", 1);
        updateBuilder.update();
    }


    /**
     * Sets status 1 on the type 2 message with this messageId when it has no exceptionStr.
     */
    public void updateVoiceAsRead(long messageId) throws SQLException {
        UpdateBuilder<Message, Integer> updateBuilder = getDao().updateBuilder();
        updateBuilder.where().eq("messageId", messageId).and().isNull("exceptionStr").and()
                .isNotNull("messageId").and().eq("type", 2);

        updateBuilder.updateColumnValue("status", 1);
        updateBuilder.update();
    }

    /**
     * 根据关键词查询聊天记录
     *
     * @param content
     * @return
     */
    public List<Message> queryChatRecord(String content) throws Exception {
        // A blank keyword returns an empty list without running a query.
        if (StringUtils.isBlank(content)) {
            return new ArrayList<>();
        }

        QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
        // The keyword is bound through SelectArg rather than joined into the SQL text, but any %
        // or _ it contains still acts as a LIKE wildcard. Only types 1 and 4 are searched, with
        // the newest messageId first.
        queryBuilder.where().like("content", new SelectArg("%" + content + "%")).and().in("type", 1,
                4);
        queryBuilder.orderBy("messageId", false);
        return queryBuilder.query();
    }

    public List<Message> querySendFailMessages(long friendId,
                                               long groupId) throws Exception {
        QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
        long currentUserId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
        // Returns the current user's failed sends in the group, or those sent to the friend when
        // groupId is not positive.
        if (groupId > 0L) {
            queryBuilder.where().eq("userIdFrom", currentUserId).and().eq("groupId", groupId).and().isNotNull("exceptionStr");
        } else {
            queryBuilder.where().eq("userIdFrom", currentUserId).and().
                    eq("userIdTo", friendId).and().isNotNull("exceptionStr");
        }
        return queryBuilder.query();
    }


    public List<Message> queryAllSendFailMessages() throws Exception {
        QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
        long currentUserId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
        queryBuilder.where().eq("userIdFrom", currentUserId).and().isNotNull("exceptionStr");
        // Returned oldest first by id.
        queryBuilder.orderBy("id", true);
        return queryBuilder.query();
    }

    public List<Message> queryFriendOrGroupChatPhotoAndVideo(long friendId, long groupId) throws Exception {
        if (friendId <= 0L && groupId <= 0L) {
            // Throws the checked IllegalAccessException when neither ID is positive.
            throw new IllegalAccessException("friendId、groupId <= 0");
        }

        QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
        // Groups return types 3 and 6, while private chats return only type 3 outside groups.
        if (groupId > 0L) {
            queryBuilder.where().eq("groupId", groupId).and().in("type", 3, 6);
        } else {
            queryBuilder.where().eq("userIdFrom", friendId).or().eq("userIdTo", friendId).
                    and().eq("type", 3).and().eq("groupId", 0);
        }
        return queryBuilder.query();
    }

    public Message nextMessageByFriendOrGroupAndId(long friendId, long groupId, long id) throws Exception {

        if (friendId <= 0L && groupId <= 0L) {
            throw new IllegalArgumentException("friendId and groupId <= 0");
        }

        if (id <= 0L) {
            throw new IllegalArgumentException("id <= 0");
        }

        // Finds a message after id whose voiceIsPlay is false and that was sent by someone else:
        // type 5 in a group, or type 2 from the friend in a private chat.
        QueryBuilder<Message, Integer> queryBuilder = getDao().queryBuilder();
        if (groupId > 0L) {
            queryBuilder.where().eq("groupId", groupId).and().ne("userIdFrom",
                    MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity()))
                    .and().eq("type", 5).and().gt("id", id).and().eq("voiceIsPlay", false);
        } else {
            queryBuilder.where().eq("userIdFrom", friendId)
                    .and().eq("type", 2).and().gt("id", id).and().eq("voiceIsPlay", false);
        }
        return queryBuilder.queryForFirst();
    }

}
