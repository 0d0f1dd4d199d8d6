/*
 * Uploads a chat attachment to the OSS gateway and then passes the message on for sending. For a
 * new upload, onBeforeExecute saves a pending message row with status 0, writes the row id back
 * into the event and posts events that show it in the chat. doExecute picks the local file and
 * posts it with the stored ossToken. onSuccess merges the returned storage path and per-type
 * metadata into the content JSON, saves the row and posts a SendMessageEvent. For types 31 and 21,
 * the first pass uploads a thumbnail and re-posts a ReUploadFileToOssEvent for the second file,
 * and any failure marks the row and shows a toast.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.config.GatewayConfig;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.AbstractEventBus;
import com.xy.chat.app.aschat.event.DefaultAsyncTask;
import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.FileEntity;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatAdapter;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatRecordAdapter;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;

import java.io.File;
import java.net.ConnectException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class UploadFileToOssEventBus extends AbstractEventBus {

    /**
     * Both subscribers run on the main thread and start a separate task for each event, so every
     * task keeps its own event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadFileEvent(UploadFileToOssEvent event) {
        // The event goes both to the constructor, where the callbacks read it, and to execute,
        // where doExecute receives it as its parameter.
        new UploadFileTask(event).execute(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReUploadFileEvent(ReUploadFileToOssEvent event) {
        new UploadFileTask(event).execute(event);
    }

    /**
     * Static, so a task holds no reference to the bus instance that created it.
     */
    static class UploadFileTask extends DefaultAsyncTask {

        private Event event;
        private MessageDao messageDao;

        UploadFileTask(Event event) {
            this.event = event;
            if (messageDao == null) messageDao = Manager.getInstance().getMessageDao();
        }

        @Override
        protected void onBeforeExecute() {
            try {
                // Only a new upload creates a row here; a ReUploadFileToOssEvent already points at
                // an existing row through its id.
                if (event instanceof UploadFileToOssEvent) {
                    long userIdTo = ((UploadFileToOssEvent) event).userIdTo;
                    long groupId = ((UploadFileToOssEvent) event).groupId;
                    String content = ((UploadFileToOssEvent) event).content;
                    int type = ((UploadFileToOssEvent) event).type;
                    boolean hasOrigin = ((UploadFileToOssEvent) event).hasOrigin;
                    String filePath = ((UploadFileToOssEvent) event).filePath;
                    String receiptId = ((UploadFileToOssEvent) event).receiptId;
                    JSONObject jsonObject = new JSONObject();
                    // For voice types 2 and 5, content is handed to FileUtils.storeVoiceFile, and
                    // the returned path plus the second count replace it, e.g.
                    // {"storagePath":path,"length":3}.
                    if (type == 2 || type == 5) {
                        filePath = FileUtils.storeVoiceFile(content);
                        jsonObject.put("storagePath", filePath);
                        jsonObject.put("length", ((UploadFileToOssEvent) event).second);
                        content = jsonObject.toJSONString();
                    }
                    ((UploadFileToOssEvent) event).content = content;

                    // Status 0 and a null messageId leave the row unsent, and the id read back
                    // from this object after add is what onSuccess and onFailed use to reload the
                    // row.
                    Message message = new Message();
                    message.setId(0L);
                    message.setNickname("我");
                    message.setContent(content);
                    message.setType(type);
                    message.setUserIdFrom(MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity()));
                    message.setUserIdTo(userIdTo);
                    message.setGroupId(groupId);
                    message.setCreateTime(new Date());
                    message.setHasOrigin(hasOrigin);
                    message.setFilePath(filePath);
                    message.setReceiptId(receiptId);
                    message.setStatus(0);
                    message.setMessageId(null);
                    messageDao.add(Arrays.asList(message));
                    // onSuccess and onFailed read this id from the event, so this step has to run
                    // before either of them for a new upload.
                    long id = message.getId();
                    ((UploadFileToOssEvent) event).id = id;
                    SendMessageAddToAdapterEvent sendMessageAddToAdapterEvent = new SendMessageAddToAdapterEvent();
                    sendMessageAddToAdapterEvent.id = id;
                    EventBus.getDefault().post(sendMessageAddToAdapterEvent);
                    // A group message passes 0 as the friend id, and a direct message passes 0 as
                    // the group id.
                    if (groupId > 0) {
                        ChatRecordAdapter.getInstance().selfSendUpdateToFriend(id, 0L, groupId);
                    } else {
                        ChatRecordAdapter.getInstance().selfSendUpdateToFriend(id, userIdTo, 0L);
                    }
                }
            } catch (Exception e) {
                // Errors here are only printed, and the event id keeps whatever value it already
                // held.
                e.printStackTrace();
            }
        }

        /**
         * Reads type, content, path and the upload flag from the stored row for a re-upload, or
         * from the event otherwise, and returns null when there is nothing to upload.
         */
        @Override
        protected AsyncTaskResult doExecute(Event event) throws Exception {
            int type;
            String content;
            String filePath;
            Boolean isUpload;

            if (event instanceof ReUploadFileToOssEvent) {
                ReUploadFileToOssEvent _event = (ReUploadFileToOssEvent) event;
                long id = _event.id;
                isUpload = _event.isUpload;
                Message message = messageDao.getById(id);
                type = message.getType();
                content = message.getContent();
                filePath = message.getFilePath();
            } else {
                UploadFileToOssEvent _event = (UploadFileToOssEvent) event;
                type = _event.type;
                content = _event.content;
                filePath = _event.filePath;
                isUpload = _event.isUpload;
            }

            // isUpload is a Boolean, so a null flag throws on unboxing here.
            if (isUpload && !StringUtils.isBlank(content)) {
                FileEntity fileEntity = new FileEntity();
                // Voice uploads take their path from the content JSON and get a random voice file
                // name instead of one derived from the path.
                if (type == 5 || type == 2) {
                    String storagePath = JSONObject.parseObject(content).getString("storagePath");
                    filePath = storagePath;
                    fileEntity.setFileName(FileUtils.randomVoiceName());
                } else if (type == 31 || type == 21) {
                    JSONObject jsonObject = JSONObject.parseObject(content);
                    if (!jsonObject.containsKey("imagePath")) {
                        filePath = FileUtils.getThumbnailPath(filePath);
                    } else if (jsonObject.containsKey("videoCompressPath")) {
                        filePath = jsonObject.getString("videoCompressPath");
                    }
                }
                // Every case without a name set above gets a random name derived from the chosen
                // path.
                if (StringUtils.isBlank(fileEntity.getFileName())) {
                    fileEntity.setFileName(FileUtils.randomFilesName(filePath));
                }
                fileEntity.setFile(new File(filePath));
                String TOKEN = MySharedPreferences.getValue(ApplicationContext.getCurrentActivity(), "ossToken");

                String result = RestClient.getInstance().postAndReturnString(GatewayConfig.OssUrl + "/api/v1/oss/putObject", null, TOKEN, fileEntity);
                AsyncTaskResult asyncTaskResult = new AsyncTaskResult();
                asyncTaskResult.dataObject = result;
                return asyncTaskResult;
            }
            // onSuccess reads dataObject only when isUpload is true, so a false flag needs no
            // result.
            return null;
        }

        /**
         * Reloads the row, merges the upload result into its content when isUpload is set, saves
         * it and posts a SendMessageEvent carrying the row's fields.
         */
        @Override
        protected void onSuccess(AsyncTaskResult asyncTaskResult) throws JSONException {
            try {
                long id;
                String content;
                int type;
                int second = 0;
                Message message;
                Boolean isUpload;

                if (event instanceof ReUploadFileToOssEvent) {
                    id = ((ReUploadFileToOssEvent) event).id;
                    isUpload = ((ReUploadFileToOssEvent) event).isUpload;
                    message = messageDao.getById(id);
                    content = message.getContent();
                    type = message.getType();
                    // On a re-upload, the voice length comes from the stored content JSON, while a
                    // new upload takes it from the event.
                    if (type == 2 || type == 5) {
                        JSONObject contentJSONObject = JSONObject.parseObject(content);
                        second = contentJSONObject.getInteger("length");
                    }
                } else {
                    id = ((UploadFileToOssEvent) event).id;
                    message = messageDao.getById(id);
                    content = message.getContent();
                    type = message.getType();
                    second = ((UploadFileToOssEvent) event).second;
                    isUpload = ((UploadFileToOssEvent) event).isUpload;
                }
                SendMessageEvent sendMessageEvent = new SendMessageEvent();
                sendMessageEvent.id = id;
                sendMessageEvent.userIdTo = message.getUserIdTo();
                sendMessageEvent.groupId = message.getGroupId();
                sendMessageEvent.type = message.getType();
                sendMessageEvent.hasOrigin = message.isHasOrigin();
                sendMessageEvent.filePath = message.getFilePath();
                sendMessageEvent.receiptId = message.getReceiptId();
                sendMessageEvent.content = content;
                if (isUpload) {
                    // This stays an empty object for every type except 31 and 21, so those types
                    // end up with content made only of the fields added below.
                    JSONObject contentJSONObject = new JSONObject();
                    String storagePath = (String) asyncTaskResult.dataObject;
                    if (type == 31 || type == 21) {
                        contentJSONObject = JSONObject.parseObject(content);
                        // First pass: store the thumbnail path as imagePath and save. Then request
                        // the second upload when isCompress is false, or when it is true only if
                        // videoCompressPath exists. Returning here skips SendMessageEvent, so the
                        // message is sent only after the second pass.
                        if (!contentJSONObject.containsKey("imagePath")) {
                            contentJSONObject.put("imagePath", storagePath);
                            message.setContent(contentJSONObject.toJSONString());
                            messageDao.add(Arrays.asList(message));
                            if (!contentJSONObject.getBoolean("isCompress")) {
                                ReUploadFileToOssEvent reUploadFileToOssEvent = new ReUploadFileToOssEvent();
                                reUploadFileToOssEvent.id = message.getId();
                                reUploadFileToOssEvent.isUpload = true;
                                EventBus.getDefault().post(reUploadFileToOssEvent);
                            } else {
                                JSONObject textMessageJSONObject = JSONObject.parseObject(message.getContent());
                                if (textMessageJSONObject.containsKey("videoCompressPath")) {
                                    ReUploadFileToOssEvent reUploadFileToOssEvent = new ReUploadFileToOssEvent();
                                    reUploadFileToOssEvent.id = message.getId();
                                    reUploadFileToOssEvent.isUpload = true;
                                    EventBus.getDefault().post(reUploadFileToOssEvent);
                                }
                            }
                            return;
                        } else {
                            // Second pass: the isCompress marker is dropped before the content is
                            // sent.
                            contentJSONObject = JSONObject.parseObject(message.getContent());
                            if (contentJSONObject.containsKey("isCompress")) {
                                contentJSONObject.remove("isCompress");
                            }
                        }
                    }

                    // File types 22 and 32 add a size computed from content and the file name from
                    // the stored path.
                    if (type == 22 || type == 32) {
                        contentJSONObject.put("size", FileUtils.getFileSize(content));
                        File file = new File(message.getFilePath());
                        contentJSONObject.put("fileName", file.getName());
                    } else if (type == 2 || type == 5) {
                        contentJSONObject.put("length", second);
                    } else if (type == 3 || type == 6) {
                        // inJustDecodeBounds fills in outWidth and outHeight without loading
                        // pixels, and both are -1 when the file can't be decoded.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(message.getFilePath(), options);
                        int width = options.outWidth;
                        int height = options.outHeight;
                        contentJSONObject.put("width", width);
                        contentJSONObject.put("height", height);
                        contentJSONObject.put("isOriginal", message.isHasOrigin());
                        // Size is added only for originals.
                        if (message.isHasOrigin()) {
                            contentJSONObject.put("size", FileUtils.getFileSize(content));
                        }
                    }

                    // For types 31 and 21 on the second pass, storagePath holds the main file's
                    // upload result, while imagePath keeps the thumbnail's.
                    contentJSONObject.put("storagePath", storagePath);
                    sendMessageEvent.content = contentJSONObject.toJSONString();
                    message.setContent(contentJSONObject.toJSONString());
                    // Clears the error text that an earlier failed attempt may have stored.
                    message.setExceptionStr(null);
                    messageDao.add(Arrays.asList(message));
                }

                // Posted with or without an upload; when isUpload is false, the content goes out
                // unchanged.
                EventBus.getDefault().post(sendMessageEvent);

            } catch (Exception e) {
                // Any error here is handed to onFailed, and the inner catch keeps an error from
                // onFailed from escaping.
                e.printStackTrace();
                AsyncTaskResult failedResult = new AsyncTaskResult();
                failedResult.exception = e;
                try {
                    onFailed(failedResult);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        @Override
        protected void onFailed(AsyncTaskResult result) {
            Exception e = result.exception;
            String errMessage = "消息发送失败";
            // A ConnectException cause switches the toast to the network message, but the row
            // below always stores the generic text.
            if (e.getCause() != null && e.getCause() instanceof ConnectException) {
                errMessage = "网络连接失败";
            }

            long id;
            if (event instanceof UploadFileToOssEvent) {
                id = ((UploadFileToOssEvent) event).id;
            } else {
                id = ((ReUploadFileToOssEvent) event).id;
            }
            Activity activity = ApplicationContext.getCurrentActivity();
            try {
                Message message = messageDao.getById(id);
                message.setExceptionStr("消息发送失败");
                messageDao.add(Arrays.asList(message));
                // The list is refreshed only when the chat screen is current, and disabling
                // transcript mode stops it from scrolling to the bottom on that refresh.
                if (activity instanceof XiaoxiActivity) {
                    ChatAdapter.getInstance().notifyDataSetChanged();
                    ListView chatLv = activity.findViewById(R.id.xiaoxi_lv);
                    chatLv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            // The toast is shown even when reloading or saving the row failed.
            TipsUtils.showToast(activity, errMessage, Toast.LENGTH_LONG);
        }
    }
}
