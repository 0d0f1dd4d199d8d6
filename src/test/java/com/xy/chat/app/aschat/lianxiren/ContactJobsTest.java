/*
 * Drives the whole app in Robolectric against a test server, using the shared Ui steps. Each test
 * signs up a fresh user and makes friends on the server side. It then logs in on the contacts or
 * notices tab and checks list rows through their bracketed visible texts. Server updates reach the
 * app asynchronously, so the tests wait in capped idle loops until an expected count or text
 * appears. After each test, closeAll destroys every activity the test started.
 */
package com.xy.chat.app.aschat.lianxiren;

import static com.xy.chat.app.aschat.group.Ui.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.suke.widget.SwitchButton;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.config.GatewayConfig;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.lianxiren.fragment.LianxirenFragment;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.FileEntity;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/** The contacts tab, friend profiles, avatars, friend requests and notices. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /**
     * JUnit builds a new instance for every test method, so each test signs up under its own
     * timestamp-based name.
     */
    private final String name = unique("m");
    private JSONObject me;

    /**
     * Needs me to be signed up first. The new user gets the given nickname, then befriend has that
     * user send the request and me accept it, all on the server before the app logs in.
     */
    private JSONObject friend(String nickname) throws Exception {
        JSONObject f = Server.signUp(unique("f"));
        Server.post("/api/v1/user/updateSelfInfo", f.getString("token"), "nickname=" + nickname);
        befriend(me, f);
        return f;
    }

    private static ListView contacts(MainActivity a) {
        return a.findViewById(R.id.lianxirenListView);
    }

    /**
     * Building the row with getView(position, null, list) reads the adapter's current data even
     * when the row is not laid out on screen.
     */
    private static String row(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    @After
    public void close() throws Exception {
        closeAll();
    }

    @Test
    public void contactsAreSortedByPinyinAndTheSideBarJumps() throws Exception {
        me = Server.signUp(name);
        friend("zoe");
        friend("李雷");
        friend("Anna");
        friend("王芳");
        MainActivity a = login(name, 1);
        ListView list = contacts(a);
        // Four friends plus one footer row that counts them.
        assertEquals(5, list.getAdapter().getCount());
        // Rows sort by the initial letter (the pinyin initial for Chinese names), and each row
        // shows its section letter before the name: A, L, W, Z.
        assertEquals("[A][Anna]", row(list, 0));
        assertEquals("[L][李雷]", row(list, 1));
        assertEquals("[W][王芳]", row(list, 2));
        assertEquals("[Z][zoe]", row(list, 3));
        assertEquals("[4位联系人]", row(list, 4));
        // Finds the contacts tab among the child fragments of mainFragment and calls its side-bar
        // callback directly, as if the letter W had been touched.
        for (android.support.v4.app.Fragment tab : a.getSupportFragmentManager().findFragmentByTag("mainFragment")
                .getChildFragmentManager().getFragments()) {
            if (tab instanceof LianxirenFragment) {
                ((LianxirenFragment) tab).onTouchingLetterChanged("W");
            }
        }
        idle(300);
        // 王芳 sits at position 2, so the list has scrolled to the first row under W.
        assertEquals(2, list.getFirstVisiblePosition());
    }

    @Test
    public void findingAUserOpensTheRightProfile() throws Exception {
        me = Server.signUp(name);
        JSONObject f = friend("Fred");
        String stranger = unique("s");
        Server.signUp(stranger);
        MainActivity a = login(name, 1);
        a.findViewById(R.id.layoutNewFriend).performClick();
        idle(300);
        dialog(a, "AddUserFragment").findViewById(R.id.searchuser).performClick();
        idle(300);
        SearchView search = dialog(a, "SearchUserFragment").findViewById(R.id.searchuser);
        // Passing true submits the query, which starts the search.
        search.setQuery(stranger, true);
        idle(1500);
        // A stranger found by name opens the plain user profile.
        assertTrue(texts(dialog(a, "UserInfoFragment")).contains(stranger));
        search.setQuery(name, true);
        idle(1500);
        // Searching for your own name is refused with a toast.
        assertEquals("不能添加自己", ShadowToast.getTextOfLatestToast());
        search.setQuery(unique("nobody"), true);
        idle(1500);
        assertTrue(texts(lastDialog().getWindow().getDecorView()).contains("用户不存在"));
        // The "user does not exist" tip has to be closed before the next search.
        confirm();
        // Searching by a friend's numeric id opens the friend profile, not the plain user profile.
        search.setQuery(String.valueOf(f.getLong("userId")), true);
        idle(1500);
        assertTrue(texts(dialog(a, "HaoyouInfoFragment")).contains("Fred"));
    }

    @Test
    public void friendSettingsRemarkMuteBlockAndDelete() throws Exception {
        me = Server.signUp(name);
        JSONObject f = friend("Fred");
        long id = f.getLong("userId");
        MainActivity a = login(name, 1);
        // The only friend is row 0.
        tapRow(contacts(a), 0);
        idle(1000);
        View profile = dialog(a, "HaoyouInfoFragment");
        profile.findViewById(R.id.gengduo).performClick();
        idle(800);
        View more = dialog(a, "gongnengdaohangFragment");
        more.findViewById(R.id.setbeizhu).performClick();
        idle(300);
        View remark = dialog(a, "BeizhuFragment");
        ((EditText) remark.findViewById(R.id.infobeizhu)).setText("Boss");
        ((EditText) remark.findViewById(R.id.phoneBeizhu)).setText("12345");
        remark.findViewById(R.id.tv_update).performClick();
        idle(1500);
        // The remark replaces the nickname both in the open profile and in the list, where the row
        // now sorts under B.
        assertTrue(texts(profile).contains("[Boss]"));
        assertEquals("[B][Boss]", row(contacts(a), 0));

        // The app's stored token lets the test query the server as the logged-in user.
        String token = MySharedPreferences.getToken(a);
        ((SwitchButton) more.findViewById(R.id.btnSwitchNotNotify)).setChecked(true);
        // The switch's change reaches the server asynchronously, so serverConfig polls for it.
        assertTrue(serverConfig(token, id, "mute"));
        ((SwitchButton) more.findViewById(R.id.btnSwitchBlackList)).setChecked(true);
        idle(300);
        // Turning on the blacklist shows a confirmation tip, and the server is only checked after
        // it is confirmed.
        confirm();
        assertTrue(serverConfig(token, id, "blackList"));

        // The friend's new profile reaches the app; the remark stays in the profile and the row.
        Server.post("/api/v1/user/updateSelfInfo", f.getString("token"), "nickname=Fred2");
        // Closing and reopening the profile makes the app fetch the friend again after the
        // nickname change on the server.
        profile.findViewById(R.id.iv_back).performClick();
        tapRow(contacts(a), 0);
        idle(1500);
        // The contact's stored version must equal the server's current friend version, which
        // proves the new profile was pulled.
        assertEquals(Server.post("/api/v1/user/getUserFriendVersion", token, "friendId=" + id).getIntValue("data"),
                Manager.getInstance().getLianxirenDao().getByLianxirenId(id).getVersion());
        assertTrue(texts(dialog(a, "HaoyouInfoFragment")).contains("[Boss]"));
        assertEquals("[B][Boss]", row(contacts(a), 0));

        dialog(a, "HaoyouInfoFragment").findViewById(R.id.gengduo).performClick();
        idle(800);
        dialog(a, "gongnengdaohangFragment").findViewById(R.id.deleteuser).performClick();
        idle(300);
        confirm();
        // After the delete is confirmed, the profile is closed and only the footer row is left.
        assertNull(a.getFragmentManager().findFragmentByTag("HaoyouInfoFragment"));
        assertEquals("[0位联系人]", row(contacts(a), 0));
        assertEquals(1, contacts(a).getAdapter().getCount());
        // Only the user's own entry is left on the server's list.
        JSONArray versions = Server.post("/api/v1/user/getUserFriendVersions", token, "").getJSONArray("data");
        assertEquals(1, versions.size());
        assertEquals(me.getLongValue("userId"), versions.getJSONObject(0).getLongValue("userId"));
    }

    /**
     * Native graphics gives the bitmaps real pixels, so the decoded avatar's colour can be read
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFriendsAvatarIsFetchedFromTheFileHost() throws Exception {
        me = Server.signUp(name);
        JSONObject f = friend("Fred");
        // Writes a 300×300 solid red PNG and uploads it to the file host with the friend's OSS
        // token. The key it returns becomes the friend's avatar.
        File png = File.createTempFile("avatar", ".png");
        Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FileEntity file = new FileEntity();
        file.setFile(png);
        file.setFileName("a.png");
        String oss = Server.post("/api/v1/user/getUserInfo", f.getString("token"), "").getJSONObject("data").getString("ossToken");
        String key = RestClient.getInstance().postAndReturnString(GatewayConfig.OssUrl + "/api/v1/oss/putObject", null, oss, file);
        Server.post("/api/v1/user/updateSelfInfo", f.getString("token"), "avatar=" + key);

        MainActivity a = login(name, 1);
        idle(2000);
        ImageView avatar = contacts(a).getChildAt(0).findViewById(R.id.lianxirenItemAvatar);
        // A red pixel at (10, 10) shows that the row's image was decoded from the uploaded file.
        assertEquals(0xFFFF0000, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(10, 10));
    }

    @Test
    public void friendRequestsAreListedOnceAcceptedAndDeleted() throws Exception {
        me = Server.signUp(name);
        JSONObject x = Server.signUp(unique("x")), y = Server.signUp(unique("y"));
        // Logs in on the notices tab before any request exists, so both requests arrive while the
        // app is running.
        MainActivity a = login(name, 2);
        idle(2000);
        Server.ask("/test/friendRequest?fromId=" + x.getLong("userId") + "&toId=" + me.getLong("userId"));
        Server.ask("/test/friendRequest?fromId=" + y.getLong("userId") + "&toId=" + me.getLong("userId") + "&requestRemark=yo");
        ListView list = a.findViewById(R.id.lv_tongzhi);
        // Waits up to 20 × 500 ms for both requests to be listed.
        for (int i = 0; i < 20 && list.getAdapter().getCount() < 2; i++) {
            idle(500);
        }
        idle(1000);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        // The later request (from y) is listed first. Each row shows the nickname, the request
        // remark (empty brackets for x) and an accept button.
        assertTrue(texts(first).startsWith("[" + y.getString("nickname") + "][yo][接受]"));
        assertTrue(row(list, 1).startsWith("[" + x.getString("nickname") + "][][接受]"));
        // The server answers pulls slowly: the second is accepted while the pull after the first still answers.
        Server.ask("/test/pullDelay?userId=" + me.getLong("userId") + "&ms=1500");
        first.findViewById(R.id.tv_jieshou).performClick();
        for (int i = 0; i < 40 && !row(contacts(a), 0).contains(y.getString("nickname")); i++) {
            idle(250);
        }
        idle(500);
        list.getAdapter().getView(1, null, list).findViewById(R.id.tv_jieshou).performClick();
        // Waits up to 120 × 250 ms, about 30 s, for two friends plus the footer row.
        for (int i = 0; i < 120 && contacts(a).getAdapter().getCount() < 3; i++) {
            idle(250);
        }
        assertTrue(row(list, 0).contains("[已接受]"));
        assertTrue(row(contacts(a), 0).contains(x.getString("nickname")));
        assertTrue(row(contacts(a), 1).contains(y.getString("nickname")));

        // A long press on a request opens a menu. Deleting from it asks for confirmation, after
        // which one request is left.
        list.getAdapter().getView(1, null, list).performLongClick();
        idle(300);
        lastDialog().findViewById(R.id.buttonDeleteTongzhi).performClick();
        idle(300);
        confirm();
        idle(1000);
        assertEquals(1, list.getAdapter().getCount());

        // A bulletin posted on the server is shown by the system notice dialog opened from the
        // notice icon.
        Server.ask("/test/bulletin?notice=Maintenance%20tonight");
        a.findViewById(R.id.iv_gonggao).performClick();
        idle(1500);
        assertTrue(texts(dialog(a, "TongzhiSystemFragment")).contains("[Maintenance tonight]"));
    }

    /** The friend's setting key as the server holds it, once it is on or after 5 s. */
    private static boolean serverConfig(String token, long friendId, String key) throws Exception {
        // Each round idles first so the app's pending request and the main looper can run. 20
        // rounds of 250 ms make roughly 5 s.
        for (int i = 0; i < 20; i++) {
            idle(250);
            JSONArray configs = Server.post("/api/v1/user/extend/getFriendIdConfig", token, "").getJSONArray("data");
            for (int j = 0; j < configs.size(); j++) {
                JSONObject config = configs.getJSONObject(j);
                // Only the entry for this friend counts, and a false value keeps the loop polling.
                if (config.getLongValue("friendId") == friendId && config.getBooleanValue(key)) return true;
            }
        }
        return false;
    }
}
