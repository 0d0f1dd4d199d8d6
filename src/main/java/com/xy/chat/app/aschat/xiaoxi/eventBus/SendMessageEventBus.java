/*
 * Sends chat messages to the server when a SendMessageEvent or ResendMessageEvent is posted. Both
 * subscribers run on the main thread and hand the event to a SendMessageTask. In doExecute the
 * task gathers the message fields, from the event or, for a resend, from the stored Message, and
 * posts them with the saved token to the API gateway. onSuccess marks the stored row, found by
 * receiptId, as sent with the server's messageId and createTime, reloads the open chat on a
 * resend, and deletes a compressed video file. onFailed writes a tip onto the stored row and shows
 * a toast.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import android.app.Activity;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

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
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatAdapter;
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

public class SendMessageEventBus extends AbstractEventBus {

    private static final String LOG_TAG = SendMessageEventBus.class.getSimpleName();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendMessageEvent(final SendMessageEvent event) {
        // The event is both kept in the task's field and passed to execute. doExecute reads the
        // passed copy, while onSuccess and onFailed branch on the field.
        new SendMessageTask(event).execute(
                new Event[]{event});
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResendMessageEvent(final ResendMessageEvent event) {
        // A resend goes through the same task, but its event only holds the local row id, so the
        // task must look the message up.
        new SendMessageTask(event).execute(
                new Event[]{event});
    }

    static class SendMessageTask extends DefaultAsyncTask {

        /**
         * Kept because the callbacks get only an AsyncTaskResult and still need to tell a new send
         * from a resend.
         */
        private Event event;

        SendMessageTask(final Event event) {
            this.event = event;
        }

        @Override
        protected AsyncTaskResult doExecute(Event event) throws Exception {
            long userIdTo, groupId;
            String receiptId, content;
            int type;
            boolean hasOrigin;
            // Any event that is not a SendMessageEvent is treated as a ResendMessageEvent and cast
            // to it.
            if (event instanceof SendMessageEvent) {
                SendMessageEvent sendMessageEvent = (SendMessageEvent) event;
                userIdTo = sendMessageEvent.userIdTo;
                groupId = sendMessageEvent.groupId;
                content = sendMessageEvent.content;
                type = sendMessageEvent.type;
                hasOrigin = sendMessageEvent.hasOrigin;
                receiptId = sendMessageEvent.receiptId;
            } else {
                // For a resend the request repeats the stored receiptId, so onSuccess finds the
                // same row again by it.
                Message message = Manager.getInstance().getMessageDao().getById(((ResendMessageEvent) event).id);
                userIdTo = message.getUserIdTo();
                groupId = message.getGroupId();
                content = message.getContent();
                type = message.getType();
                hasOrigin = message.isHasOrigin();
                receiptId = message.getReceiptId();
            }
            // The base URL is whatever API gateway GatewayManager currently reports as available.
            String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/message/sendMessage";

            Map<String, Object> params = new HashMap<>();
            params.put("userIdTo", userIdTo);
            params.put("groupId", groupId);
            params.put("receiptId", receiptId);
            params.put("type", type);
            // isOriginal is sent only when hasOrigin is true, as the string "1"; otherwise the key
            // is left out rather than sent as "0".
            if (hasOrigin) {
                params.put("isOriginal", "1");
            }
            params.put("content", content);
            // hasOrigin goes out as a boolean only for type 3 or 6. For example, a type 3 message
            // with hasOrigin true carries both isOriginal "1" and hasOrigin true, while a type 1
            // message carries only isOriginal.
            if (type == 3 || type == 6) {
                params.put("hasOrigin", hasOrigin);
            }

            // The token is read from the current activity's preferences. Any exception here
            // escapes doExecute, as its signature allows.
            JSONObject responseObj = RestClient.getInstance()
                    .postAndReturnJSONObject(url, params, MySharedPreferences.getToken(ApplicationContext.getCurrentActivity()));

            // Only the raw response is returned; all parsing is left to onSuccess.
            DefaultAsyncTask.AsyncTaskResult result = new AsyncTaskResult();
            result.dataObject = responseObj;
            return result;
        }

        @Override
        protected void onSuccess(AsyncTaskResult result) throws JSONException {

            // Expects a data object holding createTime, receiptId and messageId; a missing key
            // throws JSONException out of onSuccess.
            JSONObject dataObj = ((JSONObject) result.dataObject).getJSONObject("data");
            String createTimeStr = dataObj.getString("createTime");
            Date createTime = null;
            try {
                // A createTime that does not match yyyy-MM-dd HH:mm:ss is only logged, so the row
                // is saved with a null create time.
                createTime = DateUtils.parseDate(createTimeStr, new String[]{"yyyy-MM-dd HH:mm:ss"});
            } catch (ParseException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
            String receiptId = dataObj.getString("receiptId");
            long messageId = dataObj.getLong("messageId");

            // message stays null for a new send; only the resend path loads it, for the adapter
            // reload below.
            Message message = null;
            long userIdTo = -1;
            long groupId = -1;
            if (event instanceof SendMessageEvent) {
                userIdTo = ((SendMessageEvent) event).userIdTo;
                groupId = ((SendMessageEvent) event).groupId;
            } else {
                //重发的，根据receiptId查找
                try {
                    message = Manager.getInstance().getMessageDao().getByReceiptId(receiptId);
                    userIdTo = message.getUserIdTo();
                    groupId = message.getGroupId();
                } catch (SQLException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }

            // The row is fetched by receiptId again for both paths. A failed lookup or update is
            // only logged, which can leave msg null; the video cleanup checks for that.
            Message msg = null;
            try {
                msg = Manager.getInstance().getMessageDao().getByReceiptId(receiptId);
                // Marking the row sent also clears the failure text that onFailed may have stored
                // in exceptionStr.
                msg.setIsSendOut(1);
                msg.setMessageId(messageId);
                msg.setCreateTime(createTime);
                msg.setExceptionStr(null);
                MessageApi.getInstance().update(Arrays.asList(msg));
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }

            if (this.event instanceof ResendMessageEvent) {
                if (ApplicationContext.getCurrentActivity() instanceof XiaoxiActivity) {
                    // The reload happens only if the visible XiaoxiActivity shows this
                    // conversation. A group match needs groupId above 0; otherwise userIdTo must
                    // equal friendUserId. Example: groupId 0 and userIdTo 42 reload only when
                    // friendUserId is 42.
                    if ((groupId > 0 && groupId == ((XiaoxiActivity) ApplicationContext.getCurrentActivity()).groupId)
                            || (userIdTo == ((XiaoxiActivity) ApplicationContext.getCurrentActivity()).friendUserId)) {
                        ChatAdapter.getInstance().resendMessageReload(message.getId());
                    }
                }
            }
            //最后发送成功后判断如果是视频加载了压缩文件删除压缩文件
            if(msg != null && (msg.getType()==31 || msg.getType()==21)) {
                // The stored content is parsed as JSON. Only a videoCompressPath key leads to
                // deletion, and the exists check skips a file already gone.
                com.alibaba.fastjson.JSONObject contentObject = com.alibaba.fastjson.JSONObject.parseObject(msg.getContent());
                if(contentObject.containsKey("videoCompressPath")) {
                    String videoCompressPath = contentObject.getString("videoCompressPath");
                    File videoCompress = new File(videoCompressPath);
                    if(videoCompress.exists()){
                        videoCompress.delete();//删除压缩文件
                    }
                }
            }
        }

        @Override
        protected void onFailed(AsyncTaskResult result) {
            // The tip depends on the cause: a ConnectException gives the connection-failure text,
            // a SocketTimeoutException the poor-network text, and anything else the exception's
            // own message.
            Exception exception = result.exception;
            String tips = null;
            if (exception.getCause() != null && exception.getCause() instanceof ConnectException) {
                //网络连接失败
                tips = "网络连接失败";
            } else if (exception.getCause() != null && exception.getCause() instanceof SocketTimeoutException) {
                tips = "当前网络不佳";
            } else {
                tips = exception.getMessage();
            }

            MessageDao messageDao = Manager.getInstance().getMessageDao();
            long id = 0;
            // id is the local database row id taken from the event; it stays 0 for any other event
            // type.
            if (this.event instanceof SendMessageEvent) {
                id = ((SendMessageEvent) result.event).id;
            } else if (this.event instanceof ResendMessageEvent) {
                id = ((ResendMessageEvent) result.event).id;
            }

            Activity activity = ApplicationContext.getCurrentActivity();
            // Only a positive id updates a row. The tip is saved into exceptionStr through add,
            // and a later successful send clears it in onSuccess.
            if (id > 0) {
                try {
                    Message message = messageDao.getById((int) id);
                    message.setExceptionStr(tips);
                    messageDao.add(Arrays.asList(message));
                    if (activity instanceof XiaoxiActivity) {
                        ChatAdapter.getInstance().notifyDataSetChanged();
                        ListView listView = (ListView) activity.findViewById(R.id.xiaoxi_lv);
                        // Disabling transcript mode keeps the list from jumping to the bottom when
                        // the adapter refreshes.
                        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            Log.e(LOG_TAG, exception.getMessage(), exception);
            // A BusinessException with error code 6004 or 6005 is still stored and logged but
            // shows no toast; every other failure shows the tip as a long toast.
            if (exception instanceof BusinessException) {
                BusinessException businessException = (BusinessException) exception;
                if (businessException.getErrorCode() != 6004 && businessException.getErrorCode() != 6005) {
                    TipsUtils.showToast(activity, tips, Toast.LENGTH_LONG);
                }
            } else {
                TipsUtils.showToast(activity, tips, Toast.LENGTH_LONG);
            }
        }
    }
}
