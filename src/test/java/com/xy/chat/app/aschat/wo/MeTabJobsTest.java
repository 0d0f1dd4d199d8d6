/*
 * Drives MainActivity end to end through the me tab against the test server: each test first calls
 * openMeTab, which signs up a fresh account, logs in through the login screen and sets the
 * activity, token, account and me fields the helpers use. Tests click real views, answer started
 * intents with receiveResult, then check the outcome either on screen or by querying the server
 * with the same token. Dialog screens are framework DialogFragments looked up by tag, and most
 * checks poll through waitFor because network replies arrive off the main thread. close runs after
 * every test to destroy MainFragment so nothing from one test reacts in the next.
 */
package com.xy.chat.app.aschat.wo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.AppHarness;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.ShipingbofangActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.wo.fragment.BalanceChangeRecordFragment;
import com.xy.chat.app.aschat.util.ApkVersionUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.wo.fragment.BlackListFragment;
import com.xy.chat.app.aschat.wo.fragment.ManualFragment;
import com.xy.chat.app.aschat.wo.fragment.ShoucangDetailFragment;
import com.xy.chat.app.aschat.wo.fragment.ShoucangFragment;

import com.yalantis.ucrop.UCropActivity;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.CheckBox;

import com.xy.chat.app.aschat.config.GatewayConfig;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.denglu.LoginFragment;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.FileEntity;
import com.xy.chat.app.aschat.wo.fragment.ShoucangPickerFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/** The me tab's jobs from MainActivity, logged in through the login screen. */
@RunWith(RobolectricTestRunner.class)
public class MeTabJobsTest {

    /**
     * Null when a test fails before openMeTab, which close checks before it touches fragments.
     */
    private MainActivity activity;
    /**
     * The logged-in session token read from preferences; every Server.post made on this user's
     * behalf passes it.
     */
    private String token;

    @After
    public void close() {
        // MainFragment's event buses stay registered until it is destroyed.
        if (activity != null && AppHarness.fragment(activity, "mainFragment") != null) {
            // commitNow removes the fragment at once, so it is destroyed before the activity
            // finishes; the idle then drains the lifecycle callbacks this queues.
            activity.getSupportFragmentManager().beginTransaction().remove(AppHarness.fragment(activity, "mainFragment")).commitNow();
            activity.finish();
            idle();
        }
    }

    @Test
    public void profileBalanceAndRechargeLink() throws Exception {
        String id = openMeTab();
        // Read from the server so the masked phone on screen can be compared with the real number.
        JSONObject self = Server.post("/api/v1/user/getUserInfo", token, "").getJSONObject("data");
        String phone = self.getString("phone");
        waitFor(() -> ("帐号: " + id).equals(text(R.id.zp_id)));
        // Keeps all but the last eight characters, masks four, and shows the last four:
        // "13800001234" becomes "138" + "****" + "1234".
        assertEquals(phone.substring(0, phone.length() - 8) + "****" + phone.substring(phone.length() - 4), text(R.id.wo_phone));
        // A freshly signed-up account shows a balance of "0.0".
        waitFor(() -> "0.0".equals(text(R.id.yue)));

        // The recharge button opens a browser-style ACTION_VIEW intent rather than an in-app
        // screen.
        activity.findViewById(R.id.officialRechange).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.kelo.example/appRecharge", browser.getDataString());

        // READ_CONTACTS is granted before the balance row is tapped; the test only checks that the
        // change-record dialog appears.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.findViewById(R.id.layoutYue).performClick();
        assertNotNull(shown(BalanceChangeRecordFragment.class));
    }

    @Test
    public void passwordChangeKeepsItsRule() throws Exception {
        openMeTab();
        // The password form is found by its tag "updatePwdFragment", not by its class name.
        activity.findViewById(R.id.wo_update_pwd_ln).performClick();
        View form = shown("updatePwdFragment").getView();
        ((EditText) form.findViewById(R.id.wo_old_pwd)).setText("secret1");
        ((EditText) form.findViewById(R.id.wo_new_pwd)).setText("abc12");
        // A 5-character new password is refused on the device with the 6–20 letters-and-digits
        // toast, the same bound as validPassword, so no request is sent.
        form.findViewById(R.id.wo_upodatepwd_btn).performClick();
        assertEquals("6到20位字母与数字组合", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.wo_new_pwd)).setText("secret2");
        form.findViewById(R.id.wo_upodatepwd_btn).performClick();
        // The form dismisses itself only after the server accepts the change.
        waitFor(() -> shown("updatePwdFragment") == null);
        // Logging in with the new password returning errorCode 0 shows that the server, not just
        // the screen, took the change.
        assertEquals(0, Server.post("/api/v1/auth/loginWithPassword", null, "user=" + account + "&password=secret2&deviceId=t")
                .getIntValue("errorCode"));
    }

    @Test
    public void favouritesFilterOpenAndDelete() throws Exception {
        openMeTab();
        // Adds one type 1 text favourite and one type 22 file favourite directly on the server,
        // each with URL-encoded JSON content.
        Server.post("/api/v1/user/favorite/add", token, "type=1&content=%7B%22contentText%22%3A%22%E4%BD%A0%E5%A5%BD%22%7D");
        Server.post("/api/v1/user/favorite/add", token, "type=22&content=%7B%22fileName%22%3A%22a.txt%22%2C%22size%22%3A3%2C%22storagePath%22%3A%22x%22%7D");
        activity.findViewById(R.id.layout_shoucang).performClick();
        View list = shown(ShoucangFragment.class).getView();
        ListView rows = list.findViewById(R.id.listview_shoucang);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        // The text filter narrows the two rows to one, which the detail screen below shows to be
        // the text item.
        list.findViewById(R.id.textView_text).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 1);

        // performItemClick needs a row view, so one is built from the adapter for position 0.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        View detail = shown(ShoucangDetailFragment.class).getView();
        assertEquals("你好", ((TextView) detail.findViewById(R.id.textView_wenzi_content)).getText().toString());
        // The function button opens a menu dialog; delete then asks for confirmation through a
        // second dialog with a define button.
        detail.findViewById(R.id.linearLayout_fun).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_shoucang_delete).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.define).performClick();
        // After the delete the server's list, queried with type=-1 as the test uses it, has one
        // entry left, and the detail dialog closes.
        waitFor(() -> Server.post("/api/v1/user/favorite/list", token, "page=1&type=-1").getJSONArray("data").size() == 1);
        waitFor(() -> shown(ShoucangDetailFragment.class) == null);
    }

    @Test
    public void blackListShowsABlockedUserWhoIsNoLocalContact() throws Exception {
        openMeTab();
        // nanoTime modulo 10^8 keeps the name short while making clashes between runs unlikely.
        String other = "bl" + System.nanoTime() % 100000000L;
        JSONObject them = Server.signUp(other);
        // The /test endpoint makes the other user send a friend request, which is then accepted
        // (status=1) and blacklisted (config=1) through the normal API.
        Server.ask("/test/friendRequest?fromId=" + them.getLongValue("userId") + "&toId=" + me.getLongValue("id"));
        JSONObject request = Server.post("/api/v1/user/friend/getFriendRequestList", token, "page=1").getJSONArray("data").getJSONObject(0);
        Server.post("/api/v1/user/friend/handleFriendRequest", token, "status=1&id=" + request.getLongValue("id"));
        Server.post("/api/v1/user/extend/setFriendIdBlackList", token, "config=1&friendId=" + them.getLongValue("userId"));

        activity.findViewById(R.id.layout_blackList).performClick();
        ListView rows = shown(BlackListFragment.class).getView().findViewById(R.id.listview_blackList);
        // The adapter is set only once the list has loaded, so it is null-checked before it is
        // counted.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        // The row shows the sign-up name of the blocked user even though nothing put that user in
        // the local contact table.
        assertEquals(other, ((TextView) row.findViewById(R.id.textView_blackListNickname)).getText().toString());
    }

    @Test
    public void manualVersionAndClearingChatRecords() throws Exception {
        openMeTab();
        activity.findViewById(R.id.manualLayout).performClick();
        shown(ManualFragment.class).getView().findViewById(R.id.applicationSetting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The manual screen's settings entry opens this app's own system settings page, addressed
        // by a "package:" data URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        activity.findViewById(R.id.wo_version_ln).performClick();
        // The version dialog's title is "Version" followed by the running app version.
        assertEquals("Version" + ApkVersionUtils.getCurrentVersion(),
                ((TextView) shown("versionFragment").getView().findViewById(R.id.wo_versionTitle)).getText().toString());

        activity.findViewById(R.id.wo_clean_ln).performClick();
        idle();
        // Confirming the clear-records dialog ends with the "清理成功" toast, checked after the idle
        // lets the work finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.define).performClick();
        idle();
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast());

    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarFromTheGalleryIsCroppedUploadedAndSaved() throws Exception {
        openMeTab();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity.findViewById(R.id.wo_touxiang).performClick();
        idle();
        // The gallery choice starts ACTION_PICK for a result; the test answers it with a file URI
        // to a 400×300 JPEG in the cache folder.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_pic).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = new File(activity.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        cropAndUpload();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarFromTheCameraIsCroppedUploadedAndSaved() throws Exception {
        openMeTab();
        // Only the camera and storage permissions are granted here; the gallery test also grants
        // READ_EXTERNAL_STORAGE.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.wo_touxiang).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes its photo where the app asked
        try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is null, so the app has to read the photo from the EXTRA_OUTPUT URI it
        // chose itself.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        cropAndUpload();
    }

    /** Crops the picture in the cropper the app opened; waits until the server has the new avatar. */
    private void cropAndUpload() throws Exception {
        idle();

        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The cropper is built from the exact intent the app sent, so it crops the picture the app
        // passed on.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        idle();
        // Hands the cropper's own result code and data back to MainActivity, as if the cropper had
        // returned.
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The server's avatarThumbnail becoming non-null is the signal that the cropped picture
        // was uploaded and saved.
        waitFor(() -> Server.post("/api/v1/user/getUserInfo", token, "").getJSONObject("data").getString("avatarThumbnail") != null);
    }

    @Test
    public void inviteAContactBySms() throws Exception {
        openMeTab();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.findViewById(R.id.inviteuser).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // One fake contact with id "7" is served at its content URI, with a phone flag of "1" so
        // the app goes on to query the phone table.
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        shadowOf(activity.getContentResolver()).setCursor(contact, cursor(new String[] {ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts._ID}, "Ann", "1", "7"));
        // The phone-table cursor holds the single number the SMS must be addressed to.
        shadowOf(activity.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, "13800000007"));
        // The invite text is fetched first so the SMS body can be compared with what the server
        // returns.
        String text = Server.post("/api/v1/userinfo/getInviteFriendsMsg", token, "").getString("data");
        // the user takes a moment to pick a contact
        for (int i = 0; i < 20; i++) {
            // Twenty 50 ms pauses with idles let about one second pass on the wall clock before
            // the pick result arrives.
            Thread.sleep(50);
            idle();
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS goes to the picked contact's number as an smsto: URI and carries the server's
        // invite text as "sms_body".
        assertEquals("smsto:13800000007", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));
    }

    @Test
    public void aFavouriteIsSentToAFriendAndAFavouritePictureSaved() throws Exception {
        openMeTab();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JSONObject friend = Server.signUp("fv" + account);
        long friendId = friend.getLongValue("userId");
        // Here the /test endpoint answers the request id directly, so it goes straight into
        // handleFriendRequest.
        String request = Server.ask("/test/friendRequest?fromId=" + friendId + "&toId=" + me.getLongValue("id"));
        Server.post("/api/v1/user/friend/handleFriendRequest", token, "id=" + request + "&status=1");
        // Waits until the accepted friend is in the local contact table, so the send picker has a
        // row for them.
        waitFor(() -> Manager.getInstance().getLianxirenDao().getByLianxirenId(friendId) != null);
        Server.post("/api/v1/user/favorite/add", token, "type=1&content=%7B%22contentText%22%3A%22saved%22%7D");
        // The picture favourite points at bytes uploaded to the file host, so saving it later can
        // be checked byte for byte.
        favourite(3, "{\"storagePath\":\"" + upload("fav.jpg", "picture bytes".getBytes()) + "\"}");

        activity.findViewById(R.id.layout_shoucang).performClick();
        ListView rows = shown(ShoucangFragment.class).getView().findViewById(R.id.listview_shoucang);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        // The list shows the newest first: row 1 is the text favourite added first and row 0 the
        // picture added after it.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        shown(ShoucangDetailFragment.class).getView().findViewById(R.id.linearLayout_fun).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_shoucang_send).performClick();
        View picker = shown(ShoucangPickerFragment.class).getView();
        ListView friends = picker.findViewById(R.id.listView_lianxiren);
        // Clicking the row view built by the adapter selects that friend; send then forwards the
        // favourite as a chat message.
        friends.getAdapter().getView(0, null, friends).performClick();
        picker.findViewById(R.id.textView_send).performClick();
        // The friend's pull of unreceived messages holding "saved" proves the message reached the
        // server.
        waitFor(() -> Server.post("/api/v1/message/pullUnreceivedMessage", friend.getString("token"), "").toJSONString().contains("saved"));

        shown(ShoucangDetailFragment.class).dismiss();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The pictures folder is emptied first, so the only file in it afterwards is the one this
        // save wrote.
        FileUtils.deleteQuietly(album);
        View detail = shown(ShoucangDetailFragment.class).getView();
        // The loading animation hides once the picture is shown, and saving is done only after
        // that.
        waitFor(() -> detail.findViewById(R.id.imageViewAnimation).getVisibility() == View.GONE);
        detail.findViewById(R.id.linearLayout_fun).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_save).performClick();
        assertEquals("已保存到系统相册", ShadowToast.getTextOfLatestToast());
        // The saved file holds exactly the uploaded bytes, so the picture is copied as downloaded,
        // not re-encoded.
        assertArrayEquals("picture bytes".getBytes(), FileUtils.readFileToByteArray(album.listFiles()[0]));
    }

    @Test
    public void aFavouriteIsSentToAGroupOnceATargetIsPicked() throws Exception {
        openMeTab();
        JSONObject friend = Server.signUp("fg" + account);
        String request = Server.ask("/test/friendRequest?fromId=" + friend.getLongValue("userId") + "&toId=" + me.getLongValue("id"));
        Server.post("/api/v1/user/friend/handleFriendRequest", token, "id=" + request + "&status=1");
        // The friend creates a group named "G" containing this user; the reply's data.id is the
        // group id.
        long groupId = Server.post("/api/v1/user/group/chatGroup", friend.getString("token"), "ids=" + me.getLongValue("id") + "&groupname=G")
                .getJSONObject("data").getLongValue("id");
        // The group must be in the local group table before the picker can list it as a target.
        waitFor(() -> Manager.getInstance().getChatGroupDao().findByGroupId(groupId) != null);
        favourite(1, "{\"contentText\":\"for the group\"}");

        activity.findViewById(R.id.layout_shoucang).performClick();
        ListView rows = shown(ShoucangFragment.class).getView().findViewById(R.id.listview_shoucang);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        shown(ShoucangDetailFragment.class).getView().findViewById(R.id.linearLayout_fun).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_shoucang_send).performClick();
        View picker = shown(ShoucangPickerFragment.class).getView();
        ListView targets = picker.findViewById(R.id.listView_lianxiren);
        picker.findViewById(R.id.textView_send).performClick();
        // Sending with no target picked only shows a toast, and the picker stays open.
        assertEquals("没有选择好友与群聊", ShadowToast.getTextOfLatestToast());
        assertNotNull(shown(ShoucangPickerFragment.class));
        // The group is the last row of the picker, after the friends.
        View group = targets.getAdapter().getView(targets.getAdapter().getCount() - 1, null, targets);
        assertEquals("G", text(group, R.id.forwardPickerRowNickname));
        group.performClick();
        picker.findViewById(R.id.textView_send).performClick();
        waitFor(() -> Server.post("/api/v1/message/pullUnreceivedMessage", friend.getString("token"), "").toJSONString().contains("for the group"));
        JSONArray pulled = Server.post("/api/v1/message/pullUnreceivedMessage", friend.getString("token"), "").getJSONArray("data");
        // The last pulled message is the one just sent; it arrives as type 4 with the group's id,
        // and its content JSON keeps the favourite's contentText.
        JSONObject sent = pulled.getJSONObject(pulled.size() - 1);
        assertEquals("for the group", JSONObject.parseObject(sent.getString("content")).getString("contentText"));
        assertEquals(4, sent.getIntValue("type"));
        assertEquals(groupId, sent.getLongValue("groupId"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void favouriteVoicePlaysAndStopsVideoPlaysAndFileIsDownloadedAndOpened() throws Exception {
        openMeTab();
        // the device is online (the sticky broadcast that a receiver gets when it registers)
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every media source reports a 1000 ms duration with no preparation delay, so the shadow
        // player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
        // A solid red thumbnail lets the test tell the loaded video preview apart from any
        // placeholder by one pixel.
        Bitmap red = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        red.compress(Bitmap.CompressFormat.PNG, 100, thumbnail);
        // Added in the order file, video, voice; with newest first, the rows are voice at 0, video
        // at 1 and file at 2.
        favourite(22, "{\"fileName\":\"notes.txt\",\"size\":\"5B\",\"storagePath\":\"" + upload("notes.txt", "notes".getBytes()) + "\"}");
        favourite(21, "{\"length\":3,\"storagePath\":\"" + upload("clip.mp4", "video bytes".getBytes())
                + "\",\"imagePath\":\"" + upload("clip.png", thumbnail.toByteArray()) + "\"}");
        String voicePath = upload("hi.amr", "voice bytes".getBytes());
        favourite(2, "{\"length\":2,\"storagePath\":\"" + voicePath + "\"}");
        activity.findViewById(R.id.layout_shoucang).performClick();
        ListView rows = shown(ShoucangFragment.class).getView().findViewById(R.id.listview_shoucang);
        waitFor(() -> rows.getAdapter().getCount() == 3);

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShoucangDetailFragment voice = (ShoucangDetailFragment) shown(ShoucangDetailFragment.class);
        // The voice length from the content JSON is shown with a seconds suffix, so 2 becomes
        // "2秒".
        assertEquals("2秒", text(voice.getView(), R.id.textView_shoucang_yuyin_length));
        voice.getView().findViewById(R.id.linearLayout_voice).performClick();
        // Playing starts asynchronously, after the voice is fetched; a second tap stops it at
        // once.
        waitFor(() -> voice.player.isPlaying());
        voice.getView().findViewById(R.id.linearLayout_voice).performClick();
        assertFalse(voice.player.isPlaying());
        // The fetched voice is stored in the app's voice folder under the last segment of its
        // storage path; the app's FileUtils is fully qualified because Apache's FileUtils is
        // imported.
        assertArrayEquals("voice bytes".getBytes(), FileUtils.readFileToByteArray(new File(com.xy.chat.app.aschat.util.FileUtils.getVoiceStoragePath(), voicePath.substring(voicePath.lastIndexOf('/') + 1))));
        voice.dismiss();

        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        ImageView video = shown(ShoucangDetailFragment.class).getView().findViewById(R.id.imageView_shouchang_shiping);
        // The preview counts as loaded only when it is a bitmap whose pixel at (5, 5) is the
        // thumbnail's red.
        waitFor(() -> video.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) video.getDrawable()).getBitmap().getPixel(5, 5) == 0xFFFF0000);
        video.performClick();
        // Tapping the preview starts the player activity, which the test builds from that intent
        // and runs through setup.
        ActivityController<ShipingbofangActivity> player = Robolectric.buildActivity(ShipingbofangActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        VideoView screen = player.get().findViewById(R.id.videoView);
        // The video path is set asynchronously, and the file at that path must hold the uploaded
        // video bytes.
        waitFor(() -> shadowOf(screen).getVideoPath() != null);
        assertArrayEquals("video bytes".getBytes(), FileUtils.readFileToByteArray(new File(shadowOf(screen).getVideoPath())));
        // The player activity is taken through pause, stop and destroy so it is released before
        // the next row is opened.
        player.pause().stop().destroy();
        shown(ShoucangDetailFragment.class).dismiss();

        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        View file = shown(ShoucangDetailFragment.class).getView();
        assertEquals("notes.txt", text(file, R.id.textViewFileName));
        file.findViewById(R.id.button_download).performClick();
        // Once downloaded, the open button appears and the download button is hidden.
        waitFor(() -> file.findViewById(R.id.button_open).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, file.findViewById(R.id.button_download).getVisibility());
        file.findViewById(R.id.button_open).performClick();
        // The started intent wraps the real view intent in EXTRA_INTENT, so that is where the
        // action, type and data are checked.
        Intent open = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // The data URI goes through the content resolver and must return the downloaded bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(open.getData())) {
            assertArrayEquals("notes".getBytes(), IOUtils.toByteArray(in));
        }
    }

    @Test
    public void logoutAndDestroyingTheAccountFromTheMeTab() throws Exception {
        openMeTab();
        activity.findViewById(R.id.wo_esc).performClick();
        idle();
        // Logout is picked from the exit dialog, and the app returns to the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_logout).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.layoutFrameContentMain) instanceof LoginFragment);
        // After logout the server rejects the old token with errorCode 90001.
        assertEquals(90001, Server.post("/api/v1/user/getUserInfo", token, "").getIntValue("errorCode"));

        ((EditText) activity.findViewById(R.id.userName)).setText(account);
        ((EditText) activity.findViewById(R.id.pwd)).setText("secret1");
        ((CheckBox) activity.findViewById(R.id.cbXieyi)).setChecked(true);
        activity.findViewById(R.id.login).performClick();
        waitFor(() -> activity.findViewById(R.id.destroyAccountLayout) != null);
        ((ViewPager) activity.findViewById(R.id.fragment_vp)).setCurrentItem(3);
        idle();
        activity.findViewById(R.id.destroyAccountLayout).performClick();
        idle();
        // The destroy-account dialog is confirmed, and the app must land on the login screen
        // again.
        ShadowDialog.getLatestDialog().findViewById(R.id.define).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.layoutFrameContentMain) instanceof LoginFragment);
        // no "logged out elsewhere" notice follows the user's own choice
        assertNull(ShadowToast.getTextOfLatestToast());
        // No dialog is left showing after the account is destroyed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A non-zero errorCode shows the destroyed account can no longer log in with its password.
        assertNotEquals(0, Server.post("/api/v1/auth/loginWithPassword", null, "user=" + account + "&password=secret1&deviceId=t")
                .getIntValue("errorCode"));
    }

    /**
     * Builds a one-row cursor whose values line up by position with the given column names.
     */
    private static RoboCursor cursor(String[] columns, Object... row) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(columns));
        cursor.setResults(new Object[][] {row});
        return cursor;
    }

    /**
     * Set by openMeTab; used to form other users' names and to log in again.
     */
    private String account;
    /**
     * The server's user info for this account; its id is used in friend and group requests, and
     * its ossToken authorises uploads.
     */
    private JSONObject me;

    /** Signs up, logs in through the login screen and selects the me tab; answers the account id. */
    private String openMeTab() throws Exception {
        account = "me" + System.nanoTime() % 100000000L;
        // AppHarness does the sign-up and screen login and returns the running MainActivity.
        activity = AppHarness.login(account);
        token = MySharedPreferences.getToken(activity);
        // Fetched once here so later steps can read the user's id and ossToken without another
        // request.
        me = Server.post("/api/v1/user/getUserInfo", token, "").getJSONObject("data");
        ((ViewPager) activity.findViewById(R.id.fragment_vp)).setCurrentItem(3);
        idle();
        return account;
    }

    /** Puts the bytes on the file host; answers their storage path. */
    private String upload(String name, byte[] bytes) throws Exception {
        // The bytes are written to a cache file first because the upload sends a file.
        File file = new File(activity.getCacheDir(), name);
        FileUtils.writeByteArrayToFile(file, bytes);
        FileEntity upload = new FileEntity();
        upload.setFileName(name);
        upload.setFile(file);
        // The file-host reply is a storage path string, which the tests put into favourite content
        // as storagePath.
        return RestClient.getInstance().postAndReturnString(GatewayConfig.OssUrl + "/api/v1/oss/putObject", null, me.getString("ossToken"), upload);
    }

    private void favourite(int type, String content) throws Exception {
        // The content JSON is URL-encoded into the form body; the tests pass 1 with contentText, 2
        // for voice, 3 for a picture, 21 for video with a thumbnail and 22 for a file.
        Server.post("/api/v1/user/favorite/add", token, "type=" + type + "&content=" + URLEncoder.encode(content, "UTF-8"));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Uses the class's simple name as the tag, so it finds only dialogs that the app showed under
     * that name.
     */
    private DialogFragment shown(Class<? extends DialogFragment> type) {
        return shown(type.getSimpleName());
    }

    private DialogFragment shown(String tag) {
        idle();
        // The idle first commits pending show or dismiss transactions; the lookup is on the
        // framework fragment manager and returns null once the dialog is gone, which waitFor
        // checks use.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is how clicks' posted work and fragment
        // transactions complete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polling is left to AppHarness.waitUntil, labelled "the screen" in its failure message.
        AppHarness.waitUntil("the screen", done);
    }
}
