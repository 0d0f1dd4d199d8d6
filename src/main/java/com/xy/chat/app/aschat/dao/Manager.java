/*
 * Singleton holding the four DAOs for the logged-in user. initDaos reopens that user's database
 * through DatabaseHelperManager, which must already be initialized. Only then does it build new
 * DAOs, so the getters return null until it has run, and each login replaces the DAOs.
 */
package com.xy.chat.app.aschat.dao;

import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.xiaoxi.adapter.MessageSummaryDao;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;

public class Manager {

    private static Manager instance;

    private MessageDao messageDao;
    private LianxirenDao lianxirenDao;
    private MessageSummaryDao messageSummaryDao;
    private ChatGroupDao chatGroupDao;

    private Manager() {
    }

    public static synchronized Manager getInstance() {
        if (instance == null) {
            instance = new Manager();
        }
        return instance;
    }

    /**
     * An id of zero or below throws after the old database is closed but before any DAO is
     * replaced, leaving the previous DAOs in their fields.
     */
    public void initDaos(long userId) {
        DatabaseHelperManager.getInstance().closeDatabaseUser();
        DatabaseHelperManager.getInstance().openDatabaseUser(userId);

        this.messageDao = new MessageDao();
        this.lianxirenDao = new LianxirenDao();
        this.messageSummaryDao = new MessageSummaryDao();
        this.chatGroupDao = new ChatGroupDao();
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public LianxirenDao getLianxirenDao() {
        return lianxirenDao;
    }

    public MessageSummaryDao getMessageSummaryDao() {
        return messageSummaryDao;
    }

    public ChatGroupDao getChatGroupDao() {
        return chatGroupDao;
    }

    /**
     * Only closes the user database; the DAO fields keep their old objects.
     */
    public void destroy() {
        DatabaseHelperManager.getInstance().destroy();
    }
}
