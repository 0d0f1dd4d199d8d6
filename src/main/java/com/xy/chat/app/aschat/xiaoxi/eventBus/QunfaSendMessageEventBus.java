/*
 * Sends a broadcast message through the API and records the outcome on the locally stored message.
 * Send and resend events arrive on the main thread, and each one starts a SendMessageTask. The
 * task's doExecute collects the message fields, from the event for a send or from the stored
 * message for a resend, and posts them to the broadcast endpoint. onSuccess matches the response
 * to the stored message by receiptId and marks it sent, while onFailed writes an error text onto
 * it and shows a toast. The event held by the task decides which branch each callback takes.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import android.util.Log;
import android.widget.Toast;

import com.xy.chat.app.aschat.QunfaActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.AbstractEventBus;
import com.xy.chat.app.aschat.event.DefaultAsyncTask;
import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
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

import org.apache.commons.lang.time.DateUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群发消息
 */
public class QunfaSendMessageEventBus extends AbstractEventBus {

    private static final String LOG_TAG = QunfaSendMessageEventBus.class.getSimpleName();

    /**
     * The event goes to the constructor, where it is kept for the success and failure callbacks,
     * and to execute, which hands it on to doExecute.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendMessage(QunfaSendMessageEvent event){
        SendMessageTask sendMessageTask = new SendMessageTask(event);
        sendMessageTask.execute(event);
    }

    /**
     * Resends use the same task class, which tells the two event kinds apart with instanceof
     * checks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResendMessage(QunfaResendMessageEvent event){
        SendMessageTask sendMessageTask = new SendMessageTask(event);
        sendMessageTask.execute(event);
    }

    /**
     * Holds the triggering event so that onSuccess and onFailed can tell a first send from a
     * resend after the request returns.
     */
    static class SendMessageTask extends DefaultAsyncTask{
        private Event event;

        SendMessageTask(Event event) {
            this.event = event;
        }

        @Override
        protected AsyncTaskResult doExecute(Event event) throws Exception {
            long userIdTo;
            long groupId;
            String content;
            int messageType;
            boolean hasOrigin = false;
            String path;
            String receiptId;

            if (event instanceof QunfaSendMessageEvent) {
                QunfaSendMessageEvent sendMessageEvent = (QunfaSendMessageEvent) event;
                userIdTo = sendMessageEvent.userIdTo;
                groupId = sendMessageEvent.groupId;
                content = sendMessageEvent.content;
                messageType = sendMessageEvent.type;
                hasOrigin = sendMessageEvent.hasOrigin;
                 path = sendMessageEvent.filePath;
                 receiptId = sendMessageEvent.receiptId;
            }else {
                QunfaResendMessageEvent sendMessageEvent = (QunfaResendMessageEvent) event;
                // Reading the stored row means a resend posts exactly the content that was saved
                // locally.
                Message m = Manager.getInstance().getMessageDao().getById(sendMessageEvent.id);
                userIdTo = m.getUserIdTo();
                groupId = m.getGroupId();
                content = m.getContent();
                messageType = m.getType();
                hasOrigin = m.isHasOrigin();
                path = m.getFilePath();
                receiptId = m.getReceiptId();
            }
            String base = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
            String url = base + "/api/v1/message/sendBroadcast";
            Map<String,Object> params = new HashMap<>();
            params.put("groupId",groupId);
            params.put("receiptId",receiptId);
            params.put("type",messageType);
            // isOriginal goes out as the string "1" only when hasOrigin is true; otherwise the key
            // is left out of the request.
            if (hasOrigin) {
                params.put("isOriginal", "1");
            }
            params.put("content",content);
            // For types 3 and 6 the boolean hasOrigin is also sent, so type 3 with hasOrigin true
            // carries both isOriginal "1" and hasOrigin true.
            if (messageType == 3 || messageType == 6) {
                params.put("hasOrigin",hasOrigin);
            }
            String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
            // The raw response is stored as dataObject, which onSuccess reads back.
            JSONObject jsonObject = RestClient.getInstance().postAndReturnJSONObject(url, params, token);
            AsyncTaskResult asyncTaskResult = new AsyncTaskResult();
            asyncTaskResult.dataObject = jsonObject;
            return asyncTaskResult;
        }

        @Override
        protected void onSuccess(AsyncTaskResult asyncTaskResult) throws JSONException {
            JSONObject jsonObject = ((JSONObject) asyncTaskResult.dataObject).getJSONObject("data");
            String createTime = jsonObject.getString("createTime");
            Date time = null;
            try {
                // If parsing fails, the error is only logged, time stays null, and the stored
                // message's createTime is later set to null.
                time = DateUtils.parseDate(createTime, new String[]{"yyyy-MM-dd HH:mm:ss"});
            } catch (ParseException e) {
                Log.e(LOG_TAG,e.getMessage(),e);
            }
            long userIdTo = -1;
            long groupId = -1;
            Message m = null;
            Message mfrom = null;
            String receiptId = jsonObject.getString("receiptId");
            long broadcastId = jsonObject.getLong("broadcastId");
            // A resend takes groupId from the stored message found by the server's receiptId,
            // while a first send takes it from the event; both start at -1.
            if (!(this.event instanceof QunfaSendMessageEvent)) {
                try {
                    mfrom = Manager.getInstance().getMessageDao().getByReceiptId(receiptId);
                    userIdTo = mfrom.getUserIdTo();
                    groupId = mfrom.getGroupId();
                } catch (SQLException e) {
                    Log.e(LOG_TAG,e.getMessage(),e);
                }
            }else {
                QunfaSendMessageEvent sendMessageEvent = (QunfaSendMessageEvent) this.event;
                userIdTo = sendMessageEvent.userIdTo;
                groupId = sendMessageEvent.groupId;
            }
            try {
                // The server's broadcastId becomes the message id, isSendOut is set to 1, and any
                // earlier error text is cleared before qunfaUpdate pushes the change. Any
                // exception here is logged, and m may stay null.
                m = Manager.getInstance().getMessageDao().getByReceiptId(receiptId);
                m.setIsSendOut(1);
                m.setMessageId(broadcastId);
                m.setCreateTime(time);
                m.setExceptionStr(null);
                MessageApi.getInstance().qunfaUpdate(Arrays.asList(m));
            } catch (Exception e) {
                Log.e(LOG_TAG,e.getMessage(),e);
            }
            // The adapter row is reloaded only for a resend, and only while a QunfaActivity shows
            // the same group; groupId > 0 rules out the -1 default.
            if (this.event instanceof QunfaResendMessageEvent
                    && ApplicationContext.getCurrentActivity() instanceof QunfaActivity) {
                QunfaActivity activity = (QunfaActivity) ApplicationContext.getCurrentActivity();
                if (groupId > 0 && groupId == activity.groupId) {
                    QunfaAdapter.getInstance().resendMessageReload(mfrom.getId());
                }
            }

            // Without the stored message there is nothing left to clean up.
            if (m == null) {
                return;
            }
            // For types 31 and 21 the content is JSON, and a videoCompressPath entry names a file
            // that is deleted once the send has succeeded.
            switch (m.getType()) {
                case 31:
                case 21:
                    com.alibaba.fastjson.JSONObject contentJSON = com.alibaba.fastjson.JSONObject.parseObject(m.getContent());
                    if (contentJSON.containsKey("videoCompressPath")) {
                        String videoCompressPath = contentJSON.getString("videoCompressPath");
                        File file = new File(videoCompressPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    break;

            }
        }

        @Override
        protected void onFailed(AsyncTaskResult asyncTaskResult) {
            // The exception's own message is the default text. It is replaced by fixed text when
            // the cause is a ConnectException or a SocketTimeoutException.
            Exception exception = asyncTaskResult.exception;
            String errorMessage = exception.getMessage();
            if (exception.getCause() != null
                    && exception.getCause() instanceof ConnectException) {
                errorMessage = "网络连接失败";
            }else if (exception.getCause() != null
                    && exception.getCause() instanceof SocketTimeoutException) {
                errorMessage = "当前网络不佳";
            }

            MessageDao messageDao = Manager.getInstance().getMessageDao();
            long id = 0;
            // The id comes from the result's event, and an id of 0 (no matching event kind) skips
            // the store update.
            if (event instanceof QunfaSendMessageEvent) {
                id = ((QunfaSendMessageEvent) asyncTaskResult.event).id;
            } else if (event instanceof QunfaResendMessageEvent) {
                id = ((QunfaResendMessageEvent) asyncTaskResult.event).id;
            }

            if (id > 0) {
                try {
                    // The id is narrowed to int for getById. The error text is saved through add
                    // and then pushed with qunfaUpdate, and failures here are only printed.
                    Message byId = messageDao.getById((int) id);
                    byId.setExceptionStr(errorMessage);
                    messageDao.add(Arrays.asList(byId));
                    MessageApi.getInstance().qunfaUpdate(Arrays.asList(byId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.e(LOG_TAG,exception.getMessage(),exception);
            // The toast appears on the current activity whether or not the stored message could be
            // updated.
            Toast.makeText(ApplicationContext.getCurrentActivity(),errorMessage,Toast.LENGTH_LONG).show();
        }
    }
}
