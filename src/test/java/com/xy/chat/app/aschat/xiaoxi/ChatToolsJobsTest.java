/*
 * Robolectric tests that drive the chat screen of a freshly logged-in account with one friend,
 * against the test server reached through Server. Setup logs in through AppHarness, signs up and
 * befriends a friend, and waits until the conversation list shows that one conversation. Each test
 * opens a chat with open, which clicks a conversation row and builds the XiaoxiActivity it
 * started, recording the controller in windows so close can destroy it afterwards. Rows are read
 * either freshly built from the adapter (row) or as laid out on screen (shown). Dialogs are found
 * by fragment tag, and asynchronous work is awaited with waitFor.
 */
package com.xy.chat.app.aschat.xiaoxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.AppHarness;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.group.Ui;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import me.rosuh.filepicker.FilePickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/** The chat's paging, files, cards, message menu and search, for an account with a friend. */
@RunWith(RobolectricTestRunner.class)
public class ChatToolsJobsTest {

    /**
     * Suffix that keeps each run's accounts apart, at most nine digits from the nano clock: a
     * clock ending in 1234567890 gives t234567890. The friend is signed up as f plus it, and other
     * accounts as g or h plus it.
     */
    private String name;
    private JSONObject me, friend;
    private MainActivity main;
    private ListView conversations;
    /**
     * Every chat activity opened through open, so close can tear each one down.
     */
    private final List<ActivityController<?>> windows = new ArrayList<>();

    @Before
    public void logInWithAFriend() throws Exception {
        // As on a phone: a chat's list, in touch mode, opens at the newest message and keeps its place on changes.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        name = "t" + System.nanoTime() % 1000000000L;
        main = AppHarness.login(name);
        me = AppHarness.account(main);
        friend = Server.signUp("f" + name);
        Ui.befriend(me, friend);
        conversations = main.findViewById(R.id.lv_chat_record);
        // Befriending completes asynchronously; the single row is the friend's conversation, which
        // open(0) in the tests relies on.
        waitFor(() -> conversations.getAdapter().getCount() == 1);
    }

    @After
    public void close() {
        for (ActivityController<?> window : windows) {
            // Only activities still alive are walked through pause, stop and destroy.
            if (!window.get().isDestroyed()) {
                window.pause().stop().destroy();
            }
        }
        // commitNow removes the main fragment synchronously, before the next test logs in again.
        main.getSupportFragmentManager().beginTransaction().remove(AppHarness.fragment(main, "mainFragment")).commitNow();
    }

    /** The newest 150 messages show; scrolling up loads the older ones above them. */
    @Test
    public void olderMessagesLoadWhenScrollingUp() throws Exception {
        // Builds 160 texts m0 to m159 from the friend, stored straight into the local database
        // rather than sent through the server.
        List<Message> older = new ArrayList<>();
        for (int i = 0; i < 160; i++) {
            older.add(message(id(friend), id(me), 1, "{\"contentText\":\"m" + i + "\"}", null));
        }
        Manager.getInstance().getMessageDao().add(older);
        XiaoxiActivity chat = open(0);
        ListView messages = chat.findViewById(R.id.xiaoxi_lv);
        // The chat holds 161 messages, with the greeting 你好 as the oldest; only the newest 150
        // (m10 to m159) load, at rows 1 to 150, plus the one row above them.
        assertEquals(151, messages.getAdapter().getCount());
        assertEquals(150, messages.getLastVisiblePosition());
        assertEquals("m10", text(row(messages, 1), R.id.content));

        // Selecting another row first and then row 0 scrolls the list to its top, which loads the
        // remaining 11: 151 + 11 = 162 rows.
        messages.setSelection(19);
        idle();
        messages.setSelection(0);
        idle();
        assertEquals(162, messages.getAdapter().getCount());
        // After loading, 你好 sits at row 1 and m0 at row 2, so m10 moves from row 1 to row 12.
        assertEquals("你好", text(row(messages, 1), R.id.content));
        assertEquals("m10", text(row(messages, 12), R.id.content));
    }

    /** A picked file is uploaded and sent; the friend sends it back, and a tap downloads and opens it. */
    @Test
    public void fileIsPickedUploadedSentDownloadedAndOpened() throws Exception {
        File picked = new File(Environment.getExternalStorageDirectory(), name + ".txt");
        Files.write(picked.toPath(), ("report of " + name).getBytes("UTF-8"));
        XiaoxiActivity chat = open(0);
        ListView messages = chat.findViewById(R.id.xiaoxi_lv);
        // The file button starts the picker for a result; its intent is captured and the picker
        // activity is built from it.
        chat.findViewById(R.drawable.file).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        // The picker's list is the first child of its content view; clicking the row whose item
        // equals the file's name picks it.
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < files.getCount(); i++) {
            if (files.getItemAtPosition(i).equals(picked.getName())) {
                files.performItemClick(null, i, i);
            }
        }
        assertTrue(picker.isFinishing());
        // RESULT_OK is delivered with no data intent, and the started activities are then cleared
        // so a later peek sees only what the download starts.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, null);
        shadowOf(chat).clearNextStartedActivities();
        // Upload and send run asynchronously, so the friend's unreceived messages are polled until
        // one carries the file name; type 22 is the file message.
        waitFor(() -> pulled(friend).toJSONString().contains(picked.getName()));
        JSONObject sent = last(pulled(friend));
        assertEquals(22, sent.getIntValue("type"));

        // The friend sends the same content back, so this account receives a file message pointing
        // at the uploaded file.
        Server.post("/api/v1/message/sendMessage", friend.getString("token"), "userIdTo=" + id(me) + "&type=22&receiptId=r&content="
                + URLEncoder.encode(sent.getString("content"), "UTF-8"));
        // Four rows: the row above the messages, 你好, the sent file and the received file at
        // position 3.
        waitFor(() -> messages.getAdapter().getCount() == 4);
        // shown returns the laid-out view, so the progress bar checked here belongs to the row the
        // list displays rather than a detached copy.
        View received = shown(messages, 3).findViewById(R.id.linearLayoutFiles);
        assertEquals(picked.getName(), text(received, R.id.tvFileName));
        ProgressBar progress = received.findViewById(R.id.progress_bar);
        received.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        File downloaded = new File(FileUtils.getFilesStoragePath(), picked.getName());
        // Completion of the download is observed as the chat starting an activity to open the
        // file.
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        // The row is fetched again through shown, since the list may have rebound its child after
        // the download.
        assertEquals(View.GONE, shown(messages, 3).findViewById(R.id.progress_bar).getVisibility());
        // The download lands under the files storage path with the received name and must equal
        // the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(downloaded.toPath()));
        Intent open = shadowOf(chat).getNextStartedActivity();
        // Opening goes through a chooser that wraps an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_CHOOSER, open.getAction());
        assertEquals(Intent.ACTION_VIEW, ((Intent) open.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // A received name that leads out of the files folder is not downloaded.
        JSONObject escaping = JSONObject.parseObject(sent.getString("content"));
        // A name starting with ../ would resolve to the parent of the files folder.
        escaping.put("fileName", "../" + picked.getName());
        Server.post("/api/v1/message/sendMessage", friend.getString("token"), "userIdTo=" + id(me) + "&type=22&receiptId=r2&content="
                + URLEncoder.encode(escaping.toJSONString(), "UTF-8"));
        waitFor(() -> messages.getAdapter().getCount() == 5);
        shown(messages, 4).findViewById(R.id.linearLayoutFiles).performClick();
        // The tap's attempt is over once the progress bar is gone again; no file may then exist
        // where the ../ name would resolve.
        waitFor(() -> shown(messages, 4).findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertTrue(!new File(FileUtils.getFilesStoragePath().getParentFile(), picked.getName()).exists());
    }

    /** A card of another friend is picked, confirmed and sent; a tap on it opens that friend's profile. */
    @Test
    public void cardOfAnotherFriendIsSentAndOpensTheProfile() throws Exception {
        JSONObject other = Server.signUp("g" + name);
        Ui.befriend(me, other);
        // Both conversations must show before a row is looked up by nickname, since the test does
        // not fix their order.
        waitFor(() -> conversations.getAdapter().getCount() == 2);
        XiaoxiActivity chat = open(rowOf("f" + name));
        ListView messages = chat.findViewById(R.id.xiaoxi_lv);
        chat.findViewById(R.drawable.card).performClick();
        idle();
        // Of the two friends, the card picker offers only one, the other friend, and picking it
        // raises a confirmation dialog.
        ListView cards = dialog(chat, "CardPickerFragment").findViewById(R.id.cardPickerListView);
        assertEquals(1, cards.getCount());
        cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
        idle();
        // The confirmation shows [名片] followed by the card's nickname; define sends it.
        assertEquals("[名片]g" + name, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.recommendFriendNickname)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.define).performClick();
        // Type 23 is the card message; its content carries the card's userId.
        waitFor(() -> pulled(friend).toJSONString().contains("\"type\":23"));
        assertEquals(id(other), JSONObject.parseObject(last(pulled(friend)).getString("content")).getLongValue("userId"));

        // The card just sent is the last row; tapping it opens the HaoyouInfoFragment with that
        // friend's id in its arguments.
        row(messages, messages.getAdapter().getCount() - 1).findViewById(R.id.linearLayout_card).performClick();
        idle();
        DialogFragment profile = (DialogFragment) chat.getFragmentManager().findFragmentByTag("HaoyouInfoFragment");
        assertEquals(id(other), profile.getArguments().getLong("userId"));
    }

    /** Copy, favourite, forward and delete a text; switch the voice output; save a picture. */
    @Test
    public void messageMenuCopiesKeepsForwardsSwitchesSavesAndDeletes() throws Exception {
        // A few bytes starting with the PNG signature; the saved copy is later compared byte for
        // byte with them.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // Rows become 1 for 你好, 2 for this voice message from the friend, and 3 for the photo sent
        // from this account, whose local filePath points at the picture.
        Message voice = message(id(friend), id(me), 2, "{\"storagePath\":\"obs-default-epu-v.amr\",\"length\":3}", null);
        Message photo = message(id(me), id(friend), 3, "{\"storagePath\":\"obs-default-epu-p.png\",\"width\":1,\"height\":1}", picture.getPath());
        Manager.getInstance().getMessageDao().add(Arrays.asList(voice, photo));
        XiaoxiActivity chat = open(0);
        ListView messages = chat.findViewById(R.id.xiaoxi_lv);

        // menu long-presses a bubble and returns the latest dialog's decor view; for this text
        // textViewChehui stays hidden, and textViewFuzhi puts the text on the clipboard.
        View menu = menu(row(messages, 1).findViewById(R.id.content));
        assertEquals(View.GONE, menu.findViewById(R.id.textViewChehui).getVisibility());
        menu.findViewById(R.id.textViewFuzhi).performClick();
        assertEquals("你好", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        // textViewShoucang stores the text as a favourite on the server, polled through the
        // favourite list until it contains 你好.
        menu(row(messages, 1).findViewById(R.id.content)).findViewById(R.id.textViewShoucang).performClick();
        waitFor(() -> Server.post("/api/v1/user/favorite/list", me.getString("token"), "pageNum=1&pageSize=10").toJSONString().contains("你好"));

        // textViewZhuanfa opens the forward picker; the first target is chosen and tv_send sends,
        // after which the friend's unreceived messages contain 你好.
        menu(row(messages, 1).findViewById(R.id.content)).findViewById(R.id.textViewZhuanfa).performClick();
        idle();
        View forward = dialog(chat, "ForwardPickerFragment");
        ListView targets = forward.findViewById(R.id.forwardPickerListView);
        targets.getAdapter().getView(0, null, targets).performClick();
        forward.findViewById(R.id.tv_send).performClick();
        waitFor(() -> pulled(friend).toJSONString().contains("你好"));

        // bofangmoshi names the mode it would switch to: 听筒模式 while the stored play mode is true,
        // 扬声器模式 otherwise; clicking it flips the stored value.
        boolean speaker = MySharedPreferences.getVoicePlayMode(chat);
        TextView output = menu(row(messages, 2).findViewById(R.id.linearLayoutYuyin)).findViewById(R.id.bofangmoshi);
        assertEquals(speaker ? "听筒模式" : "扬声器模式", output.getText().toString());
        output.performClick();
        assertEquals(!speaker, MySharedPreferences.getVoicePlayMode(chat));

        // Write permission is granted up front, so saving the picture proceeds without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(row(messages, 3).findViewById(R.id.chatItemImageView)).findViewById(R.id.textViewBaocun).performClick();
        assertEquals("已保存到系统相册", ShadowToast.getTextOfLatestToast());
        // saved[0] expects the pictures folder to hold exactly the saved copy.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved[0].toPath()));

        // The count is read after the forward, so the delete, confirmed with define, must lower it
        // by exactly one.
        int count = messages.getAdapter().getCount();
        menu(row(messages, 1).findViewById(R.id.content)).findViewById(R.id.textViewShanchu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.define).performClick();
        idle();
        assertEquals(count - 1, messages.getAdapter().getCount());
        assertEquals(1, Manager.getInstance().getMessageDao().queryChatRecord("你好").size());
    }

    /** The contacts tab's search lists the friend, the group and the chat record; the record opens the chat. */
    @Test
    public void searchFindsContactsGroupsAndChatRecords() throws Exception {
        JSONObject stranger = Server.signUp("h" + name);
        // The friend creates a group named name plus 群 with this account and the stranger, then
        // sends a text containing name.
        Server.post("/api/v1/user/group/chatGroup", friend.getString("token"), "groupname=" + name + "群&ids=" + id(me) + "," + id(stranger));
        Server.post("/api/v1/message/sendMessage", friend.getString("token"), "userIdTo=" + id(me) + "&type=1&receiptId=r&content="
                + URLEncoder.encode("{\"contentText\":\"about " + name + "\"}", "UTF-8"));
        // All three local results arrive asynchronously: the group by nickname, the chat record,
        // and the stranger as a group member whose nickname contains name.
        waitFor(() -> Manager.getInstance().getChatGroupDao().queryGroupByNickname(name).size() == 1
                && Manager.getInstance().getMessageDao().queryChatRecord(name).size() == 1
                && Manager.getInstance().getLianxirenDao().queryGroupMembersByNicknameOrUniqueIdentifier(name).size() == 1);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        ((SearchView) main.findViewById(R.id.sv_searchInfo)).setQuery(name, true);
        idle();
        View found = dialog(main, "SearchAzpInfoFragment");
        // Only one contact is listed, although the stranger's nickname also contains name.
        assertEquals(1, ((ListView) found.findViewById(R.id.lianxirenList)).getCount());
        // The group is found by its name, and again by its member who is no friend.
        ListView groups = found.findViewById(R.id.qunliaoList);
        assertEquals(2, groups.getCount());
        // A row reused for the other finding shows that finding's member line, or none.
        for (int i = 0; i < 2; i++) {
            // Position i is rendered into the view just built for position 1 - i, and must show
            // the same member line as a fresh row for i.
            View reused = groups.getAdapter().getView(i, groups.getAdapter().getView(1 - i, null, groups), groups);
            assertEquals(text(groups.getAdapter().getView(i, null, groups), R.id.groupMember), text(reused, R.id.groupMember));
        }
        ListView records = found.findViewById(R.id.liaotianList);
        assertEquals(1, records.getCount());
        // Tapping the record starts XiaoxiActivity with the friend's id as friendUserId.
        records.getAdapter().getView(0, null, records).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(XiaoxiActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id(friend), chat.getLongExtra("friendUserId", 0));

        // tv_back closes the search, so the second query reopens the fragment with only the
        // no-result feedback.
        found.findViewById(R.id.tv_back).performClick();
        idle();
        ((SearchView) main.findViewById(R.id.sv_searchInfo)).setQuery("nothing" + name, true);
        idle();
        assertEquals("没有关于【nothing" + name + "】的搜索结果", text(dialog(main, "SearchAzpInfoFragment"), R.id.tv_searchResultFeedback));
    }

    /**
     * Builds a message already marked sent (isSendOut 1) and created now; the random receipt id
     * and nano-clock message id keep the messages of one batch distinct.
     */
    private static Message message(long from, long to, int type, String content, String filePath) {
        Message m = new Message();
        m.setUserIdFrom(from);
        m.setUserIdTo(to);
        m.setType(type);
        m.setContent(content);
        m.setFilePath(filePath);
        m.setReceiptId(UUID.randomUUID().toString());
        m.setMessageId(System.nanoTime());
        m.setIsSendOut(1);
        m.setCreateTime(new Date());
        return m;
    }

    /**
     * Builds each conversation row through the adapter and compares its nickname text; an
     * AssertionError naming the nickname is thrown when none matches.
     */
    private int rowOf(String nickname) {
        for (int i = 0; i < conversations.getAdapter().getCount(); i++) {
            if (nickname.equals(text(row(conversations, i), R.id.tv_chat_record_nickname))) {
                return i;
            }
        }
        throw new AssertionError(nickname);
    }

    /**
     * The click only starts an intent on main; the chat activity is built from it and set up
     * through create, start and resume, then the main looper is idled so posted work runs.
     */
    private XiaoxiActivity open(int conversation) {
        row(conversations, conversation).performClick();
        ActivityController<XiaoxiActivity> window = Robolectric.buildActivity(XiaoxiActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        windows.add(window);
        idle();
        return window.get();
    }

    /** Long-presses the view and answers the bubble menu it opened. */
    private static View menu(View bubble) {
        bubble.performLongClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Looks the dialog fragment up by tag, failing with the tag as message when absent, and
     * returns its dialog's decor view.
     */
    private static View dialog(Activity activity, String tag) {
        DialogFragment shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, shown);
        return shown.getDialog().getWindow().getDecorView();
    }

    /** The row as the list shows it. */
    private static View shown(ListView list, int position) {
        idle();
        // Children are indexed from the first visible position; a position that is not laid out
        // gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static View row(ListView list, int position) {
        // A null convert view makes the adapter build a new, detached view; the listeners it sets
        // still work when the tests click on it.
        return list.getAdapter().getView(position, null, list);
    }

    private static JSONArray pulled(JSONObject user) throws Exception {
        // The server's unreceived messages for the user, taken from its data array.
        return Server.post("/api/v1/message/pullUnreceivedMessage", user.getString("token"), "").getJSONArray("data");
    }

    private static JSONObject last(JSONArray messages) {
        // Expects a non-empty array; the newest pulled message is the last one.
        return messages.getJSONObject(messages.size() - 1);
    }

    private static long id(JSONObject user) {
        return user.getLongValue("userId");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted UI work finishes before the next
        // check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polling and its limit are left to AppHarness.waitUntil, with the chat as the label of
        // what is awaited.
        AppHarness.waitUntil("the chat", done);
    }
}
