/*
 * Drives the broadcast-list chat screen (QunfaActivity) under Robolectric against the replacement
 * server. openList must run first in each test: it sets b, c, listId, main and chat, grants
 * storage permissions and opens the chat through openChat. Media is put into the device's media
 * store with media and sent through the panel cells that tapPanel finds. Each test then checks
 * results by pulling each member's undelivered messages and downloading the stored bytes from the
 * file host. closeAll runs after every test.
 */
package com.xy.chat.app.aschat.group;

import static com.xy.chat.app.aschat.group.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.QunfaActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.config.GatewayConfig;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import me.rosuh.filepicker.FilePickerActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import server.Server;

/** The broadcast chat: picture, video and file from the panel, recall and resend. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastChatJobsTest {

    /**
     * The two members' sign-up answers, carrying the userId and token used to pull what reached
     * them.
     */
    private JSONObject b, c;
    /**
     * Server id of the broadcast list. It is also folded into the document's file name and the
     * late message's receipt id.
     */
    private long listId;
    private MainActivity main;
    private QunfaActivity chat;

    @After
    public void close() throws Exception {
        closeAll();
    }

    /** Logs in with two friends on one broadcast list and opens its chat. */
    private void openList() throws Exception {
        String name = unique("q");
        JSONObject me = Server.signUp(name);
        b = Server.signUp(unique("b"));
        c = Server.signUp(unique("c"));
        befriend(me, b);
        befriend(me, c);
        // The list is created directly on the server with both friends' ids, comma separated, so
        // only the chat screen goes through the UI.
        listId = Server.post("/api/v1/user/group/addBroadcastGroup", me.getString("token"),
                "ids=" + b.getLong("userId") + "," + c.getLong("userId") + "&groupName=Q").getJSONObject("data").getLongValue("id");
        main = login(name, 1);
        // Grants both storage permissions up front, because the picture, video and file steps read
        // and write external storage.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.layout_qunzhushou).performClick();
        idle(300);
        openChat();
    }

    private void openChat() throws Exception {
        // Row 0 is the user's only broadcast list; the next activity started is its chat.
        tapRow((ListView) dialog(main, "QunfaFragment").findViewById(R.id.lv_core_list), 0);
        chat = next(main, QunfaActivity.class);
    }

    /** Opens the panel and taps its cell labelled label. */
    private void tapPanel(String label) throws Exception {
        // Shows the function panel before searching it for the labelled cell.
        chat.findViewById(R.id.buttonSwitchFunctionPanel).performClick();
        find((ViewGroup) chat.findViewById(R.id.tableRowChatFunctionPanel), label).performClick();
        idle(300);
    }

    /**
     * Searches depth first for a TextView whose text equals label. It returns the group that
     * directly holds that TextView, which is the cell to click, not the label itself. It returns
     * null when nothing matches.
     */
    private static View find(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && label.contentEquals(((TextView) child).getText())) {
                return group;
            }
            View found = child instanceof ViewGroup ? find((ViewGroup) child, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static File write(String name, byte[] bytes) throws Exception {
        // Written under external storage so that the file picker below can list the file by name.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileUtils.writeByteArrayToFile(file, bytes);
        return file;
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A new bitmap is zero-filled, so this is a blank JPEG at quality 90. Only its exact bytes
        // matter, because they are later compared with what the file host stores.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Puts a file into the device's media store, as a camera would; answers where it lies. */
    private File media(Uri collection, String mime, byte[] bytes, ContentValues values) throws Exception {
        // Uses the chat's resolver, so this works only after openList.
        ContentResolver resolver = chat.getContentResolver();
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.SIZE, bytes.length);
        // insert creates the media-store row, and writing through openOutputStream fills in the
        // file. Querying DATA then returns the file path the row points at, which the video step
        // needs for its metadata.
        Uri item = resolver.insert(collection, values);
        try (OutputStream out = resolver.openOutputStream(item)) {
            out.write(bytes);
        }
        try (Cursor found = resolver.query(item, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            found.moveToFirst();
            return new File(found.getString(0));
        }
    }

    private static JSONArray pulled(JSONObject member) throws Exception {
        // Fetches what the server still holds undelivered for member, as that member's client
        // would.
        return Server.post("/api/v1/message/pullUnreceivedMessage", member.getString("token"), "").getJSONArray("data");
    }

    /** The bytes stored on the file host under the message's key. */
    private static byte[] stored(JSONObject message, String key) throws Exception {
        // content is itself a JSON string, and key picks a path inside it, such as storagePath for
        // the media or imagePath for a video's cover.
        String path = JSONObject.parseObject(message.getString("content")).getString(key);
        // Stored paths are relative to GatewayConfig.OssUrl.
        try (InputStream in = new URL(GatewayConfig.OssUrl + "/" + path).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    @Test
    public void pictureVideoAndFileFromThePanelReachEachMember() throws Exception {
        openList();
        byte[] picture = jpeg(64, 48);
        // Only one picture is in the media store, so grid cell 0 is that picture.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", picture, new ContentValues());
        tapPanel("相册");
        View album = dialog(chat, "QunfaTupianxuanzeqiyoufuxuankuangFragment");
        GridView grid = album.findViewById(R.id.gridViewTupianxuanzeqiyouFuxuankuang);
        // getView with a null convertView builds cell 0 afresh, and clicking its check box selects
        // the picture before Send.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.checkBoxPicture).performClick();
        album.findViewById(R.id.tupianFasong).performClick();
        idle(2000);

        // 9 << 20 is 9,437,184 bytes, and Arrays.copyOf pads the short text with zeros up to that
        // length.
        byte[] video = Arrays.copyOf("video bytes".getBytes(), 9 << 20); // over 8 MB, so compressed first
        ContentValues length = new ContentValues();
        // The media-store row and the metadata retriever below get the same description, 5000 ms
        // at 32x24, so whichever source the app reads agrees.
        length.put(MediaStore.Video.Media.DURATION, 5000);
        length.put(MediaStore.Video.Media.WIDTH, 32);
        length.put(MediaStore.Video.Media.HEIGHT, 24);
        String videoPath = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", video, length).getPath();
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
        // 2,500,000 µs is 2.5 s, half of the 5000 ms duration. The check below needs only that
        // imagePath holds some bytes.
        ShadowMediaMetadataRetriever.addFrame(videoPath, 2500000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        tapPanel("视频");
        GridView videos = dialog(chat, "ShipingXuanzeFragment").findViewById(R.id.gridViewVideoList);
        // Clicks the first and only video in the picker grid.
        videos.performItemClick(videos.getAdapter().getView(0, null, videos), 0, 0);
        idle(3000);

        byte[] document = "a plain document".getBytes();
        File documentFile = write("f" + listId + ".txt", document);
        tapPanel("文件");
        // The File cell starts an activity for a result. The test builds that picker from the same
        // intent and clicks the entry whose name matches, then hands RESULT_OK back to the chat.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        // The picker's list is the first child of its content view.
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (documentFile.getName().equals(files.getAdapter().getItem(i))) {
                files.performItemClick(null, i, i);
            }
        }
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, null);
        idle(2000);

        // Each member's messages are keyed by type, and the asserts show which type carries which
        // item: 3 is the picture, 21 the video and 22 the file. A later message of the same type
        // would replace an earlier one in the map.
        for (JSONObject member : new JSONObject[] {b, c}) {
            java.util.Map<Integer, JSONObject> got = new java.util.HashMap<>();
            for (Object m : pulled(member)) {
                got.put(((JSONObject) m).getInteger("type"), (JSONObject) m);
            }
            assertArrayEquals(picture, stored(got.get(3), "storagePath"));
            assertArrayEquals(video, stored(got.get(21), "storagePath"));
            // A video message also carries an uploaded cover under imagePath.
            assertTrue(stored(got.get(21), "imagePath").length > 0);
            assertEquals(documentFile.getName(), JSONObject.parseObject(got.get(22).getString("content")).getString("fileName"));
            assertArrayEquals(document, stored(got.get(22), "storagePath"));
        }
    }

    @Test
    public void aBroadcastIsRecalledFromEveryMemberAndAFailedOneResent() throws Exception {
        openList();
        ((EditText) chat.findViewById(R.id.editTextContent)).setText("oops");
        chat.findViewById(R.id.buttonSend).performClick();
        ListView messages = chat.findViewById(R.id.xiaoxi_lv);
        // Waits up to 40 × 250 ms, 10 s in all, until the stored row for "oops" has a messageId,
        // and only then recalls it.
        for (int i = 0; i < 40 && Manager.getInstance().getMessageDao().queryChatRecord("oops").get(0).getMessageId() == null; i++) {
            idle(250);
        }
        // The last adapter row is the newest message. A long click on its content opens the menu
        // dialog whose recall item is tapped next.
        View row = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages);
        row.findViewById(R.id.content).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewChehui).performClick();
        idle(1500);
        // After the recall the chat shows no messages.
        assertEquals(0, messages.getAdapter().getCount());
        for (JSONObject member : new JSONObject[] {b, c}) {
            JSONArray got = pulled(member);
            // Each member's newest pulled message must carry status 2.
            assertEquals(2, got.getJSONObject(got.size() - 1).getIntValue("status"));
        }

        // A message still unsent two minutes after it was written shows the failed icon; a tap sends it again.
        Message unsent = new Message();
        unsent.setUserIdFrom(com.xy.chat.app.aschat.util.MySharedPreferences.getUserId(chat));
        unsent.setGroupId(listId);
        unsent.setType(1);
        unsent.setContent("{\"contentText\":\"late\"}");
        // The receipt id includes listId, so it differs for each list.
        unsent.setReceiptId("late-" + listId);
        // 121,000 ms is 2 minutes 1 second, just past the limit.
        unsent.setCreateTime(new Date(System.currentTimeMillis() - 121000));
        // The message is stored only in the local DAO, so the server has never received it.
        Manager.getInstance().getMessageDao().add(Arrays.asList(unsent));
        // Leaving and reopening the chat lets it read the new row in.
        chat.findViewById(R.id.tv_back).performClick();
        openChat();
        messages = chat.findViewById(R.id.xiaoxi_lv);
        View failed = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages).findViewById(R.id.imageViewSentFail);
        assertEquals(View.VISIBLE, failed.getVisibility());
        failed.performClick();
        idle(2000);
        // The same row, looked up by unsent's id, must now read 1.
        assertEquals(1, Manager.getInstance().getMessageDao().getById(unsent.getId()).getIsSendOut());
        for (JSONObject member : new JSONObject[] {b, c}) {
            JSONArray got = pulled(member);
            assertTrue(got.getJSONObject(got.size() - 1).getString("content").contains("late"));
        }
    }

    @Test
    public void thePickersRefuseAThirdPictureAndAVideoOverThirtySeconds() throws Exception {
        openList();
        // Three pictures, one more than the album allows.
        for (int i = 0; i < 3; i++) {
            media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", jpeg(8, 8), new ContentValues());
        }
        tapPanel("相册");
        View album = dialog(chat, "QunfaTupianxuanzeqiyoufuxuankuangFragment");
        GridView grid = album.findViewById(R.id.gridViewTupianxuanzeqiyouFuxuankuang);
        for (int i = 0; i < 3; i++) {
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.checkBoxPicture).performClick();
            idle(400);
        }
        // The third tap is refused with this toast, and the send button's counter stays at 2/2.
        assertEquals("最多选择2张", ShadowToast.getTextOfLatestToast());
        assertEquals("发送(2/2)", ((TextView) album.findViewById(R.id.tupianFasong)).getText().toString());
        // Closes the album before the video check.
        album.findViewById(R.id.tv_back).performClick();

        ContentValues length = new ContentValues();
        // 31000 ms is one second over the 30 seconds that the toast names.
        length.put(MediaStore.Video.Media.DURATION, 31000);
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", "long".getBytes(), length);
        tapPanel("视频");
        GridView videos = dialog(chat, "ShipingXuanzeFragment").findViewById(R.id.gridViewVideoList);
        videos.performItemClick(videos.getAdapter().getView(0, null, videos), 0, 0);
        idle(500);
        assertEquals("不支持发送超过30秒的视频", ShadowToast.getTextOfLatestToast());
        // Nothing was sent, so the message list stays empty.
        assertEquals(0, ((ListView) chat.findViewById(R.id.xiaoxi_lv)).getAdapter().getCount());
    }
}
