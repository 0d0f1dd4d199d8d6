/*
 * Checks that a user database written at schema version 1 gains the later columns when the app
 * opens it. The test writes a raw SQLite file holding the version-one t_chat_group and t_lianxiren
 * tables at the spot DatabaseHelperManager uses for user 42. UserDatabase.login(42) then opens
 * that file through the DAOs. Storing a group with a type and querying it by type, and storing a
 * contact's remark phone, can only work if those columns were added.
 */
package com.xy.chat.app.aschat.dao;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @After
    public void tearDown() {
        // The Manager singleton outlives each test in this JVM, so it is torn down after every
        // test.
        Manager.getInstance().destroy();
    }

    @Test
    public void aVersionOneUserFileGetsEveryLaterColumn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        DatabaseHelperManager.init(activity);
        // The file name, the helper's prefix plus 42, must be the one the DAOs open for user 42
        // below.
        File file = new File(DatabaseHelperManager.getInstance().getDatabaseDir(activity), DatabaseHelper.DatabaseSpecificPrefix + 42);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table t_chat_group (id integer primary key autoincrement, groupId bigint,"
                + " nickname varchar, userId bigint, version integer, createTime varchar)");
        old.execSQL("create table t_lianxiren (id integer primary key autoincrement, lianxirenId bigint,"
                + " lianxirenName varchar, uniqueIdentifier varchar, phone varchar, avatarThumbnailPath varchar,"
                + " version integer, friend smallint, createTime varchar)");
        // Marks the file as version 1, the schema the upgrade must start from.
        old.setVersion(1);
        // Closed before the DAOs open the same file.
        old.close();

        UserDatabase.login(42);
        ChatGroup broadcast = new ChatGroup();
        broadcast.setGroupId(100);
        broadcast.setType(1);
        Manager.getInstance().getChatGroupDao().addGroup(broadcast);
        // The list holds only group 100, because it is the only group with type 1.
        assertEquals(Arrays.asList(100L), Manager.getInstance().getChatGroupDao().queryGroupIdsByType(1));
        Lianxiren contact = new Lianxiren();
        contact.setLianxirenId(7);
        Manager.getInstance().getLianxirenDao().add(Arrays.asList(contact));
        Manager.getInstance().getLianxirenDao().updateRemark(7, "老王", "123", 2);
        // The remark phone comes back as "123" only if t_lianxiren now has that column.
        assertEquals("123", Manager.getInstance().getLianxirenDao().getByLianxirenId(7).getRemarkPhone());
    }
}
