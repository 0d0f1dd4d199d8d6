/*
 * Runs group-send messages through a local save, an optional file upload and a broadcast request.
 * Each of the three subscribed events starts its own UploadAndSendTask. For a new upload,
 * onBeforeExecute saves a Message row and notifies the adapters. doExecute then reloads the row by
 * id, uploads the file if needed (after asking the server whether the same length and MD5 already
 * exist), rewrites the content JSON and posts it to sendBroadcast. onSuccess marks the row sent by
 * its receiptId, and onFailed writes the error text onto the row. Videos take two passes: the
 * first uploads the thumbnail and posts a re-upload event for the video.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.config.GatewayConfig;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Log;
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
import com.xy.chat.app.aschat.exception.BusinessException;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.FileEntity;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatRecordAdapter;
import com.xy.chat.app.aschat.xiaoxi.adapter.QunfaAdapter;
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
import org.json.JSONException;

public class QunfaUploadAndSendMessageEventBus extends AbstractEventBus {

    private static final String LOG_TAG = QunfaUploadAndSendMessageEventBus.class.getSimpleName();

    /**
     * Handles a brand-new send; the task's onBeforeExecute creates the database row before
     * doExecute uploads and broadcasts it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadFileEvent(QunfaUploadFileToOssEvent event) {
        new UploadAndSendTask(event).execute(event);
    }


    /**
     * Handles a re-upload of an existing row. doExecute posts this event itself after a video
     * thumbnail is uploaded, so the video goes up in a second task.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReUploadFileEvent(QunfaReUploadFileToOssEvent event) {
        new UploadAndSendTask(event).execute(event);
    }


    /**
     * Re-sends a stored message without uploading anything: doExecute forces isUpload to false for
     * this event type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResendMessageEvent(QunfaResendMessageEvent event) {
        new UploadAndSendTask(event).execute(event);
    }


    /**
     * One task per event. It carries the event so the callbacks can branch on its concrete type,
     * and it reads and writes the message table through the shared DAO.
     */
    static class UploadAndSendTask extends DefaultAsyncTask {
        private Event event;
        private MessageDao messageDao;
        /**
         * Set when saving the row fails. doExecute rethrows it, so the failure reaches onFailed
         * instead of being lost.
         */
        private Exception beforeExecuteException;

        UploadAndSendTask(Event event) {
            this.event = event;
            if (messageDao == null) {
                this.messageDao = Manager.getInstance().getMessageDao();
            }
        }


        @Override
        protected void onBeforeExecute() {
            // Only a new upload event creates a row; re-upload and resend events refer to an
            // existing row through their id field.
            try {
                if (event instanceof QunfaUploadFileToOssEvent) {
                    long userIdTo = ((QunfaUploadFileToOssEvent) event).userIdTo;
                    long groupId = ((QunfaUploadFileToOssEvent) event).groupId;
                    String content = ((QunfaUploadFileToOssEvent) event).content;
                    int type = ((QunfaUploadFileToOssEvent) event).type;
                    boolean hasOrigin = ((QunfaUploadFileToOssEvent) event).hasOrigin;
                    String filePath = ((QunfaUploadFileToOssEvent) event).filePath;
                    String receiptId = ((QunfaUploadFileToOssEvent) event).receiptId;

                    JSONObject _obj = new JSONObject();
                    // For voice types 2 and 5, the event's content is handed to storeVoiceFile,
                    // which returns a local path. Content then becomes JSON, e.g. second = 7 gives
                    // {"storagePath":"<path>","length":7}.
                    if (type == 2 || type == 5) {
                        filePath = FileUtils.storeVoiceFile(content);
                        _obj.put("storagePath", filePath);
                        _obj.put("length", ((QunfaUploadFileToOssEvent) event).second);
                        content = _obj.toJSONString();
                    }
                    ((QunfaUploadFileToOssEvent) event).content = content;

                    // save to sqLite
                    Message msg = new Message();
                    // The row starts with id 0. After messageDao.add, the code reads the id back
                    // from the same object and puts it on the event for doExecute and the adapter.
                    msg.setId(0L);
                    msg.setNickname("我");
                    msg.setContent(content);
                    msg.setType(type);
                    msg.setUserIdFrom(MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity()));
                    msg.setUserIdTo(userIdTo);
                    msg.setGroupId(groupId);
                    msg.setCreateTime(new Date());

                    msg.setHasOrigin(hasOrigin);
                    msg.setFilePath(filePath);
                    msg.setReceiptId(receiptId);

                    // turn to sending
                    msg.setStatus(0);
                    // No server id yet; onSuccess fills it from the response's broadcastId.
                    msg.setMessageId(null);

                    messageDao.add(Arrays.asList(msg));// 保存入库
                    long id = msg.getId();
                    ((QunfaUploadFileToOssEvent) event).id = id;

                    // 通知上层Adapter, 基于id 在adapter后追加数据
                    SendMessageAddToAdapterEvent sendmsg = new SendMessageAddToAdapterEvent();
                    sendmsg.id = id;
                    EventBus.getDefault().post(sendmsg); //添加入界面

                    // A positive groupId selects the group conversation entry; otherwise the entry
                    // for userIdTo is updated.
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
        protected DefaultAsyncTask.AsyncTaskResult doExecute(Event event) throws Exception {
            // Rethrowing here turns a failed local save into a normal task failure handled by
            // onFailed.
            if (beforeExecuteException != null) {
                throw beforeExecuteException;
            }
            long messageId = 0L;
            Boolean isUpload = false;

            Event _event = event;
            // For an event of any other type, messageId stays 0 and getById below looks up id 0.
            if (_event instanceof QunfaUploadFileToOssEvent) {
                QunfaUploadFileToOssEvent inEvent = (QunfaUploadFileToOssEvent) _event;
                messageId = inEvent.id;
                isUpload = inEvent.isUpload;
            } else if (_event instanceof QunfaReUploadFileToOssEvent) {
                QunfaReUploadFileToOssEvent inEvent = (QunfaReUploadFileToOssEvent) _event;
                messageId = inEvent.id;
                isUpload = inEvent.isUpload;
            } else if (_event instanceof QunfaResendMessageEvent) {
                QunfaResendMessageEvent inEvent = (QunfaResendMessageEvent) _event;
                messageId = inEvent.id;
                isUpload = false;
            }

            // Reloaded from the database so that changes made by an earlier pass, such as an
            // imagePath stored after a thumbnail upload, are seen here.
            Message msg = messageDao.getById(messageId);

            int type = msg.getType();
            String content = msg.getContent();
            String uploadFilePath = msg.getFilePath();
            RestClient restClient = RestClient.getInstance();

            // 上传语音或 图片或 视频 到 oss
            if (isUpload && !StringUtils.isBlank(content)) {
                FileEntity fileEntity = new FileEntity();
                // Voice files are taken from the storagePath written in onBeforeExecute and get a
                // random voice file name instead of one derived from the path.
                if (type == 2 || type == 5) {
                    uploadFilePath = JSONObject.parseObject(content).getString("storagePath");
                    fileEntity.setFileName(FileUtils.randomVoiceName());
                } else if (type == 31 || type == 21) { //要上传的是缩略图和视频
                    /**
                     * 当content不包含imagePath字段时，说明还没上传缩略图
                     */
                    JSONObject jsonObject = JSONObject.parseObject(content);
                    // For videos, imagePath in the content tells the pass. Without it, the
                    // thumbnail of the local file is uploaded. With it and a videoCompressPath,
                    // the compressed video is uploaded. Otherwise the row's own filePath is used.
                    if (!jsonObject.containsKey("imagePath")) {
                        uploadFilePath = FileUtils.getThumbnailPath(uploadFilePath);
                    } else if (jsonObject.containsKey("videoCompressPath")) {/***当content包含imagePath字段时，说明已上传缩略图，上传压缩视频***/
                        uploadFilePath = jsonObject.getString("videoCompressPath");
                    }
                }
                // Every type except voice gets a random name derived from the path that will be
                // uploaded.
                if (StringUtils.isBlank(fileEntity.getFileName())) {
                    fileEntity.setFileName(FileUtils.randomFilesName(uploadFilePath));
                }
                File file = new File(uploadFilePath);
                // 先检查服务器端是否已经存在, 存在的情况下无需重复上传
                String imagePath = checkObjectExists(file);
                if (StringUtils.isBlank(imagePath)) {
                    fileEntity.setFile(file);
                    // putObject returns the remote URL as a plain string, authorised with the
                    // ossToken value from preferences.
                    imagePath = restClient.postAndReturnString(GatewayConfig.OssUrl + "/api/v1/oss/putObject", null, MySharedPreferences.getValue(ApplicationContext.getCurrentActivity(), "ossToken"), fileEntity);
                }

                JSONObject _obj = new JSONObject();
                //判断是否为视频或者 视频聊天 类型
                if (type == 31 || type == 21) {
                    JSONObject jsonObject = JSONObject.parseObject(content);
                    //content中不包含imagePath字段时说明上传的是缩略图 执行保存imagePath数据的操作，并触发上传视频的流程
                    if (!jsonObject.containsKey("imagePath")) {
                        jsonObject.put("imagePath", imagePath);
                        msg.setContent(jsonObject.toJSONString());
                        messageDao.add(Arrays.asList(msg));// 保存入库
                        // If isCompress is false, the video upload is posted at once. If it is
                        // true, the upload is posted only when videoCompressPath is already
                        // present; otherwise nothing more is posted from here.
                        if (!jsonObject.getBoolean("isCompress")) {
                            //重新进行文件上传 将视频进行上传
                            QunfaReUploadFileToOssEvent qunfaBackUploadEvent = new QunfaReUploadFileToOssEvent();
                            qunfaBackUploadEvent.id = msg.getId();
                            qunfaBackUploadEvent.isUpload = true;
                            EventBus.getDefault().post(qunfaBackUploadEvent);
                        } else {/***已经存在压缩视频时**/
                            if (JSONObject.parseObject(msg.getContent()).containsKey("videoCompressPath")) {
                                //重新进行文件上传 将视频进行上传
                                QunfaReUploadFileToOssEvent qunfaBackUploadEvent = new QunfaReUploadFileToOssEvent();
                                qunfaBackUploadEvent.id = msg.getId();
                                qunfaBackUploadEvent.isUpload = true;
                                EventBus.getDefault().post(qunfaBackUploadEvent);
                            }
                        }
                        // A null result makes onSuccess return at once, so the row stays unsent
                        // until the video pass completes.
                        return null;
                    } else { //包含说明上传的是视频 执行完整的数据存储
                        // Video pass: keep every field of the saved content, including imagePath,
                        // and drop the isCompress flag; storagePath is set to the video URL below.
                        _obj = JSONObject.parseObject(msg.getContent());
                        if (_obj.containsKey("isCompress")) {
                            _obj.remove("isCompress");
                        }
                    }
                } else if (type == 22 || type == 32) {
                    /***对非视频消息做处理***/
                    //增加文件大小字段
                    _obj.put("size", FileUtils.getFileSize(content));
                    _obj.put("fileName", new File(msg.getFilePath()).getName());
                } else if (type == 2 || type == 5) {
                    _obj = JSONObject.parseObject(content);
                } else if (type == 3 || type == 6) {
                    // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without
                    // loading the pixels, so reading the dimensions stays cheap.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(msg.getFilePath(), options);
                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;
                    _obj.put("width", imageWidth);
                    _obj.put("height", imageHeight);
                    _obj.put("isOriginal", msg.isHasOrigin());
                    // A size is added only for original-quality images.
                    if (msg.isHasOrigin()) {
                        _obj.put("size", FileUtils.getFileSize(content));
                    }
                }
                // For every uploaded type, storagePath ends as the remote URL; for voice this
                // replaces the local path written in onBeforeExecute.
                _obj.put("storagePath", imagePath);
                msg.setContent(_obj.toJSONString());

                // 清除失败信息
                msg.setExceptionStr(null);
                messageDao.add(Arrays.asList(msg));// 保存入库
            }

            // 发送到服务器端
            Map<String, Object> urlParams = new HashMap<String, Object>();
            urlParams.put("userIdTo", msg.getUserIdTo());
            urlParams.put("groupId", msg.getGroupId());
            urlParams.put("receiptId", msg.getReceiptId());
            urlParams.put("type", type);
            if (msg.isHasOrigin()) {
                urlParams.put("isOriginal", "1");
            }
            urlParams.put("content", msg.getContent());
            if (type == 3 || type == 6) {
                urlParams.put("hasOrigin", msg.isHasOrigin());
            }

            // Broadcasts go to an API gateway chosen by GatewayManager, while the uploads above
            // use the fixed OssUrl.
            String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
            org.json.JSONObject jsonObj = restClient.postAndReturnJSONObject(url + "/api/v1/message/sendBroadcast", urlParams, MySharedPreferences.getToken(ApplicationContext.getCurrentActivity()));

            // 后续操作
            AsyncTaskResult result = new AsyncTaskResult();
            result.dataObject = jsonObj;

            return result;
        }//doExecute End

        /**
         * Sends [{"length":n,"md5":m}] to checkObjectExists and returns data[0].objectAccessUrl.
         * It returns null for an empty file, a blank MD5, no match or any exception, which makes
         * the caller upload.
         */
        private String checkObjectExists(File file) {
            String imagePath = null;
            try {
                long fileSize = 0L;
                String md5 = null;
                fileSize = file.length();
                md5 = FileUtils.getFileMD5(file);
                if (fileSize > 0L && !StringUtils.isBlank(md5)) {
                    org.json.JSONArray data = new org.json.JSONArray();
                    org.json.JSONObject obj = new org.json.JSONObject();
                    obj.put("length", fileSize);
                    obj.put("md5", md5);
                    data.put(obj);
                    RestClient restClient = RestClient.getInstance();
                    org.json.JSONObject results = restClient.postAndReturnJSONObject(GatewayConfig.OssUrl + "/api/v1/oss/checkObjectExists", null, data);
                    if (results != null) {
                        org.json.JSONArray arry = results.getJSONArray("data");
                        if (arry != null && arry.length() > 0 && !arry.getJSONObject(0).isNull("objectAccessUrl")) {
                            imagePath = arry.getJSONObject(0).getString("objectAccessUrl");
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return imagePath;
        }

        @Override
        protected void onSuccess(DefaultAsyncTask.AsyncTaskResult result) throws JSONException {
            // A null result comes from the thumbnail pass, which has nothing to mark as sent.
            if (result == null || result.dataObject == null) return;

            // -------记录过程-----
            String createTime = null;
            String receiptId = null;
            long messageId = 0L;

            org.json.JSONObject dataObj = ((org.json.JSONObject) result.dataObject).getJSONObject("data");
            createTime = dataObj.getString("createTime");
            Date createTimeDate = null;
            try {
                // Expects "yyyy-MM-dd HH:mm:ss". On a parse error, createTimeDate stays null and
                // null is written as the row's createTime below.
                createTimeDate = DateUtils.parseDate(createTime, new String[]{"yyyy-MM-dd HH:mm:ss"});
            } catch (ParseException exp) {
                Log.e(LOG_TAG, exp.getMessage(), exp);
            }
            receiptId = dataObj.getString("receiptId");
            messageId = dataObj.getLong("broadcastId");

            Message msg = null;
            long userIdTo = 0L;
            long groupId = -1L;
            // Recipients come from the event when it carries them; otherwise they come from the
            // row found by the receiptId the server echoed back.
            Event _event = event;
            if (_event instanceof QunfaSendMessageEvent) {
                userIdTo = ((QunfaSendMessageEvent) _event).userIdTo;
                groupId = ((QunfaSendMessageEvent) _event).groupId;
            } else {
                MessageDao dao = Manager.getInstance().getMessageDao();
                try {
                    msg = dao.getByReceiptId(receiptId);
                    if (msg != null) {
                        userIdTo = msg.getUserIdTo();
                        groupId = msg.getGroupId();
                    }
                } catch (SQLException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }

            // for sqLite update
            try {
                // The row is fetched again by receiptId and marked sent with the server's id and
                // time. Any error, including a missing row, is only logged.
                MessageDao dao = Manager.getInstance().getMessageDao();
                msg = dao.getByReceiptId(receiptId);
                msg.setIsSendOut(1);
                msg.setMessageId(messageId);
                msg.setCreateTime(createTimeDate);
                msg.setExceptionStr(null); // remove failure flag
                MessageApi.getInstance().qunfaUpdate(Arrays.asList(msg));
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }


            // for adapter
            if ((_event instanceof QunfaResendMessageEvent) && msg != null
                    && ApplicationContext.getCurrentActivity() instanceof QunfaActivity) {
                // 判断在当前activity
                if (groupId > 0) { // for group
                    // The resend is reloaded in the list only when the current QunfaActivity shows
                    // the same group.
                    if (groupId == ((QunfaActivity) ApplicationContext.getCurrentActivity()).groupId) {
                        QunfaAdapter.getInstance().resendMessageReload(msg.getId());
                    }
                }
            }


            //判断发送成功的消息是否为视频类型
            if (msg != null && (msg.getType() == 31 || msg.getType() == 21)) {
                //删除压缩视频
                JSONObject jsonObject = JSONObject.parseObject(msg.getContent());
                // Once a video has been broadcast, its local compressed copy is deleted.
                if (jsonObject.containsKey("videoCompressPath")) {
                    String videoCompressPath = jsonObject.getString("videoCompressPath");
                    File file = new File(videoCompressPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }


        @Override
        protected void onFailed(DefaultAsyncTask.AsyncTaskResult result) {
            // Connection and timeout causes get fixed user-facing texts; any other failure shows
            // the exception's own message.
            Exception exception = result.exception;
            String errMsg = null;
            if (exception.getCause() != null && exception.getCause() instanceof ConnectException) {
                errMsg = "网络连接失败";
            } else if (exception.getCause() != null && exception.getCause() instanceof SocketTimeoutException) {
                errMsg = "当前网络不佳";
            } else {
                errMsg = exception.getMessage();
            }

            MessageDao dao = Manager.getInstance().getMessageDao();
            long messageId = 0L;
            Event _event = event;
            // The id is read from result.event, cast according to the type of the event this task
            // was created with.
            if (_event instanceof QunfaSendMessageEvent) {
                messageId = ((QunfaSendMessageEvent) result.event).id;
            } else if (_event instanceof QunfaResendMessageEvent) {
                messageId = ((QunfaResendMessageEvent) result.event).id;
            } else if (_event instanceof QunfaUploadFileToOssEvent) {
                messageId = ((QunfaUploadFileToOssEvent) result.event).id;
            } else if (_event instanceof QunfaReUploadFileToOssEvent) {
                messageId = ((QunfaReUploadFileToOssEvent) result.event).id;
            }

            Activity activity = ApplicationContext.getCurrentActivity();

            // An id of 0, e.g. when saving the row in onBeforeExecute failed before an id existed,
            // means there is no row to mark as failed.
            if (messageId > 0L) {
                try {
                    Message msg = dao.getById((int) messageId);

                    // 记录失败
                    msg.setExceptionStr(errMsg);
                    // Saves the error text on the row so the list can show the message as failed.
                    dao.add(Arrays.asList(msg));

                    // notify adapter
                    if (activity instanceof QunfaActivity) {
                        QunfaAdapter.getInstance().notifyDataSetChanged();
                        ListView listView = (ListView) activity.findViewById(R.id.xiaoxi_lv);
                        // Disables transcript mode so that the refresh does not scroll the list to
                        // its bottom.
                        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            Log.e(LOG_TAG, exception.getMessage(), exception);

            if (exception instanceof BusinessException) {
                BusinessException businessException = (BusinessException) exception;
                // Business errors 6004 and 6005 are logged and saved on the row but shown without
                // a toast.
                if (businessException.getErrorCode() == 6004 || businessException.getErrorCode() == 6005) return;
            }
            TipsUtils.showToast(activity, errMsg, Toast.LENGTH_LONG);
        }

    }
}
