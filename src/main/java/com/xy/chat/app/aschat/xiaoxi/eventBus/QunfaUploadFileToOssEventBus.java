/*
 * Handles the two group-send upload events: a first send stores a pending local message and then
 * uploads its file, while a re-upload reloads an already stored message by id and uploads again.
 * Each event gets its own UploadFileTask. onBeforeExecute writes and shows the message, doExecute
 * posts the file to the OSS putObject endpoint and returns the storage path, and onSuccess merges
 * that path into the message JSON, saves it and posts a QunfaSendMessageEvent. For types 31 and 21
 * the first upload sends a thumbnail, and onSuccess posts a re-upload for the second file instead
 * of sending. onSuccess hands its own errors to onFailed, which marks the stored message as failed
 * and shows a toast.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.config.GatewayConfig;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.QunfaActivity;
import com.xy.chat.app.aschat.R;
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
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatRecordAdapter;
import com.xy.chat.app.aschat.xiaoxi.adapter.QunfaAdapter;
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

public class QunfaUploadFileToOssEventBus extends AbstractEventBus {

    /**
     * Both subscriptions only create a task for the event and start it; all upload work and
     * database writes happen inside UploadFileTask.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQunfaUploadFileEvent(QunfaUploadFileToOssEvent event) {
        new UploadFileTask(event).execute(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQunfaReUploadFileEvent(QunfaReUploadFileToOssEvent event) {
        new UploadFileTask(event).execute(event);
    }

    /**
     * Holds per-event state, so each task works on exactly one event and one stored message.
     */
    static class UploadFileTask extends DefaultAsyncTask {

        private Event event;

        private MessageDao messageDao;

        /**
         * Error caught in onBeforeExecute; doExecute rethrows it so a message that was never
         * stored is not uploaded.
         */
        private Exception beforeException;

        UploadFileTask(Event event) {
            this.event = event;
            if (messageDao == null) {
                messageDao = Manager.getInstance().getMessageDao();
            }
        }

        @Override
        protected void onBeforeExecute() {
            // Only a first send creates a row here; a re-upload event carries just an id, and its
            // message already exists.
            try {
                if (event instanceof QunfaUploadFileToOssEvent) {
                    long userIdTo = ((QunfaUploadFileToOssEvent) event).userIdTo;
                    long groupId = ((QunfaUploadFileToOssEvent) event).groupId;
                    String content = ((QunfaUploadFileToOssEvent) event).content;
                    int type = ((QunfaUploadFileToOssEvent) event).type;
                    boolean hasOrigin = ((QunfaUploadFileToOssEvent) event).hasOrigin;
                    String filePath = ((QunfaUploadFileToOssEvent) event).filePath;
                    String receiptId = ((QunfaUploadFileToOssEvent) event).receiptId;
                    JSONObject jsonObject = new JSONObject();
                    // For types 2 and 5 the incoming content is a raw payload: it is written to a
                    // file and replaced by JSON, e.g. second = 3 gives {"storagePath":"<returned
                    // path>","length":3}.
                    if (type == 2 || type == 5) {
                        filePath = FileUtils.storeVoiceFile(content);
                        jsonObject.put("storagePath", filePath);
                        jsonObject.put("length", ((QunfaUploadFileToOssEvent) event).second);
                        content = jsonObject.toJSONString();
                    }
                    ((QunfaUploadFileToOssEvent) event).content = content;
                    Message message = new Message();
                    // The row starts with local id 0, status 0 and no server messageId.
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

                    // The id read after add is kept on the event, and doExecute, onSuccess and
                    // onFailed all use it to reload this row.
                    long id = message.getId();
                    ((QunfaUploadFileToOssEvent) event).id = id;

                    // Posted before the upload starts, so the new message appears on screen while
                    // its file is still uploading.
                    SendMessageAddToAdapterEvent sendMessageAddToAdapterEvent = new SendMessageAddToAdapterEvent();
                    sendMessageAddToAdapterEvent.id = id;
                    EventBus.getDefault().post(sendMessageAddToAdapterEvent);

                    // A group message updates the chat record by groupId with user 0; a direct
                    // message uses userIdTo with group 0.
                    if (groupId > 0) {
                        ChatRecordAdapter.getInstance().selfSendUpdateToFriend(id, 0, groupId);
                    } else {
                        ChatRecordAdapter.getInstance().selfSendUpdateToFriend(id, userIdTo, 0);
                    }
                }
            } catch (Exception e) {
                // The error is kept instead of thrown so the task can still run and fail in
                // doExecute.
                e.printStackTrace();
                beforeException = e;
            }
        }

        @Override
        protected DefaultAsyncTask.AsyncTaskResult doExecute(Event event) throws Exception {
            if (beforeException != null) {
                throw beforeException;
            }
            Boolean isUpload;
            DefaultAsyncTask.AsyncTaskResult asyncTaskResult;
            int type;
            String content;
            String filePath;
            // The re-upload event has no type, content or path, so they come from the stored row.
            if (event instanceof QunfaReUploadFileToOssEvent) {
                long id = ((QunfaReUploadFileToOssEvent) event).id;
                isUpload = ((QunfaReUploadFileToOssEvent) event).isUpload;
                Message message = messageDao.getById(id);
                type = message.getType();
                content = message.getContent();
                filePath = message.getFilePath();
            } else {
                type = ((QunfaUploadFileToOssEvent) event).type;
                content = ((QunfaUploadFileToOssEvent) event).content;
                filePath = ((QunfaUploadFileToOssEvent) event).filePath;
                isUpload = ((QunfaUploadFileToOssEvent) event).isUpload;
            }

            if (isUpload && !StringUtils.isBlank(content)) {
                FileEntity fileEntity = new FileEntity();
                // 根据type判断是语音还是视频
                if (type == 5 || type == 2) {
                    JSONObject jsonObject = JSONObject.parseObject(content);
                    filePath = jsonObject.getString("storagePath");
                    fileEntity.setFileName(FileUtils.randomVoiceName());
                } else if (type == 31 || type == 21) {
                    JSONObject jsonObject = JSONObject.parseObject(content);
                    if (!jsonObject.containsKey("imagePath")) {
                        filePath = FileUtils.getThumbnailPath(filePath);
                    } else {
                        if (jsonObject.containsKey("videoCompressPath")) {
                            filePath = jsonObject.getString("videoCompressPath");
                        }
                    }
                }
                // Every type not named above takes a random name derived from the final filePath.
                if (StringUtils.isBlank(fileEntity.getFileName())) {
                    fileEntity.setFileName(FileUtils.randomFilesName(filePath));
                }
                File file = new File(filePath);
                fileEntity.setFile(file);
                // The ossToken from preferences goes with the request, and the returned string
                // becomes dataObject for onSuccess.
                String token = MySharedPreferences.getValue(ApplicationContext.getCurrentActivity(), "ossToken");
                String path = RestClient.getInstance().postAndReturnString(GatewayConfig.OssUrl + "/api/v1/oss/putObject", null, token, fileEntity);

                asyncTaskResult = new DefaultAsyncTask.AsyncTaskResult();
                asyncTaskResult.dataObject = path;
            } else {
                asyncTaskResult = null;
            }

            return asyncTaskResult;
        }

        @Override
        protected void onSuccess(DefaultAsyncTask.AsyncTaskResult asyncTaskResult) throws JSONException {
            try {
                long id;
                Boolean isUpload;
                Message message;
                String content;
                int second = 0;
                int type;
                if (event instanceof QunfaReUploadFileToOssEvent) {
                    id = ((QunfaReUploadFileToOssEvent) event).id;
                    isUpload = ((QunfaReUploadFileToOssEvent) event).isUpload;
                    message = messageDao.getById(id);
                    content = message.getContent();
                    type = message.getType();
                    // A re-upload event does not carry the length, so for types 5 and 2 it is read
                    // back from the stored content JSON.
                    if (type == 5 || type == 2) {
                        JSONObject jsonObject = JSONObject.parseObject(content);
                        second = jsonObject.getInteger("length");
                    }
                } else {
                    id = ((QunfaUploadFileToOssEvent) event).id;
                    message = messageDao.getById(id);
                    content = message.getContent();
                    type = message.getType();
                    second = ((QunfaUploadFileToOssEvent) event).second;
                    isUpload = ((QunfaUploadFileToOssEvent) event).isUpload;
                }

                // When isUpload is false, the event goes out with the stored content unchanged.
                QunfaSendMessageEvent sendMessageEvent = new QunfaSendMessageEvent();
                sendMessageEvent.id = id;
                sendMessageEvent.userIdTo = message.getUserIdTo();
                sendMessageEvent.groupId = message.getGroupId();
                sendMessageEvent.type = message.getType();
                sendMessageEvent.hasOrigin = message.isHasOrigin();
                sendMessageEvent.filePath = message.getFilePath();
                sendMessageEvent.receiptId = message.getReceiptId();
                sendMessageEvent.content = content;
                if (isUpload) {
                    // This starts empty, so for types other than 31 and 21 the sent content holds
                    // only the fields added below plus storagePath.
                    JSONObject jsonObject = new JSONObject();
                    String storagePath = (String) asyncTaskResult.dataObject;
                    // 拆分视频
                    if (type == 31 || type == 21) {
                        JSONObject contentObject = JSONObject.parseObject(content);
                        // No imagePath yet means the file just uploaded was the thumbnail: its
                        // path is saved into the content and a second upload is scheduled instead
                        // of sending.
                        if (!contentObject.containsKey("imagePath")) {
                            contentObject.put("imagePath", storagePath);
                            message.setContent(contentObject.toJSONString());
                            messageDao.add(Arrays.asList(message));
                            // If isCompress is false, the re-upload is posted at once; if it is
                            // true, it is posted only when videoCompressPath is already in the
                            // content, and nothing is posted here otherwise.
                            if (!contentObject.getBoolean("isCompress")) {
                                QunfaReUploadFileToOssEvent qunfaReUploadFileToOssEvent = new QunfaReUploadFileToOssEvent();
                                qunfaReUploadFileToOssEvent.id = message.getId();
                                qunfaReUploadFileToOssEvent.isUpload = true;
                                EventBus.getDefault().post(qunfaReUploadFileToOssEvent);
                            } else {
                                JSONObject jsonObject1 = JSONObject.parseObject(message.getContent());
                                if (jsonObject1.containsKey("videoCompressPath")) {
                                    QunfaReUploadFileToOssEvent qunfaReUploadFileToOssEvent = new QunfaReUploadFileToOssEvent();
                                    qunfaReUploadFileToOssEvent.id = message.getId();
                                    qunfaReUploadFileToOssEvent.isUpload = true;
                                    EventBus.getDefault().post(qunfaReUploadFileToOssEvent);
                                }
                            }
                            // Returning here means the message is sent only after the second
                            // upload succeeds.
                            return;
                        }

                        // Second stage: the stored JSON, which already holds imagePath, is kept,
                        // and the isCompress flag is dropped before sending.
                        jsonObject = JSONObject.parseObject(message.getContent());
                        if (jsonObject.containsKey("isCompress")) {
                            jsonObject.remove("isCompress");
                        }
                    }

                    // Types 22 and 32 add a size and the name of the stored file.
                    if (type == 22 || type == 32) {
                        jsonObject.put("size", FileUtils.getFileSize(content));
                        jsonObject.put("fileName", new File(message.getFilePath()).getName());
                    } else if (type == 3 || type == 6) {
                        BitmapFactory.Options op = new BitmapFactory.Options();
                        // With inJustDecodeBounds, only the image's width and height are read; no
                        // pixel data is loaded.
                        op.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(message.getFilePath(), op);
                        int width = op.outWidth;
                        int height = op.outHeight;
                        jsonObject.put("width", width);
                        jsonObject.put("height", height);
                        jsonObject.put("isOriginal", message.isHasOrigin());
                        // Size is added only when the original image is being sent.
                        if (message.isHasOrigin()) {
                            jsonObject.put("size", FileUtils.getFileSize(content));
                        }
                    } else if (type == 5 || type == 2) {
                        jsonObject.put("length", second);
                    }
                    // Put last, so the uploaded path replaces any storagePath already in the JSON.
                    jsonObject.put("storagePath", storagePath);

                    sendMessageEvent.content = jsonObject.toJSONString();
                    message.setContent(jsonObject.toJSONString());
                    // Clearing exceptionStr removes the failure mark left by an earlier failed
                    // attempt once this retry succeeds.
                    message.setExceptionStr(null);
                    messageDao.add(Arrays.asList(message));
                }
                // Posted whether or not an upload took place.
                EventBus.getDefault().post(sendMessageEvent);
            } catch (Exception e) {
                e.printStackTrace();
                // Errors after the upload are wrapped as a failed result, so the stored message is
                // marked failed the same way as an upload error.
                DefaultAsyncTask.AsyncTaskResult failedResult = new DefaultAsyncTask.AsyncTaskResult();
                failedResult.exception = e;
                onFailed(failedResult);
            }
        }

        @Override
        protected void onFailed(DefaultAsyncTask.AsyncTaskResult result) {
            Exception exception = result.exception;
            String failedTip = "消息发送失败";
            if (exception.getCause() != null && exception.getCause() instanceof ConnectException) {
                failedTip = "网络连接失败";
            }
            long id;
            // The id comes from whichever event type this task was created for.
            if (event instanceof QunfaUploadFileToOssEvent) {
                id = ((QunfaUploadFileToOssEvent) event).id;
            } else {
                id = ((QunfaReUploadFileToOssEvent) event).id;
            }
            Activity currentActivity = ApplicationContext.getCurrentActivity();
            try {
                // Marks the stored row as failed, then, if QunfaActivity is on screen, refreshes
                // its adapter with transcript mode disabled so the list does not jump to the
                // bottom.
                Message message = messageDao.getById(id);
                message.setExceptionStr("消息发送失败");
                messageDao.add(Arrays.asList(message));
                if (currentActivity instanceof QunfaActivity) {
                    QunfaAdapter.getInstance().notifyDataSetChanged();
                    ListView lv = (ListView) currentActivity.findViewById(R.id.xiaoxi_lv);
                    lv.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The toast is shown even if the database update above fails.
            TipsUtils.showToast(currentActivity, failedTip, Toast.LENGTH_LONG);
        }
    }

}
