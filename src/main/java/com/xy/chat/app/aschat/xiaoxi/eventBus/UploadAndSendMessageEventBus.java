/*
 * Turns upload, re-upload and resend events into background tasks that store an outgoing message
 * locally, upload its file to the OSS service when asked, post it to the message API, and record
 * the result on the stored row. Each subscriber method starts a new UploadAndSendTask. For
 * UploadFileToOssEvent, onBeforeExecute inserts the local Message row and writes its id back into
 * the event. doExecute reloads that row by id, uploads a file or reuses an existing remote object,
 * rewrites the content JSON and sends it. onSuccess updates the row found by receipt id, and
 * onFailed stores the error text on the row found by id. For types 21 and 31, a pass may end
 * without sending by posting a ReUploadFileToOssEvent for the same id, so one message can pass
 * through the task twice.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.config.GatewayConfig;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Log;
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
import com.xy.chat.app.aschat.exception.BusinessException;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.FileEntity;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatAdapter;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatRecordAdapter;
import com.xy.chat.app.aschat.xiaoxi.api.MessageApi;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each handler builds a fresh UploadAndSendTask, so per-message state lives in that task instance
 * rather than in this subscriber.
 */
public class UploadAndSendMessageEventBus extends AbstractEventBus {
    private final static String LOG_TAG = UploadAndSendMessageEventBus.class.getSimpleName();

    /**
     * All three event types go through the same task, which branches on the event's runtime class
     * in each step.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadFileEvent(UploadFileToOssEvent event) {
        // The event is kept in the task's field for the hooks that take no event parameter, and is
        // also passed to execute.
        new UploadAndSendTask(event).execute(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReUploadFileEvent(ReUploadFileToOssEvent event) {
        new UploadAndSendTask(event).execute(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResendMessageEvent(ResendMessageEvent event) {
        new UploadAndSendTask(event).execute(event);
    }

    /**
     * Static, so it holds no reference to the subscriber; its state per run is the event, the DAO
     * and an exception carried from onBeforeExecute to doExecute.
     */
    static class UploadAndSendTask extends DefaultAsyncTask {

        private Event event;

        private MessageDao messageDao;

        /**
         * Set when creating the local row fails; doExecute rethrows it so the task fails instead
         * of carrying on with an unset id.
         */
        private Exception beforeExecuteException;

        UploadAndSendTask (Event event) {
            this.event = event;
            if (messageDao == null) {
                messageDao = Manager.getInstance().getMessageDao();
            }
        }

        @Override
        protected void onBeforeExecute() {
            try {
                if (event instanceof UploadFileToOssEvent) {
                    long userIdTo = ((UploadFileToOssEvent) event).userIdTo;
                    long groupId = ((UploadFileToOssEvent) event).groupId;
                    String content = ((UploadFileToOssEvent) event).content;
                    int type = ((UploadFileToOssEvent) event).type;
                    boolean hasOrigin = ((UploadFileToOssEvent) event).hasOrigin;
                    String filePath = ((UploadFileToOssEvent) event).filePath;
                    String receiptId = ((UploadFileToOssEvent) event).receiptId;
                    JSONObject jsonObject = new JSONObject();
                    // For types 2 and 5, the incoming content goes to FileUtils.storeVoiceFile and
                    // is replaced by JSON holding the returned local path and the event's second
                    // value, e.g. storagePath set to that path and length 3.
                    if (type == 2 || type == 5) {
                        //提前将语音文件存储到本地
                        filePath = FileUtils.storeVoiceFile(content);
                        jsonObject.put("storagePath", filePath);
                        jsonObject.put("length", ((UploadFileToOssEvent) event).second);
                        content = jsonObject.toJSONString();
                    }

                    ((UploadFileToOssEvent) event).content = content;

                    Message message = new Message();
                    // Id 0 before the insert; the id read back after add is the one the rest of
                    // the flow uses.
                    message.setId(0);
                    message.setNickname("我");
                    message.setContent(content);
                    message.setType(type);
                    // 发送者：自己
                    message.setUserIdFrom(MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity()));
                    // 发送目标
                    message.setUserIdTo(userIdTo);
                    message.setGroupId(groupId);
                    message.setCreateTime(new Date());
                    message.setHasOrigin(hasOrigin);
                    message.setFilePath(filePath);
                    message.setReceiptId(receiptId);
                    // No server messageId yet; onSuccess later sets it, together with isSendOut
                    // and the server createTime.
                    message.setStatus(0);
                    message.setMessageId(null);
                    messageDao.add(Arrays.asList(message));

                    // The id is stored on the event so that doExecute and onFailed can find this
                    // row again.
                    long id = message.getId();
                    ((UploadFileToOssEvent) event).id = id;

                    SendMessageAddToAdapterEvent _event = new SendMessageAddToAdapterEvent();
                    _event.id = id;

                    // Posted right after the insert, before any upload or send request starts.
                    EventBus.getDefault().post(_event);

                    // 给好友发信息更新最近聊天列表
                    if (groupId > 0) {
                        ChatRecordAdapter.getInstance().selfSendUpdateToFriend(id, 0, groupId);
                    } else {
                        ChatRecordAdapter.getInstance().selfSendUpdateToFriend(id, userIdTo, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                beforeExecuteException = e;
            }
        }

        @Override
        protected AsyncTaskResult doExecute(Event event) throws Exception {
            if (beforeExecuteException != null) {
                throw beforeExecuteException;
            }
            // Resend events carry no isUpload flag, so isUpload stays false and only the send
            // request runs; an unknown event type falls back to id 0.
            long id;
            Boolean isUpload = false;
            if (event instanceof UploadFileToOssEvent) {
                id = ((UploadFileToOssEvent) event).id;
                isUpload = ((UploadFileToOssEvent) event).isUpload;
            } else if (event instanceof ReUploadFileToOssEvent) {
                id = ((ReUploadFileToOssEvent) event).id;
                isUpload = ((ReUploadFileToOssEvent) event).isUpload;
            } else if (event instanceof ResendMessageEvent) {
                id = ((ResendMessageEvent) event).id;
            } else {
                id = 0;
            }
            // The row is reloaded on every pass, so values saved by an earlier pass, such as the
            // imagePath added after a thumbnail upload, are used here.
            Message message = messageDao.getById(id);
            int type = message.getType();
            String storagePath = null;
            String content = message.getContent();
            String filePath = message.getFilePath();

            RestClient client = RestClient.getInstance();

            // Upload only when the event asks for it and the stored content is not blank.
            if (isUpload && !StringUtils.isBlank(content)) {
                FileEntity fEntity = new FileEntity();

                // Types 2 and 5 upload the storagePath from the content JSON and get a random
                // voice file name.
                if (type == 2 || type == 5) {
                    JSONObject contentObject = JSONObject.parseObject(content);
                    storagePath = contentObject.getString("storagePath");
                    fEntity.setFileName(FileUtils.randomVoiceName());
                } else if (type == 31 || type == 21) {
                    JSONObject object = JSONObject.parseObject(content);
                    if (!object.containsKey("imagePath")) {
                        // 视频截图
                        storagePath = FileUtils.getThumbnailPath(filePath);
                    } else if (object.containsKey("videoCompressPath")) {
                        storagePath = object.getString("videoCompressPath");
                    } else {
                        storagePath = filePath;
                    }
                } else {
                    storagePath = filePath;
                }
                // Voice uploads were named above; every other upload is named from the path being
                // uploaded.
                if (StringUtils.isBlank(fEntity.getFileName())) {
                    fEntity.setFileName(FileUtils.randomFilesName(storagePath));
                }

                File file = new File(storagePath);

                // 判断文件唯一性，避免重复上传
                String objectUrl = checkObjectExists(message);

                if (StringUtils.isBlank(objectUrl)) {
                    // 对象不存在，直接上传
                    fEntity.setFile(file);
                    String ossToken = MySharedPreferences.getValue(ApplicationContext.getCurrentActivity(), "ossToken");
                    Map<String, Object> bodyMap = new HashMap<>();
                    // For 21 and 31 with a videoCompressPath, rapidIdentifier is the length of the
                    // file at filePath and the MD5 of the file being uploaded, joined by '#', e.g.
                    // 1048576#<md5>.
                    if ((type == 31 || type == 21) && content.contains("videoCompressPath")) {
                        bodyMap.put("rapidIdentifier", String.valueOf(new File(filePath).length()) + "#" + FileUtils.getFileMD5(file));
                    }
                    // The response body is taken as the uploaded object's URL.
                    objectUrl = client.postAndReturnString(GatewayConfig.OssUrl + "/api/v1/oss/putObject", bodyMap, ossToken, fEntity);
                }


                JSONObject object = new JSONObject();

                // For 21 and 31, a pass whose content has no imagePath yet stores the uploaded URL
                // as imagePath, saves the row and returns without sending.
                if (type == 31 || type == 21) {
                    JSONObject tmpObject = JSONObject.parseObject(content);
                    if (!tmpObject.containsKey("imagePath")) {
                        // 视频截图
                        tmpObject.put("imagePath", objectUrl);
                        message.setContent(tmpObject.toJSONString());
                        messageDao.add(Arrays.asList(message));

                        // A second pass is queued when isCompress is false, or when it is true and
                        // videoCompressPath is already in the content. If compression is flagged
                        // but no compressed path is present, nothing is posted here.
                        if (!tmpObject.getBoolean("isCompress")) {
                            ReUploadFileToOssEvent _event = new ReUploadFileToOssEvent();
                            _event.id = message.getId();
                            _event.isUpload = true;
                            EventBus.getDefault().post(_event);
                        } else if (JSONObject.parseObject(message.getContent()).containsKey("videoCompressPath")) {
                            ReUploadFileToOssEvent _event = new ReUploadFileToOssEvent();
                            _event.id = message.getId();
                            _event.isUpload = true;
                            EventBus.getDefault().post(_event);
                        }
                        // onSuccess ignores a null result, so the row stays unsent until a later
                        // pass sends it.
                        return null;
                    } else {
                        // 视频上传
                        object = JSONObject.parseObject(message.getContent());
                        if (object.containsKey("isCompress")) {
                            object.remove("isCompress");
                        }
                    }
                }

                // 获取文件尺寸
                if (type == 22 || type == 32) {
                    object.put("size", FileUtils.getFileSize(content));
                    object.put("fileName", new File(message.getFilePath()).getName());
                } else if (type == 2 || type == 5) {
                    object = JSONObject.parseObject(content);
                } else if (type == 3 || type == 6) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Only the image bounds are read, so width and height are filled without
                    // decoding pixels; size is added only when the original is sent.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(message.getFilePath(), opts);
                    int width = opts.outWidth;
                    int height = opts.outHeight;
                    object.put("width", width);
                    object.put("height", height);
                    object.put("isOriginal", message.isHasOrigin());
                    if (message.isHasOrigin()) {
                        object.put("size", FileUtils.getFileSize(content));
                    }
                }
                // For every uploaded type, storagePath now holds the remote URL, replacing any
                // local path.
                object.put("storagePath", objectUrl);
                message.setContent(object.toJSONString());
                // 清空异常
                message.setExceptionStr(null);
                // The rewritten row is saved before sending, so after a failed send, a resend can
                // use the stored URL without uploading again.
                messageDao.add(Arrays.asList(message));
            }

            // Resends and finished uploads both send the stored content. isOriginal goes as the
            // string "1" when hasOrigin is set, and types 3 and 6 also get a boolean hasOrigin.
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("userIdTo", message.getUserIdTo());
            paramMap.put("groupId", message.getGroupId());
            paramMap.put("receiptId", message.getReceiptId());
            paramMap.put("type", type);
            if (message.isHasOrigin()) {
                paramMap.put("isOriginal", "1");
            }
            paramMap.put("content", message.getContent());
            if (type == 3 || type == 6) {
                paramMap.put("hasOrigin", message.isHasOrigin());
            }
            // The API base URL comes from GatewayManager, while uploads use GatewayConfig.OssUrl.
            // The JSON response becomes the task result read by onSuccess.
            org.json.JSONObject response = client.postAndReturnJSONObject(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/message/sendMessage", paramMap, MySharedPreferences.getToken(ApplicationContext.getCurrentActivity()));
            AsyncTaskResult result = new AsyncTaskResult();
            result.dataObject = response;
            return result;
        }

        /**
         * Returns null for types 2 and 5, for a blank filePath, for an empty file or blank MD5,
         * and when the service reports no objectAccessUrl. Any exception is printed and also
         * yields null, so a failed lookup just leads to a normal upload.
         */
        private String checkObjectExists(Message message) {
            int type = message.getType();
            String accessUrl = null;
            if (type != 2 && type != 5) {
                String filePath = message.getFilePath();
                if (StringUtils.isBlank(filePath)) {
                    return null;
                } else {
                    try {
                        // While the content has no imagePath, the thumbnail of filePath is checked
                        // instead of filePath itself.
                        if ((type == 21 || type == 31) && !message.getContent().contains("imagePath")) {
                            filePath = FileUtils.getThumbnailPath(filePath);
                        }

                        File file = new File(filePath);
                        long fileLength = file.length();
                        String md5 = FileUtils.getFileMD5(file);
                        if (fileLength > 0 && !StringUtils.isBlank(md5)) {
                            // The request is a one-element array holding length and md5, and only
                            // the first entry of the returned data array is read.
                            JSONArray objectArray = new JSONArray();
                            org.json.JSONObject fileObject = new org.json.JSONObject();
                            fileObject.put("length", fileLength);
                            fileObject.put("md5", md5);
                            objectArray.put(fileObject);
                            RestClient client = RestClient.getInstance();
                            org.json.JSONObject resultObject = client.postAndReturnJSONObject(GatewayConfig.OssUrl + "/api/v1/oss/checkObjectExists", null, objectArray);
                            if (resultObject != null) {
                                JSONArray dataArray = resultObject.getJSONArray("data");
                                if (dataArray != null && dataArray.length() > 0) {
                                    if (!((org.json.JSONObject)dataArray.get(0)).isNull("objectAccessUrl")) {
                                        accessUrl = ((org.json.JSONObject)dataArray.get(0)).getString("objectAccessUrl");
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return accessUrl;
        }

        @Override
        protected void onSuccess(final AsyncTaskResult result) throws JSONException {
            if (result != null && result.dataObject != null) {
                org.json.JSONObject jsonObject = ((org.json.JSONObject)result.dataObject).getJSONObject("data");

                String createTimeStr = jsonObject.getString("createTime");
                Date createTime = null;
                try {
                    createTime = DateUtils.parseDate(createTimeStr, new String[] { "yyyy-MM-dd HH:mm:ss" });
                } catch (ParseException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
                String receiptId = jsonObject.getString("receiptId");
                long messageId = jsonObject.getLong("messageId");
                long userIdTo = -1;
                long groupId = -1;
                Message originMessage = null;
                // Recipient and group come from the event for SendMessageEvent, otherwise from the
                // local row with this receipt id; both stay -1 if that row is missing.
                if (event instanceof SendMessageEvent) {
                    userIdTo = ((SendMessageEvent) event).userIdTo;
                    groupId = ((SendMessageEvent) event).groupId;
                } else {
                    MessageDao messageDao = Manager.getInstance().getMessageDao();
                    try {
                        originMessage = messageDao.getByReceiptId(receiptId);
                        if (originMessage != null) {
                            userIdTo = originMessage.getUserIdTo();
                            groupId = originMessage.getGroupId();
                        }
                    } catch (SQLException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                }
                Message sentMessage = null;
                try {
                    // The row with this receipt id is marked sent and given the server messageId
                    // and time; a missing row throws inside the try and is only logged.
                    sentMessage = Manager.getInstance().getMessageDao().getByReceiptId(receiptId);
                    sentMessage.setIsSendOut(1);
                    sentMessage.setMessageId(messageId);
                    sentMessage.setCreateTime(createTime);
                    // 清空异常
                    sentMessage.setExceptionStr(null);
                    MessageApi.getInstance().update(Arrays.asList(sentMessage));
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }

                // The chat screen reloads a resent message only when it is open on the same group
                // or on the same friend.
                if (event instanceof ResendMessageEvent && originMessage != null && ApplicationContext.getCurrentActivity() instanceof XiaoxiActivity
                        && ((groupId > 0 && groupId == ((XiaoxiActivity) ApplicationContext.getCurrentActivity()).groupId)
                        || userIdTo == ((XiaoxiActivity) ApplicationContext.getCurrentActivity()).friendUserId)) {
                    ChatAdapter.getInstance().resendMessageReload(originMessage.getId());
                }
                // After a type 21 or 31 send succeeds, the local compressed video file is deleted,
                // though the row's content still names its path.
                if (sentMessage != null && (sentMessage.getType() == 31 || sentMessage.getType() == 21)) {
                    JSONObject object = JSONObject.parseObject(sentMessage.getContent());
                    if (object.containsKey("videoCompressPath")) {
                        String videoCompressPath = object.getString("videoCompressPath");
                        File file = new File(videoCompressPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        }

        @Override
        protected void onFailed(AsyncTaskResult taskResult) {
            Exception exception = taskResult.exception;
            String errorMsg;
            if (exception.getCause() != null && exception.getCause() instanceof ConnectException) {
                errorMsg = "网络连接失败";
            } else if (exception.getCause() != null && exception.getCause() instanceof SocketTimeoutException) {
                errorMsg = "当前网络不佳";
            } else {
                errorMsg = exception.getMessage();
            }

            MessageDao messageDao = Manager.getInstance().getMessageDao();
            long messageId = 0;
            // The id comes from whichever event type started the task; with no matching type, or
            // id 0, no row is updated.
            if (this.event instanceof SendMessageEvent) {
                messageId = ((SendMessageEvent) taskResult.event).id;
            } else if (this.event instanceof ResendMessageEvent) {
                messageId = ((ResendMessageEvent) taskResult.event).id;
            } else if (this.event instanceof UploadFileToOssEvent) {
                messageId = ((UploadFileToOssEvent) taskResult.event).id;
            } else if (this.event instanceof ReUploadFileToOssEvent) {
                messageId = ((ReUploadFileToOssEvent) taskResult.event).id;
            }
            Activity activity = ApplicationContext.getCurrentActivity();
            if (messageId > 0) {
                try {
                    // The error text is saved on the row and the list is refreshed; transcript
                    // mode is turned off so the refresh does not scroll the list.
                    Message failedMessage = messageDao.getById((int) messageId);
                    failedMessage.setExceptionStr(errorMsg);
                    messageDao.add(Arrays.asList(failedMessage));
                    if (activity instanceof XiaoxiActivity) {
                        ChatAdapter.getInstance().notifyDataSetChanged();
                        final ListView messageLv = (ListView) activity.findViewById(R.id.xiaoxi_lv);
                        messageLv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            Log.e(LOG_TAG, exception.getMessage(), exception);
            // Business errors 6004 and 6005 are logged and stored on the row, but no toast is
            // shown.
            if (exception instanceof BusinessException) {
                int errorCode = ((BusinessException) exception).getErrorCode();
                if (errorCode == 6004 || errorCode == 6005) {
                    return;
                }
            }
            TipsUtils.showToast(activity, errorMsg, Toast.LENGTH_LONG);
        }
    }
}
