/*
 * Robolectric tests of MessageDao, run against the store that UserDatabase.login opens for user
 * ME, with the DAO taken from the Manager singleton after login. Each test inserts rows through
 * the message helper, then checks paging by local id, unread counts, read-state updates and how
 * deletion rewinds the conversation summary held by MessageSummaryDao. A zero user or group id
 * means "no user" or "no group" in these calls.
 */
package com.xy.chat.app.aschat.xiaoxi.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.dao.UserDatabase;
import com.xy.chat.app.aschat.xiaoxi.adapter.MessageSummaryDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDaoTest {
    private static final long ME = 42, FRIEND = 7, GROUP = 100;

    private MessageDao dao;

    @Before
    public void setUp() throws Exception {
        // Login comes first, so the DAO is fetched only after the user's store is open.
        UserDatabase.login(ME);
        dao = Manager.getInstance().getMessageDao();
    }

    @After
    public void tearDown() {
        Manager.getInstance().destroy();
    }

    /**
     * Each message is stored on its own through add, and its local id is read afterwards, so add
     * must set that id on the object.
     */
    private Message message(long from, long to, long groupId, int type, Long messageId, Date time) throws Exception {
        Message m = new Message();
        m.setUserIdFrom(from);
        m.setUserIdTo(to);
        m.setGroupId(groupId);
        m.setType(type);
        m.setContent("{\"contentText\":\"hi\"}");
        m.setMessageId(messageId);
        m.setCreateTime(time);
        dao.add(Arrays.asList(m));
        return m;
    }

    @Test
    public void storesAChatAndPagesItNewestFirst() throws Exception {
        long[] ids = new long[5];
        for (int i = 0; i < 5; i++) {
            // Even i is FRIEND to ME and odd i is ME to FRIEND, with messageIds 1000 to 1004, so
            // both directions count as one conversation.
            ids[i] = message(i % 2 == 0 ? FRIEND : ME, i % 2 == 0 ? ME : FRIEND, 0, 1, 1000L + i, new Date()).getId();
        }
        message(8, ME, 0, 1, 2000L, new Date());
        long inGroup = message(FRIEND, 0, GROUP, 4, 3000L, new Date()).getId();

        assertEquals(ids[2], dao.getByMessageId(1002L).getId());
        // Cursor 0 starts at the newest message, and the page size is 3: ids 4, 3, 2.
        List<Long> first = dao.listRecordsOnlyWithIdsReturn(FRIEND, 0, 0, 3);
        assertEquals(Arrays.asList(ids[4], ids[3], ids[2]), first);
        // Passing ids[2] as the cursor returns only older rows, so just two remain.
        assertEquals(Arrays.asList(ids[1], ids[0]), dao.listRecordsOnlyWithIdsReturn(FRIEND, 0, ids[2], 3));
        // A page with nothing older gives null rather than an empty list.
        assertNull(dao.listRecordsOnlyWithIdsReturn(FRIEND, 0, ids[0], 3));
        assertEquals(Arrays.asList(inGroup), dao.listRecordsOnlyWithIdsReturn(0, GROUP, 0, 3));
    }
    @Test
    public void countsUnreadAndMarksTextAndPictureReadUpToADate() throws Exception {
        Date t1 = new Date(1000000L), t2 = new Date(2000000L), t3 = new Date(3000000L);
        message(FRIEND, ME, 0, 1, 1L, t1);
        message(FRIEND, ME, 0, 3, 2L, t1);
        message(FRIEND, 0, GROUP, 4, 3L, t1);
        message(ME, 0, GROUP, 4, 4L, t1);
        // Both the text (type 1) and the picture (type 3) from FRIEND are unread.
        assertEquals(2, dao.countUnread(FRIEND, 0));
        // The group message ME sent is not counted, leaving 1.
        assertEquals(1, dao.countUnread(0, GROUP));
        dao.changeStateToRead(FRIEND, 0);
        assertEquals(0, dao.countUnread(FRIEND, 0));
        assertEquals(1, dao.countUnread(0, GROUP));

        Message text = message(ME, FRIEND, 0, 1, 10L, t1);
        Message picture = message(ME, FRIEND, 0, 3, 11L, t2);
        Message later = message(ME, FRIEND, 0, 1, 12L, t3);
        Message voice = message(ME, FRIEND, 0, 2, 13L, t1);
        Message unsent = message(ME, FRIEND, 0, 1, null, t1);
        // Only ME's type 1 and type 3 messages to FRIEND that have a messageId and were created at
        // or before t2 become status 1; a later time, voice (type 2) or a null messageId stays 0.
        dao.updateTextAndPictureAsRead(FRIEND, t2);
        assertEquals(1, dao.getById(text.getId()).getStatus());
        assertEquals(1, dao.getById(picture.getId()).getStatus());
        assertEquals(0, dao.getById(later.getId()).getStatus());
        assertEquals(0, dao.getById(voice.getId()).getStatus());
        assertEquals(0, dao.getById(unsent.getId()).getStatus());
    }

    @Test
    public void deletingTheLatestMessageMovesTheConversationSummaryBack() throws Exception {
        MessageSummaryDao summaries = Manager.getInstance().getMessageSummaryDao();
        Message first = message(FRIEND, ME, 0, 1, 1L, new Date());
        Message second = message(ME, FRIEND, 0, 1, 2L, new Date());
        summaries.save(FRIEND, 0, second.getId());

        // Deleting the summary's latest message points the summary at the previous one, and
        // deleting the last one removes the summary.
        dao.deleteById(second.getId(), ME);
        assertEquals(first.getId(), summaries.getByUserId(FRIEND).getMessageId());
        dao.deleteById(first.getId(), ME);
        assertNull(summaries.getByUserId(FRIEND));
    }
}
