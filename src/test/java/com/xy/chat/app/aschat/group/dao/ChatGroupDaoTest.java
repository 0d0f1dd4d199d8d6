/*
 * Checks how a group with no stored name gets the name it shows, using a Robolectric database
 * logged in as user 42. Two contacts are stored and two groups are added, but only group 100 gets
 * members, so its name is built from member nicknames while group 101 falls back to a fixed label.
 */
package com.xy.chat.app.aschat.group.dao;

import static org.junit.Assert.assertEquals;

import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.dao.UserDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupDaoTest {

    @After
    public void tearDown() {
        // Runs after each test, so the manager built for this login does not carry over into the
        // next test.
        Manager.getInstance().destroy();
    }

    @Test
    public void anUnnamedGroupShowsItsMembersInJoinOrder() throws Exception {
        UserDatabase.login(42);
        ChatGroupDao dao = Manager.getInstance().getChatGroupDao();
        Manager.getInstance().getLianxirenDao().add(Arrays.asList(UserDatabase.contact(7, "张三"), UserDatabase.contact(8, "李四")));
        for (long groupId : new long[]{100, 101}) {
            ChatGroup group = new ChatGroup();
            group.setGroupId(groupId);
            dao.addGroup(group);
        }
        // Member 8 maps to 2 and member 7 maps to 1, yet the expected name puts 7 (张三) first. So
        // the name follows those mapped values, not the order of the list.
        dao.addMembers2(100, Arrays.<Map<Long, Long>>asList(Collections.singletonMap(8L, 2L), Collections.singletonMap(7L, 1L)));

        assertEquals("张三、李四", dao.findByGroupId(100).getNickname());
        assertEquals("未命名群组", dao.findByGroupId(101).getNickname());
    }
}
