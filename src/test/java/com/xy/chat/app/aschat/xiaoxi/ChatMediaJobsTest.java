/*
 * Robolectric tests of the chat screen's media and group paths, each run as a fresh signed-in user
 * with a server-side friend. Setup also sends a connectivity broadcast and grants recording and
 * storage permissions so the screens act as on an online device. Media is made as real files on
 * the shadow external storage and listed for MediaStore queries through DeviceRows; chats are
 * opened with openChat and every started activity is kept in started so close destroys them newest
 * first. Results are checked three ways: the friend's unreceived messages (last), the uploaded
 * bytes fetched back from the storage host (stored), and the app's local message records.
 */
package com.xy.chat.app.aschat.xiaoxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.AppHarness;
import com.xy.chat.app.aschat.DeviceRows;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.ShipingbofangActivity;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.config.GatewayConfig;
import com.xy.chat.app.aschat.group.Ui;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatAdapter;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import me.alnerix.imaging.EditPhotoEvent;
import me.alnerix.imaging.IMGEditActivity;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.Server;

/** Group chat, voice, picture, video and the photo viewer in the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobsTest {

    private JSONObject me, friend;
    private MainActivity main;
    /**
     * Each activity controller a test builds, in start order, so close can destroy them in
     * reverse.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void logInWithAFriend() throws Exception {
        // nanoTime mod one billion gives a name unlikely to exist on the server; "f" and "s"
        // prefixes derive the other accounts.
        String name = "m" + System.nanoTime() % 1000000000L;
        main = AppHarness.login(name);
        me = AppHarness.account(main);
        friend = Server.signUp("f" + name);
        Ui.befriend(me, friend);
        // the device is online (the sticky broadcast that a receiver gets when it registers)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        // The broadcast carries a connected Wi-Fi NetworkInfo, so receivers that watch
        // connectivity treat the device as online.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // Granted up front so recording and the album open without a permission prompt.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void close() {
        // Walks from the end, so a player or editor started from a chat is destroyed before that
        // chat.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!((android.app.Activity) started.get(i).get()).isDestroyed()) {
                started.get(i).pause().stop().destroy();
            }
        }
        main.getSupportFragmentManager().beginTransaction().remove(AppHarness.fragment(main, "mainFragment")).commitNow();
    }

    /** A text in a group reaches its members, a member who is no friend shows with his name, the header opens the group's info. */
    @Test
    public void groupChatReachesTheMembersAndOpensTheGroupInfo() throws Exception {
        // The stranger is a friend of friend only, never of me, which is what makes his name show
        // in the group.
        String strangerName = "s" + System.nanoTime() % 1000000000L;
        JSONObject stranger = Server.signUp(strangerName);
        Ui.befriend(friend, stranger);
        // friend creates the group with me and the stranger: three members, hence the header
        // checked as Team(3).
        long groupId = Server.post("/api/v1/user/group/chatGroup", friend.getString("token"),
                "ids=" + id(me) + "," + id(stranger) + "&groupname=Team").getJSONObject("data").getLongValue("id");
        XiaoxiActivity chat = openChat("Team");
        assertEquals("Team(3)", text(chat.findViewById(R.id.nickName)));

        ((EditText) chat.findViewById(R.id.editTextContent)).setText("hi all");
        chat.findViewById(R.id.buttonSend).performClick();
        // Both other members must pull the type 4 message with this group id and the text.
        for (JSONObject member : new JSONObject[] {friend, stranger}) {
            waitFor(() -> last(member, 4) != null);
            assertEquals(groupId, last(member, 4).getLongValue("groupId"));
            assertEquals("hi all", JSONObject.parseObject(last(member, 4).getString("content")).getString("contentText"));
        }

        Server.post("/api/v1/message/sendMessage", stranger.getString("token"),
                "groupId=" + groupId + "&type=4&receiptId=r&content={\"contentText\":\"from s\"}");
        ListView messages = chat.findViewById(R.id.xiaoxi_lv);
        // row(messages, -1) rebuilds the last row each poll, so the check sees the stranger's text
        // once it is stored.
        waitFor(() -> text(row(messages, -1).findViewById(R.id.content)).equals("from s"));
        TextView sender = row(messages, -1).findViewById(R.id.nickname);
        assertEquals(View.VISIBLE, sender.getVisibility());
        // Since he is no contact, the sender label shows his signup name.
        assertEquals(strangerName, text(sender));

        chat.findViewById(R.id.xiaoxiViewMore).performClick();
        idle();
        // The header button's transaction has run after idle, so the group info fragment can be
        // found by tag.
        assertNotNull(chat.getFragmentManager().findFragmentByTag("GroupInfoFragment"));
    }

    /** Hold to record, release to send the uploaded voice; a received voice is fetched, played and marked heard on both sides. */
    @Test
    public void voiceIsRecordedSentPlayedAndMarkedHeard() throws Exception {
        XiaoxiActivity chat = openChat(null);
        // Switches the input to voice mode; the hold button must then be visible.
        chat.findViewById(R.id.buttonSwitchVoiceSegmentOrText).performClick();
        View hold = chat.findViewById(R.id.buttonRecordVoiceSegment);
        assertEquals(View.VISIBLE, hold.getVisibility());
        // y 10 lies on the button, so this press starts recording and changes the label.
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        assertEquals("松开结束", text(hold));
        // Written after the press, as the recorder's cache folder must already exist for the file
        // to be created.
        byte[] voice = record(chat);
        // A real wait of 1.1 s makes the voice longer than a second; it is sent with length 1.
        Thread.sleep(1100);
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10));

        waitFor(() -> last(friend, 2) != null);
        JSONObject sent = JSONObject.parseObject(last(friend, 2).getString("content"));
        assertEquals(1, sent.getIntValue("length"));
        // The uploaded file must be exactly the bytes record put in the cache.
        assertArrayEquals(voice, stored(sent.getString("storagePath")));

        // Any source the player opens reports 1000 ms of media and no preparation delay, so
        // playback starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The friend sends back the same uploaded voice as type 2, so the app must fetch it from
        // storage.
        Server.post("/api/v1/message/sendMessage", friend.getString("token"),
                "userIdTo=" + id(me) + "&type=2&receiptId=v&content=" + sent.toJSONString());
        ListView messages = chat.findViewById(R.id.xiaoxi_lv);
        waitFor(() -> row(messages, -1).findViewById(R.id.voiceTips) != null);
        assertEquals(View.VISIBLE, row(messages, -1).findViewById(R.id.voiceTips).getVisibility());
        // A tap on the voice bubble downloads the file, plays it and marks it heard; the tip that
        // marks it unheard must go.
        row(messages, -1).findViewById(R.id.linearLayoutYuyin).performClick();
        waitFor(() -> newest().getFilePath() != null && ChatAdapter.getInstance().player.isPlaying());
        assertArrayEquals(voice, IOUtils.toByteArray(new FileInputStream(newest().getFilePath())));
        assertTrue(newest().getVoiceIsPlay());
        assertEquals(View.GONE, row(messages, -1).findViewById(R.id.voiceTips).getVisibility());
        // The heard mark reaches the friend on the generic-message endpoint.
        waitFor(() -> String.valueOf(Server.post("/api/v1/message/pullGenericMessage", friend.getString("token"), "")).contains("markVoiceAsRead"));
    }

    /** The rules: a voice released above the button is dropped, and one shorter than a second is not sent. */
    @Test
    public void voiceReleasedAboveTheButtonOrTooShortIsNotSent() throws Exception {
        XiaoxiActivity chat = openChat(null);
        ListView messages = chat.findViewById(R.id.xiaoxi_lv);
        // Row count before any attempt; neither voice below may add a row.
        int rows = messages.getAdapter().getCount();
        chat.findViewById(R.id.buttonSwitchVoiceSegmentOrText).performClick();
        View hold = chat.findViewById(R.id.buttonRecordVoiceSegment);
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        record(chat);
        Thread.sleep(1100);
        // y -40 is above the button, so the release cancels and a toast says so.
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -40));
        assertEquals("语音发送已取消", ShadowToast.getTextOfLatestToast());

        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        record(chat);
        // No wait between press and release, so the recording is under a second.
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10));
        // the "too short" notice, which closes itself after a second
        Dialog tooShort = ShadowDialog.getLatestDialog();
        assertTrue(tooShort.isShowing());
        assertNotNull(tooShort.findViewById(R.id.iamgeViewGrogress));
        // Advances looper time by two seconds, past the notice's one-second self-close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(tooShort.isShowing());

        // A real pause lets any send already under way finish before the row count and the
        // friend's pull are checked.
        Thread.sleep(1000);
        idle();
        assertEquals(rows, messages.getAdapter().getCount());
        assertNull(last(friend, 2));
    }

    /**
     * Pictures from the album picker (folder, original, preview) are uploaded and sent; the
     * friend's picture with its original opens in the photo viewer, which pages through the chat's
     * pictures, fetches the original and saves it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesAreSentFromTheAlbumAndViewedInThePhotoViewer() throws Exception {
        // Two pictures in different folders, 640×480 in Camera and 300×200 in Other, so the folder
        // filter can be seen.
        File camera = picture("DCIM/Camera/a.png", 640, 480), other = picture("Pictures/Other/b.png", 300, 200);
        // Rows handed to queries on the external images table; the file length must match the size
        // column.
        DeviceRows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE},
                new Object[] {other.getPath(), "b.png", 1700000200L, 2, "image/png", other.length()},
                new Object[] {camera.getPath(), "a.png", 1700000100L, 1, "image/png", camera.length()});
        XiaoxiActivity chat = openChat(null);
        chat.findViewById(R.id.buttonSwitchFunctionPanel).performClick();
        chat.findViewById(R.drawable.album).performClick();
        View picker = dialog(chat, "tupianxuanzeqiyoufuxuankuangFragment");
        GridView grid = picker.findViewById(R.id.gridViewTupianxuanzeqiyouFuxuankuang);
        // Before a folder is chosen the grid lists both pictures.
        assertEquals(2, grid.getAdapter().getCount());
        picker.findViewById(R.id.tvPictureFolderName).performClick();
        idle();
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.folderList);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            View folder = folders.getAdapter().getView(i, null, folders);
            // Each folder row is a TextView whose text starts with the folder name; only the
            // Camera row is clicked.
            if (text(folder).startsWith("Camera")) {
                folders.performItemClick(folder, i, i);
            }
        }
        idle();
        assertEquals("Camera", text(picker.findViewById(R.id.tvPictureFolderName)));
        assertEquals(1, grid.getAdapter().getCount());
        Thread.sleep(1000);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.checkBoxPicture).performClick();
        idle();
        // The send button shows picked count over the limit of nine.
        assertEquals("发送(1/9)", text(picker.findViewById(R.id.tupianFasong)));
        ((CompoundButton) picker.findViewById(R.id.checkBoxYuantu)).setChecked(true);
        Thread.sleep(1000);
        picker.findViewById(R.id.yulan).performClick();
        View preview = dialog(chat, "ImagePreviewFragment");
        // The preview must carry over the original flag set in the picker.
        assertTrue(((CompoundButton) preview.findViewById(R.id.cbOriginalSelected)).isChecked());
        preview.findViewById(R.id.tupianFasong).performClick();

        waitFor(() -> last(friend, 3) != null);
        JSONObject sent = JSONObject.parseObject(last(friend, 3).getString("content"));
        // The sent JSON keeps the picture's 640 width and the original flag, and the upload equals
        // the camera file byte for byte.
        assertEquals(640, sent.getIntValue("width"));
        assertTrue(sent.getBooleanValue("isOriginal"));
        assertArrayEquals(IOUtils.toByteArray(new FileInputStream(camera)), stored(sent.getString("storagePath")));

        // the friend sends the same picture back, with its original
        Server.post("/api/v1/message/sendMessage", friend.getString("token"), "userIdTo=" + id(me)
                + "&type=3&isOriginal=1&hasOrigin=true&receiptId=p&content=" + sent.toJSONString());
        ListView messages = chat.findViewById(R.id.xiaoxi_lv);
        // Waits until the newest item is the friend's, so newest() then names the received
        // picture.
        waitFor(() -> ((Message) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1)).getUserIdFrom() == id(friend));
        long received = newest().getId();
        row(messages, -1).findViewById(R.id.chatItemImageView).performClick();
        View viewer = dialog(chat, "ShowPhotoFragment");
        ViewPager pages = viewer.findViewById(R.id.vpShowPhotoAndVideo);
        // Two pages, the user's picture and the friend's; the viewer opens on the tapped one at
        // index 1.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        TextView original = viewer.findViewById(R.id.tvDownload);
        // The original button shows its fetch label only after the viewer has loaded the page.
        waitFor(() -> original.getVisibility() == View.VISIBLE && text(original).startsWith("查看原图("));
        original.performClick();
        waitFor(() -> "已下载".equals(text(original)));
        // The fetched original is stored as the message's file and must equal the camera picture.
        assertArrayEquals(IOUtils.toByteArray(new FileInputStream(camera)),
                IOUtils.toByteArray(new FileInputStream(Manager.getInstance().getMessageDao().getById(received).getFilePath())));

        // a long press on the page shown: the picture view keeps its listener and calls it from its own gesture timer
        View page = pages.getChildAt(0);
        // Each page is tagged with its message's local id, which confirms the page shown is the
        // received picture.
        assertEquals(received, page.getTag());
        ReflectionHelpers.<View.OnLongClickListener>getField(page, "onLongClickListener").onLongClick(page);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonsave_bottomsheetdialog).performClick();
        assertEquals("已保存到系统相册", ShadowToast.getTextOfLatestToast());
        // Saving writes exactly one file to the public Pictures folder, a copy of the original.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(IOUtils.toByteArray(new FileInputStream(camera)), IOUtils.toByteArray(new FileInputStream(saved[0])));

        // the page before is the user's own picture, which offers no original
        pages.setCurrentItem(0);
        idle();
        // The user's own picture offers no original, so the button turns invisible.
        assertEquals(View.INVISIBLE, original.getVisibility());
    }

    /** With nine pictures picked, a tenth opened in the preview and left unpicked does not stop the nine from going. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ninePicturesGoWhenATenthIsOnlyPreviewed() throws Exception {
        // Ten pictures, names 0 to 9, ids 1 to 10, with dates that fall by one per picture.
        Object[][] rows = new Object[10][];
        for (int i = 0; i < rows.length; i++) {
            File taken = picture("DCIM/Camera/" + i + ".png", 40, 30);
            rows[i] = new Object[] {taken.getPath(), i + ".png", 1700000100L - i, i + 1, "image/png", taken.length()};
        }
        DeviceRows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE}, rows);
        XiaoxiActivity chat = openChat(null);
        chat.findViewById(R.id.buttonSwitchFunctionPanel).performClick();
        chat.findViewById(R.drawable.album).performClick();
        View picker = dialog(chat, "tupianxuanzeqiyoufuxuankuangFragment");
        GridView grid = picker.findViewById(R.id.gridViewTupianxuanzeqiyouFuxuankuang);
        // Real 400 ms pauses between the nine taps on the checkboxes.
        for (int i = 0; i < 9; i++) {
            Thread.sleep(400);
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.checkBoxPicture).performClick();
        }
        idle();
        // Nine of nine is the limit, so a tenth cannot be picked.
        assertEquals("发送(9/9)", text(picker.findViewById(R.id.tupianFasong)));
        Thread.sleep(1000);
        // A tap on the image, not the checkbox, opens the tenth only for preview.
        grid.getAdapter().getView(9, null, grid).findViewById(R.id.imageViewPicture).performClick();
        dialog(chat, "ImagePreviewFragment").findViewById(R.id.tupianFasong).performClick();

        // Counts type 3 messages pending for the friend; exactly nine must arrive, none for the
        // tenth.
        waitFor(() -> {
            int pictures = 0;
            for (Object sent : Server.post("/api/v1/message/pullUnreceivedMessage", friend.getString("token"), "").getJSONArray("data")) {
                pictures += ((JSONObject) sent).getIntValue("type") == 3 ? 1 : 0;
            }
            return pictures == 9;
        });
    }

    /** A picture taken with the camera from the chat's panel goes through the editor, is uploaded and reaches the friend. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureTakenWithTheCameraIsSent() throws Exception {
        // The camera needs its permission and mounted external storage for the output file.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        XiaoxiActivity chat = openChat(null);
        chat.findViewById(R.id.buttonSwitchFunctionPanel).performClick();
        Thread.sleep(1000);
        chat.findViewById(R.drawable.camera).performClick();
        // The capture intent is recorded as started for result; its EXTRA_OUTPUT is the URI the
        // app wants filled.
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes its photo where the app asked
        try (OutputStream out = chat.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // An 800×600 PNG written to that URI stands for the photo, so the sent width must be
            // 800.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers RESULT_OK for the capture intent, which makes the app start the picture editor.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        Intent edit = editor(chat);
        // The editor is built by hand from its intent; its setup carries the photo on to upload.
        started.add(Robolectric.buildActivity(IMGEditActivity.class, edit).setup());

        waitFor(() -> last(friend, 3) != null);
        JSONObject sent = JSONObject.parseObject(last(friend, 3).getString("content"));
        assertEquals(800, sent.getIntValue("width"));
        // The uploaded bytes must equal the file at the editor's IMAGE_URI.
        assertArrayEquals(IOUtils.toByteArray(new FileInputStream(((Uri) edit.getParcelableExtra("IMAGE_URI")).getPath())),
                stored(sent.getString("storagePath")));
    }

    /** A picture edited from the album's preview is sent as edited. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureEditedInThePreviewIsSentEdited() throws Exception {
        // The edited file has a different size, 200×100, so a sent width of 200 proves the edited
        // one went.
        File taken = picture("DCIM/Camera/a.png", 640, 480), edited = picture("DCIM/Camera/a_edited.png", 200, 100);
        DeviceRows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE},
                new Object[] {taken.getPath(), "a.png", 1700000100L, 1, "image/png", taken.length()});
        XiaoxiActivity chat = openChat(null);
        chat.findViewById(R.id.buttonSwitchFunctionPanel).performClick();
        chat.findViewById(R.drawable.album).performClick();
        View picker = dialog(chat, "tupianxuanzeqiyoufuxuankuangFragment");
        GridView grid = picker.findViewById(R.id.gridViewTupianxuanzeqiyouFuxuankuang);
        Thread.sleep(1000);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.checkBoxPicture).performClick();
        Thread.sleep(1000);
        picker.findViewById(R.id.yulan).performClick();
        View preview = dialog(chat, "ImagePreviewFragment");
        preview.findViewById(R.id.tvEdit).performClick();
        Intent edit = editor(chat);
        // The editor must get the picked picture's own path.
        assertEquals(taken.getPath(), ((Uri) edit.getParcelableExtra("IMAGE_URI")).getPath());
        // what the editor hands back when the user has edited the picture
        EditPhotoEvent done = new EditPhotoEvent();
        done.imageUri = edited.getPath();
        // Posted on the default bus as the editor would; idle runs the preview's handler before
        // send is tapped.
        EventBus.getDefault().post(done);
        idle();
        preview.findViewById(R.id.tupianFasong).performClick();

        waitFor(() -> last(friend, 3) != null);
        JSONObject sent = JSONObject.parseObject(last(friend, 3).getString("content"));
        assertEquals(200, sent.getIntValue("width"));
        assertArrayEquals(IOUtils.toByteArray(new FileInputStream(edited)), stored(sent.getString("storagePath")));
    }

    /** A video of at most 30 s (over 8 MB, so compressed first) is picked, its thumbnail and the video are uploaded and sent; a received video is fetched and played. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videoIsPickedSentAndPlayed() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        File shortOne = new File(movies, "short.mp4"), longOne = new File(movies, "long.mp4");
        // 9 << 20 is 9,437,184 bytes: the header text padded with zeros to 9 MiB, over the 8 MB
        // mark.
        byte[] video = Arrays.copyOf("....ftypmp42 short video".getBytes(), 9 << 20);
        IOUtils.write(video, new FileOutputStream(shortOne));
        IOUtils.write("....ftypmp42 long video".getBytes(), new FileOutputStream(longOne));
        // what the device's decoder reads from the short video: its size, length and middle frame
        ShadowMediaMetadataRetriever.addMetadata(shortOne.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(shortOne.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // 12500 ms gives a sent length of 12 seconds and a row label of 00:12.
        ShadowMediaMetadataRetriever.addMetadata(shortOne.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12500");
        // The frame time is in microseconds: 6,250,000 µs is 6.25 s, the middle of 12.5 s.
        ShadowMediaMetadataRetriever.addFrame(shortOne.getPath(), 6250000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        String[] columns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT};
        // The long video's 31000 ms is over the 30 s limit; the short one is 12.5 s.
        DeviceRows.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                new Object[] {1, "long", null, null, "long.mp4", "video/mp4", longOne.getPath(), longOne.length(), 31000L, 320, 240},
                new Object[] {2, "short", null, null, "short.mp4", "video/mp4", shortOne.getPath(), shortOne.length(), 12500L, 320, 240});
        XiaoxiActivity chat = openChat(null);
        chat.findViewById(R.id.buttonSwitchFunctionPanel).performClick();
        chat.findViewById(R.drawable.video).performClick();
        GridView grid = dialog(chat, "ShipingXuanzeFragment").findViewById(R.id.gridViewVideoList);
        // The grid holds three items for the two listed videos.
        assertEquals(3, grid.getAdapter().getCount());
        // Position 0 is the long video, refused with a toast; position 1, the short one, is sent.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals("不支持发送超过30秒的视频", ShadowToast.getTextOfLatestToast());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);

        waitFor(() -> last(friend, 21) != null);
        JSONObject sent = JSONObject.parseObject(last(friend, 21).getString("content"));
        assertEquals(12, sent.getIntValue("length"));
        assertArrayEquals(video, stored(sent.getString("storagePath")));
        // The thumbnail is uploaded separately under imagePath and must not be empty.
        assertTrue(stored(sent.getString("imagePath")).length > 0);

        Server.post("/api/v1/message/sendMessage", friend.getString("token"),
                "userIdTo=" + id(me) + "&type=21&receiptId=v&content=" + sent.toJSONString());
        ListView messages = chat.findViewById(R.id.xiaoxi_lv);
        waitFor(() -> ((Message) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1)).getUserIdFrom() == id(friend));
        View row = row(messages, -1);
        assertEquals("00:12", text(row.findViewById(R.id.text_duration)));
        row.findViewById(R.id.imageViewChatVideo).performClick();
        // The tap starts the player activity; it is built from the recorded intent and kept for
        // close.
        ActivityController<ShipingbofangActivity> player = Robolectric.buildActivity(ShipingbofangActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup();
        started.add(player);
        VideoView screen = player.get().findViewById(R.id.videoView);
        waitFor(() -> shadowOf(screen).getVideoPath() != null);
        // The path handed to the video view is the downloaded file, which must equal the original
        // bytes.
        assertArrayEquals(video, IOUtils.toByteArray(new FileInputStream(shadowOf(screen).getVideoPath())));
    }

    /** The chat's newest message in the app's database. */
    private Message newest() throws Exception {
        // Asks the message table for the one newest record id of the chat with friend and loads
        // that record.
        long newest = Manager.getInstance().getMessageDao().listRecordsOnlyWithIdsReturn(id(friend), 0, 0, 1).get(0);
        return Manager.getInstance().getMessageDao().getById(newest);
    }

    private XiaoxiActivity openChat(String name) throws Exception {
        ListView conversations = main.findViewById(R.id.lv_chat_record);
        // A one-element array, so the lambda can hand back the index it finds.
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < conversations.getAdapter().getCount(); i++) {
                View row = conversations.getAdapter().getView(i, null, conversations);
                // A null name takes the first row; otherwise the row whose nickname matches
                // exactly.
                if (name == null || name.equals(text(row.findViewById(R.id.tv_chat_record_nickname)))) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The row is rebuilt from the adapter and clicked; the chat is then built from the next
        // started intent.
        conversations.getAdapter().getView(at[0], null, conversations).performClick();
        ActivityController<XiaoxiActivity> window = Robolectric.buildActivity(XiaoxiActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        started.add(window);
        idle();
        return window.get();
    }

    /** The intent that started the picture editor from the activity. */
    private static Intent editor(Activity activity) {
        idle();
        // Takes started intents in order until the editor's; others are dropped, and none left
        // fails the test.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(IMGEditActivity.class.getName())) {
                return started;
            }
        }
        throw new AssertionError("the editor was not started");
    }

    /** A picture file of that size under the device's external storage. */
    private static File picture(String path, int width, int height) throws Exception {
        // Under the shadow external storage, so MediaStore rows and pickers can point at it.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The content of the dialog fragment shown under the tag. */
    private static View dialog(android.app.Activity activity, String tag) {
        idle();
        // Fails naming the tag when no such dialog fragment is shown.
        DialogFragment shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, shown);
        // The decor view spans the whole dialog, so any view id in it can be found.
        return shown.getDialog().getWindow().getDecorView();
    }

    /** The newest message of the type that the user has not confirmed, or null. */
    private static JSONObject last(JSONObject user, int type) throws Exception {
        JSONArray all = Server.post("/api/v1/message/pullUnreceivedMessage", user.getString("token"), "").getJSONArray("data");
        // Scans from the end so the last entry of that type is returned.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getIntValue("type") == type) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static byte[] stored(String path) throws Exception {
        // Fetches the uploaded file from the storage host at OssUrl plus the relative path the
        // message carried.
        try (InputStream in = new URL(GatewayConfig.OssUrl + "/" + path).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /** The list's row at position (from the end when negative), as the adapter builds it. */
    private static View row(ListView list, int position) {
        // Negative positions count from the end: -1 on a list of 5 gives position 4.
        int at = position < 0 ? list.getAdapter().getCount() + position : position;
        return list.getAdapter().getView(at, null, list);
    }

    /** A touch at height y on the view (negative: above it). */
    private static MotionEvent touch(int action, float y) {
        // Down and event time are both now; x is fixed at 10 and meta state 0.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
    }

    /** What the microphone records into the recorder's file while the button is held. */
    private static byte[] record(XiaoxiActivity chat) throws Exception {
        byte[] voice = "#!AMR\n0123456789".getBytes();
        // FileOutputStream does not create folders, so this works only once the recorder has made
        // its cache folder on the press.
        IOUtils.write(voice, new FileOutputStream(new File(new File(chat.getExternalCacheDir(), "recorder"), "amr-voice-recorder-cache-file")));
        return voice;
    }

    private static long id(JSONObject user) {
        return user.getLongValue("userId");
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        AppHarness.waitUntil("the chat", done);
    }
}
