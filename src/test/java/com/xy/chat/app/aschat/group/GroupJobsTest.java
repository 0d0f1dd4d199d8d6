/*
 * Drives group chats and broadcast lists through the contacts tab under Robolectric against the
 * replacement server, and checks each outcome both on screen and through the server's routes.
 * twoFriends signs up the user named by name plus friends b and c. Each test then either logs in
 * at once or first creates a group on the server, so the app finds that group after login.
 * openInfo, tapCell, rename and pickBothAndName reproduce the taps on the chat header, the info
 * dialog's member grid, the rename dialog and the member pickers. token() is valid only after
 * login, and closeAll runs after every test.
 */
package com.xy.chat.app.aschat.group;

import static com.xy.chat.app.aschat.group.Ui.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.suke.widget.SwitchButton;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.QunfaActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.util.Base64Utils;
import com.xy.chat.app.aschat.xiaoxi.api.MessageApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/** Group chats and broadcast lists, from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * JUnit builds a new instance for each test, so each test signs up its own account.
     */
    private final String name = unique("g");
    private JSONObject me, b, c;
    private MainActivity a;

    /** Signs up a user with two friends, b and c. */
    private void twoFriends() throws Exception {
        me = Server.signUp(name);
        b = Server.signUp(unique("b"));
        c = Server.signUp(unique("c"));
        befriend(me, b);
        befriend(me, c);
    }

    private MainActivity loginWithTwoFriends() throws Exception {
        twoFriends();
        return a = login(name, 1);
    }

    /** The app's session token, which the checks share with it. */
    private String token() {
        return com.xy.chat.app.aschat.util.MySharedPreferences.getToken(a);
    }

    /** Opens the first row's chat and, from its header, the info dialog; answers the chat. */
    private <T extends Activity> T openInfo(ListView list, Class<T> type) throws Exception {
        // Row 0 is the only group or list the user has; its chat is the next activity started.
        tapRow(list, 0);
        T chat = next(a, type);
        // The header's more button opens the info dialog inside the chat.
        chat.findViewById(R.id.xiaoxiViewMore).performClick();
        idle(300);
        return chat;
    }

    /** Renames from the info dialog, through the rename dialog shown under the tag. */
    private static void rename(Activity chat, View info, String tag, String name) throws Exception {
        info.findViewById(R.id.groupInfoViewUpdateGroupname).performClick();
        idle(300);
        // The tag differs by screen: callers pass groupNameUpdateFragment for group chats and
        // GroupNameUpdateFragment for broadcast lists.
        View rename = dialog(chat, tag);
        ((EditText) rename.findViewById(R.id.et_nickname)).setText(name);
        rename.findViewById(R.id.tv_update).performClick();
        idle(1500);
    }

    /** Picks both friends in the picker shown under the tag and names the new group. */
    private void pickBothAndName(MainActivity a, String pickerTag, String groupName) throws Exception {
        View picker = dialog(a, pickerTag);
        ListView rows = picker.findViewById(R.id.userPickerListView);
        // Both friends are offered, so the picker must hold exactly two rows.
        assertEquals(2, rows.getAdapter().getCount());
        tapRow(rows, 0);
        tapRow(rows, 1);
        picker.findViewById(R.id.tv_create).performClick();
        idle(300);
        ((EditText) lastDialog().findViewById(R.id.dialogContent)).setText(groupName);
        lastDialog().findViewById(R.id.save).performClick();
        idle(2500);
    }

    private static GridView grid(View info) {
        return info.findViewById(R.id.groupInfoGridView);
    }

    /** Taps the grid's "add" (0) or "remove" (1) cell. */
    private static void tapCell(View info, int which) {
        GridView grid = grid(info);
        // The add and remove cells come last, after the member cells. For example, with 4 cells,
        // add is cell 2 and remove is cell 3.
        grid.getAdapter().getView(grid.getAdapter().getCount() - 2 + which, null, grid).performClick();
    }

    private JSONArray members(long groupId) throws Exception {
        // Asks the server with the app's own token, so the check sees what the app's account sees.
        return Server.post("/api/v1/user/group/findGroupAllMembers", token(), "groupId=" + groupId).getJSONArray("data");
    }

    @After
    public void close() throws Exception {
        closeAll();
    }

    @Test
    public void groupChatIsCreatedFromTheAddHubAndListed() throws Exception {
        loginWithTwoFriends();
        a.findViewById(R.id.layoutNewFriend).performClick();
        idle(300);
        dialog(a, "AddUserFragment").findViewById(R.id.viewAddUserNewGroup).performClick();
        idle(300);
        pickBothAndName(a, "UserPickerFragment", "Team");
        // Creating the group closes the add hub.
        assertNull(a.getFragmentManager().findFragmentByTag("AddUserFragment"));

        a.findViewById(R.id.layout_qunliao).performClick();
        idle(300);
        ListView list = dialog(a, "GroupFragment").findViewById(R.id.lv_core_list);
        // Row 0 is the new group and row 1 the count row below it.
        assertEquals("[Team]", texts(list.getAdapter().getView(0, null, list)));
        assertEquals("[1个群聊]", texts(list.getAdapter().getView(1, null, list)));
        tapRow(list, 0);
        XiaoxiActivity chat = next(a, XiaoxiActivity.class);
        // The title shows the name with the member count; the user and both friends make 3.
        assertEquals("Team(3)", ((android.widget.TextView) chat.findViewById(R.id.nickName)).getText().toString());
        assertEquals(3, members(chat.groupId).size());
    }

    @Test
    public void groupInfoInvitesRemovesMutesRenamesAndDismisses() throws Exception {
        twoFriends();
        // The user creates the group on the server with b only, so c stays outside and the count
        // starts at 2.
        long groupId = Server.post("/api/v1/user/group/chatGroup", me.getString("token"), "ids=" + b.getLong("userId") + "&groupname=G")
                .getJSONObject("data").getLongValue("id");
        a = login(name, 1);
        a.findViewById(R.id.layout_qunliao).performClick();
        idle(300);
        ListView list = dialog(a, "GroupFragment").findViewById(R.id.lv_core_list);
        XiaoxiActivity chat = openInfo(list, XiaoxiActivity.class);
        View info = dialog(chat, "GroupInfoFragment");
        assertTrue(texts(info).startsWith("[返回][G(2)]"));

        tapCell(info, 0);
        idle(300);
        View picker = dialog(chat, "UserPickerFragment");
        ListView rows = picker.findViewById(R.id.userPickerListView);
        // Only c is not yet a member, so the invite picker shows one row.
        assertEquals(1, rows.getAdapter().getCount());
        tapRow(rows, 0);
        picker.findViewById(R.id.tv_create).performClick();
        idle(2000);
        assertTrue(texts(info).startsWith("[返回][G(3)]"));
        assertEquals(3, members(groupId).size());

        // Both friends are now members, so a second invite offers nobody and shows a toast instead
        // of a picker.
        tapCell(info, 0);
        idle(300);
        assertEquals("没有好友可邀请", ShadowToast.getTextOfLatestToast());

        tapCell(info, 1);
        idle(300);
        picker = dialog(chat, "UserPickerFragment");
        rows = picker.findViewById(R.id.userPickerListView);
        // Removal offers the two members other than the user.
        assertEquals(2, rows.getAdapter().getCount());
        tapRow(rows, 0);
        picker.findViewById(R.id.tv_create).performClick();
        idle(2000);
        assertTrue(texts(info).startsWith("[返回][G(2)]"));
        assertEquals(2, members(groupId).size());

        ((SwitchButton) info.findViewById(R.id.btnSwitchGroupNotNotify)).setChecked(true);
        idle(1500);
        assertTrue(Manager.getInstance().getChatGroupDao().findByGroupId(groupId).getNotNotify());
        assertTrue(Server.post("/api/v1/user/extend/getGroupDisturb", token(), "").getJSONArray("data").getJSONObject(0).getBooleanValue("mute"));

        info.findViewById(R.id.groupInfoViewQRCode).performClick();
        idle(300);
        assertNotNull(((ImageView) dialog(chat, "GroupQRCodeFragment").findViewById(R.id.groupQRCodeImageView)).getDrawable());

        rename(chat, info, "groupNameUpdateFragment", "New");
        assertTrue(texts(info).startsWith("[返回][New(2)]"));
        // The contacts list row follows the rename as well.
        assertEquals("[New]", texts(list.getAdapter().getView(0, null, list)));

        // The dismiss step starts from a freshly opened chat.
        chat = openInfo(list, XiaoxiActivity.class);
        dialog(chat, "GroupInfoFragment").findViewById(R.id.dismissGroup).performClick();
        idle(300);
        confirm();
        assertTrue(chat.isFinishing());
        assertNull(Manager.getInstance().getChatGroupDao().findByGroupId(groupId));
        // After the dismissal only the count row is left, at row 0.
        assertEquals("[0个群聊]", texts(list.getAdapter().getView(0, null, list)));
        // The server lists no group versions for the user anymore.
        assertEquals(0, Server.post("/api/v1/user/group/findGroupListVersions", token(), "").getJSONArray("data").size());
    }

    @Test
    public void aMemberQuitsAGroupFromItsInfo() throws Exception {
        twoFriends();
        // Here b owns the group and the user is only a member. Because of that, the dismiss button
        // is hidden and only quitting is offered.
        long groupId = Server.post("/api/v1/user/group/chatGroup", b.getString("token"), "ids=" + me.getLong("userId") + "&groupname=G")
                .getJSONObject("data").getLongValue("id");
        a = login(name, 1);
        a.findViewById(R.id.layout_qunliao).performClick();
        idle(300);
        ListView list = dialog(a, "GroupFragment").findViewById(R.id.lv_core_list);
        XiaoxiActivity chat = openInfo(list, XiaoxiActivity.class);
        View info = dialog(chat, "GroupInfoFragment");
        assertEquals(View.GONE, info.findViewById(R.id.dismissGroup).getVisibility());
        info.findViewById(R.id.groupInfoQuitGroup).performClick();
        idle(300);
        confirm();
        assertTrue(chat.isFinishing());
        assertNull(Manager.getInstance().getChatGroupDao().findByGroupId(groupId));
        assertEquals("[0个群聊]", texts(list.getAdapter().getView(0, null, list)));
        JSONArray left = Server.post("/api/v1/user/group/findGroupAllMembers", b.getString("token"), "groupId=" + groupId).getJSONArray("data");
        // After the user quits, only b remains.
        assertEquals(1, left.size());
    }

    @Test
    public void broadcastListIsCreatedAndEditedFromItsInfo() throws Exception {
        loginWithTwoFriends();
        a.findViewById(R.id.layoutNewFriend).performClick();
        idle(300);
        dialog(a, "AddUserFragment").findViewById(R.id.viewCreateGroupHelper).performClick();
        idle(300);
        // The same picker flow as for a group chat, started from the broadcast-helper entry; the
        // list then holds the user and both friends.
        pickBothAndName(a, "UserPickerFragment", "Q");
        a.findViewById(R.id.layout_qunzhushou).performClick();
        idle(300);
        ListView list = dialog(a, "QunfaFragment").findViewById(R.id.lv_core_list);
        assertEquals("[1个群发助手]", texts(list.getAdapter().getView(1, null, list)));
        QunfaActivity chat = openInfo(list, QunfaActivity.class);
        View info = dialog(chat, "QunfaInfoFragment");
        assertTrue(texts(info).startsWith("[返回][Q(3)]"));

        // Removes a friend first (cell 1) and then adds one back (cell 0). The add picker
        // therefore offers only the removed friend.
        tapCell(info, 1);
        idle(300);
        View picker = dialog(chat, "QunfaUserPickerFragment");
        tapRow((ListView) picker.findViewById(R.id.userPickerListView), 0);
        picker.findViewById(R.id.tv_create).performClick();
        idle(2000);
        assertTrue(texts(info).startsWith("[返回][Q(2)]"));
        assertEquals(2, members(chat.groupId).size());

        tapCell(info, 0);
        idle(300);
        picker = dialog(chat, "QunfaUserPickerFragment");
        ListView rows = picker.findViewById(R.id.userPickerListView);
        assertEquals(1, rows.getAdapter().getCount());
        tapRow(rows, 0);
        picker.findViewById(R.id.tv_create).performClick();
        idle(2000);
        assertTrue(texts(info).startsWith("[返回][Q(3)]"));

        info.findViewById(R.id.groupInfoClearMessage).performClick();
        idle(300);
        confirm();
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        // Broadcast lists use the GroupNameUpdateFragment tag.
        rename(chat, info, "GroupNameUpdateFragment", "Q2");
        assertTrue(texts(info).startsWith("[返回][Q2(3)]"));
        assertEquals("[Q2]", texts(list.getAdapter().getView(0, null, list)));

        chat = openInfo(list, QunfaActivity.class);
        dialog(chat, "QunfaInfoFragment").findViewById(R.id.dismissGroup).performClick();
        idle(300);
        confirm();
        // The chat may finish only a while after the confirmation, so the test polls up to 20 ×
        // 250 ms, 5 s, before asserting.
        for (int i = 0; i < 20 && !chat.isFinishing(); i++) {
            idle(250);
        }
        assertTrue(chat.isFinishing());
        assertEquals("[0个群发助手]", texts(list.getAdapter().getView(0, null, list)));
    }

    @Test
    public void broadcastReachesEachMemberAsTextAndUploadedVoice() throws Exception {
        twoFriends();
        // Both friends are placed on the list on the server, so the app finds the list at login.
        long listId = Server.post("/api/v1/user/group/addBroadcastGroup", me.getString("token"),
                "ids=" + b.getLong("userId") + "," + c.getLong("userId") + "&groupName=Q").getJSONObject("data").getLongValue("id");
        a = login(name, 1);
        a.findViewById(R.id.layout_qunzhushou).performClick();
        idle(300);
        tapRow((ListView) dialog(a, "QunfaFragment").findViewById(R.id.lv_core_list), 0);
        QunfaActivity chat = next(a, QunfaActivity.class);
        ((EditText) chat.findViewById(R.id.editTextContent)).setText("hello all");
        idle(200);
        chat.findViewById(R.id.buttonSend).performClick();
        // The bytes start with the AMR header "#!AMR\n" and are compared unchanged after the
        // upload.
        byte[] voice = "#!AMR\n0123456789".getBytes();
        // what the panel's record button sends on release
        MessageApi.getInstance().qunfaSentVoice(Base64Utils.encode(voice), 0, listId, 2);
        idle(3000);

        for (JSONObject member : new JSONObject[] {b, c}) {
            JSONArray got = Server.post("/api/v1/message/pullUnreceivedMessage", member.getString("token"), "").getJSONArray("data");
            // Text is sent before voice, so the last two pulled messages are the text and then the
            // voice.
            JSONObject text = got.getJSONObject(got.size() - 2), sound = got.getJSONObject(got.size() - 1);
            assertEquals("hello all", JSONObject.parseObject(text.getString("content")).getString("contentText"));
            String path = JSONObject.parseObject(sound.getString("content")).getString("storagePath");
            // The path is passed as the assertion message, so a failure shows the path that was
            // received.
            assertTrue(path, path.startsWith("obs-default-epu-"));
            try (java.io.InputStream in = new java.net.URL(com.xy.chat.app.aschat.config.GatewayConfig.OssUrl + "/" + path).openStream()) {
                assertArrayEquals(voice, org.apache.commons.io.IOUtils.toByteArray(in));
            }
        }
    }
}
