/*
 * Tests two DAO rules in Robolectric. Deleting contacts keeps a contact who is still in a group,
 * only marked as no longer a friend, while removing the other contact outright. The flag recording
 * that the first-login import is done is kept separately for each user id.
 */
package com.xy.chat.app.aschat.lianxiren.dao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xy.chat.app.aschat.dao.DatabaseHelperManager;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.dao.UserDatabase;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LianxirenDaoTest {

    @After
    public void tearDown() {
        // The import test never calls UserDatabase.login, so the manager is destroyed only when a
        // database helper exists.
        if (DatabaseHelperManager.getInstance() != null) {
            Manager.getInstance().destroy();
        }
    }

    @Test
    public void deletingAFriendKeepsThemWhileTheyAreInAGroup() throws Exception {
        UserDatabase.login(42);
        LianxirenDao dao = Manager.getInstance().getLianxirenDao();
        ChatGroupDao groups = Manager.getInstance().getChatGroupDao();
        dao.add(Arrays.asList(UserDatabase.contact(7, "张三"), UserDatabase.contact(8, "李四")));
        ChatGroup group = new ChatGroup();
        group.setGroupId(100);
        groups.addGroup(group);
        // Only contact 7 joins group 100.
        groups.addMembers(100, Arrays.asList(7L));

        // Contact 7 stays stored because group 100 still lists them, but as a non-friend. Contact
        // 8 belongs to no group, so the delete removes the row and the lookup returns null.
        dao.delete(7L);
        dao.delete(8L);
        assertFalse(dao.getByLianxirenId(7).isFriend());
        assertNull(dao.getByLianxirenId(8));
    }

    @Test
    public void theFirstLoginImportIsRememberedPerUser() {
        // Built from the application context rather than a login. Setting the flag for user 42
        // must leave user 43 unflagged.
        ImportDataDao dao = ImportDataDao.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(dao.checkIfImported(42));
        dao.setImported(42);
        assertTrue(dao.checkIfImported(42));
        assertFalse(dao.checkIfImported(43));
    }
}
