/*
 * Runs as a started Android service that hosts the app's EventBus subscribers for background work.
 * It registers itself in onCreate and unregisters in onDestroy, so the handlers below fire only
 * while the service is alive, and a logout event ends the service through stopSelf. The
 * subscribers pull and acknowledge server-side generic messages, report SIP client status with
 * bounded retries, turn the current pjsua2 call into popup or outbound-call events, and react to
 * network and SIP registration changes. Delayed follow-ups (retries, re-login, call update) go to
 * a Handler created in onCreate, so they run on the main thread and re-enter the flow by posting
 * new events.
 */
package com.xy.chat.app.aschat.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.util.Log;

import com.xy.chat.app.aschat.event.OnLogoutEvent;
import com.xy.chat.app.aschat.event.OnNetworkChangedEvent;
import com.xy.chat.app.aschat.event.OnOutboundCallEvent;
import com.xy.chat.app.aschat.event.OnSIPClientReportStatusEvent;
import com.xy.chat.app.aschat.event.OnSipLoginEvent;
import com.xy.chat.app.aschat.event.OnTriggerCheckIfPopupCalleeActivityEvent;
import com.xy.chat.app.aschat.event.OnTriggerPopupCalleeActivityEvent;
import com.xy.chat.app.aschat.event.OnWebSocketConnectEvent;
import com.xy.chat.app.aschat.fragment.OnMarkTextAndPictureAsReadEvent;
import com.xy.chat.app.aschat.fragment.OnMarkVoiceAsReadEvent;
import com.xy.chat.app.aschat.fragment.OnRecallMessageWithSpecificFriendEvent;
import com.xy.chat.app.aschat.fragment.OnRefreshTokenEvent;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.manager.LoginStatusManager;
import com.xy.chat.app.aschat.manager.SharedPreferencesManager;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.pjsip.CallExt;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.pjsip.OnSipRegisterStateEvent;
import com.xy.chat.app.aschat.socket.OnPullGenericMessageEvent;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.pjsip.pjsua2.CallInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

///
/// 前台服务
///

public class ForegroundService extends Service {
    private static final Logger logger = LoggerFactory.getLogger(ForegroundService.class);
    private static final String TAG = ForegroundService.class.getSimpleName();
    private static final int CalleeNotificationTimeoutMilliseconds = 60000;

    private PowerManager.WakeLock wakeLock = null;
    private Ringtone ringtone = null;
    private Vibrator vibrator = null;
    /**
     * Created in onCreate on the main thread, so each Runnable posted to it below runs on the main
     * looper, whichever EventBus thread scheduled it.
     */
    private Handler handler = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Until this call the @Subscribe methods below receive nothing; onDestroy's unregister is
        // its required pair.
        EventBus.getDefault().register(this);

        handler = new Handler();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (StringUtils.isEmpty(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering stops EventBus from delivering events to the destroyed instance.
        EventBus.getDefault().unregister(this);
    }


    ///
    /// 事件 - websocket重新连接
    ///
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public synchronized void onWebsocketConnectEvent(OnWebSocketConnectEvent event) {
        // After logout this does nothing; otherwise it only logs. BACKGROUND mode keeps it off the
        // main thread, and synchronized serializes it with this instance's other synchronized
        // subscribers.
        if (LoginStatusManager.getInstance().isLogout()) {
            return;
        }

        Log.i(TAG, "事件onWebSocketConnectEvent");
    }

    ///
    /// 事件 - 用户退出登录
    ///
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void logoutEvent(OnLogoutEvent event) {
        try {
            // Stopping the service leads to onDestroy, which unregisters from EventBus, so no
            // further events reach this instance after logout.
            stopSelf();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    ///
    /// 事件 - 主动拉取通知消息
    ///
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void subscribeOnPullGenericMessageEvent(OnPullGenericMessageEvent onPullGenericMessageEvent) {
        // Drains the server queue in rounds: pull a batch, post one EventBus event per recognised
        // message type, confirm the batch's ids, then pull again. The loop ends when a response
        // has a null or empty data field. Any exception (network, missing JSON key, bad date) ends
        // the whole drain and is only logged, and a batch that fails before its confirm call stays
        // unconfirmed.
        try {
            Context appContext = this.getBaseContext();

            String token = MySharedPreferences.getToken(appContext);

            RestClient client = RestClient.getInstance();

            String gatewayUrl = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);

            String pullGenericMessageUrl = gatewayUrl + "/api/v1/message/pullGenericMessage";

            JSONObject pullGenericMessageRes = client.postAndReturnJSONObject(pullGenericMessageUrl, null, token);

            JSONArray data = null;
            // isNull is true for both a missing key and a JSON null, so either case leaves data
            // null and the loop never runs.
            if (!pullGenericMessageRes.isNull("data")) {
                data = pullGenericMessageRes.getJSONArray("data");
            }

            while (data != null && data.length() > 0) {
                Log.i(TAG, "主动拉取GenericMessages列表数据：" + data.toString());

                List<String> messageIdList = new ArrayList<>();

                for (int i = 0; i < data.length(); i++) {
                    JSONObject message = data.getJSONObject(i);
                    String themeType = message.getString("type");

                    // Only three types are recognised. Any other type posts nothing, but its id is
                    // still collected below, so it is confirmed all the same.
                    if ("recallMessageWithSpecificFriend".equals(themeType)) {
                        long friendId = message.getJSONObject("payload").getLong("friendId");

                        OnRecallMessageWithSpecificFriendEvent onRecallMessageWithSpecificFriendEvent = new OnRecallMessageWithSpecificFriendEvent();
                        onRecallMessageWithSpecificFriendEvent.friendId = friendId;

                        EventBus.getDefault().post(onRecallMessageWithSpecificFriendEvent);
                    } else if ("markVoiceAsRead".equals(themeType)) {
                        long messageId = message.getJSONObject("payload").getLong("messageId");

                        OnMarkVoiceAsReadEvent onMarkVoiceAsReadEvent = new OnMarkVoiceAsReadEvent();
                        onMarkVoiceAsReadEvent.messageId = messageId;

                        EventBus.getDefault().post(onMarkVoiceAsReadEvent);
                    } else if ("markTextAndPictureAsRead".equals(themeType)) {
                        long friendId = message.getJSONObject("payload").getLong("friendId");
                        // The receiveDate must match yyyy-MM-dd HH:mm:ss. Any other pattern makes
                        // parseDate throw, which aborts the rest of the batch before its confirm
                        // call.
                        Date receiveDate = DateUtils.parseDate(message.getJSONObject("payload").getString("receiveDate"), new String[]{"yyyy-MM-dd HH:mm:ss"});

                        OnMarkTextAndPictureAsReadEvent onMarkTextAndPictureAsReadEvent = new OnMarkTextAndPictureAsReadEvent();
                        onMarkTextAndPictureAsReadEvent.friendId = friendId;
                        onMarkTextAndPictureAsReadEvent.receiveDate = receiveDate;

                        EventBus.getDefault().post(onMarkTextAndPictureAsReadEvent);

                    }

                    // The id is collected for every message after its dispatch. A missing id key
                    // throws here, so events already posted for that batch go out but the batch is
                    // not confirmed.
                    messageIdList.add(message.getString("id"));
                }

                Map<String, String> genericMessageConfirmReq = new HashMap<>();
                // The ids are sent as one comma-joined string; for example, ids 11, 12 and 15
                // become "11,12,15".
                genericMessageConfirmReq.put("messageIds", StringUtils.join(messageIdList, ","));

                // The gateway URL is looked up again on each round instead of reusing the one from
                // the first pull.
                String confirmGenericMsgUrl = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/message/confirmGenericMessage";
                client.postAndReturnJSONObject(confirmGenericMsgUrl, genericMessageConfirmReq, token);

                // The next pull is made only after the confirm call, and the loop continues until
                // the server returns no data.
                JSONObject pullGenericMessageRes2 = client.postAndReturnJSONObject(pullGenericMessageUrl, null, token);

                if (!pullGenericMessageRes2.isNull("data")) {
                    data = pullGenericMessageRes2.getJSONArray("data");
                } else {
                    data = null;
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }


    ///
    /// 事件 - SIP客户端上报自身状态
    ///
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public synchronized void subscribeOnSIPClientReportStatusEvent(OnSIPClientReportStatusEvent event) {
        // Posts the session id and status JSON to the report endpoint. On success it clears the
        // retry counter. On failure it bumps the counter and, while the returned count is at most
        // 5, re-posts an identical event after 1000 ms through the main-thread handler; EventBus
        // then delivers that event back here on a background thread. Above 5 it only logs and
        // gives up.
        Log.i(TAG, "事件OnSIPClientReportStatusEvent");

        final String sessionId = event.sessionId;
        final String statusJson = event.statusJson;

        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/sip/info/reportSIPClientStatus";

        final Map<String, String> postData = new HashMap<>();
        postData.put("sessionId", sessionId);
        postData.put("statusJson", statusJson);

        RestClient restClient = RestClient.getInstance();
        String token = MySharedPreferences.getToken(getBaseContext());
        try {
            JSONObject res1 = restClient.postAndReturnJSONObject(url, postData, token);

            Log.i(TAG, "SIP客户端成功报告状态：" + new JSONObject(postData).toString());

            // 清除重试计数
            MySharedPreferences.remove(getApplicationContext(), "sipClientReportStatusRetryCount");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            // The retry count comes from this increase call on the same key that the success path
            // removes; the third argument is 10 * 1000 = 10000.
            int retryCount = MySharedPreferences.increase(getApplicationContext(), "sipClientReportStatusRetryCount", 10 * 1000);
            if (retryCount <= 5) {
                // A fresh event copies the final locals, so the retry carries the same session and
                // status.
                final OnSIPClientReportStatusEvent tempOnSIPClientReportStatusEvent = new OnSIPClientReportStatusEvent();
                tempOnSIPClientReportStatusEvent.sessionId = sessionId;
                tempOnSIPClientReportStatusEvent.statusJson = statusJson;

                Runnable runner1 = new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(tempOnSIPClientReportStatusEvent);
                    }
                };

                handler.postDelayed(runner1, 1000);
            } else {
                Log.i(TAG, "重试第" + retryCount + "次sip客户端状态报告失败，放弃");
            }
        }

    }


    ///
    /// 事件 - 程序触发检查是否需要弹出被叫来电界面
    ///
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnTriggerCheckIfPopupCalleeActivityEvent(OnTriggerCheckIfPopupCalleeActivityEvent event) {
        Log.i(TAG, "收到OnTriggerCheckIfPopupCalleeActivityEvent事件");

        try {
            // A role of 1 posts the callee popup event with the remote URI, and a role of 0 posts
            // an outbound-call event with the call id and the remote URI as its destination. Other
            // roles, or no current call, post nothing. Exceptions from the pjsua2 calls are only
            // logged.
            CallExt call = CallManager.getInstance().getCurrent();

            if(call != null) {
                CallInfo ci = call.getInfo();

                if (ci.getRole() == 1) { // 被叫
                    OnTriggerPopupCalleeActivityEvent onTriggerPopupCalleeActivityEvent = new OnTriggerPopupCalleeActivityEvent();
                    onTriggerPopupCalleeActivityEvent.remoteUri = call.getInfo().getRemoteUri();

                    EventBus.getDefault().post(onTriggerPopupCalleeActivityEvent);
                } else if (ci.getRole() == 0) { // 主动呼叫
                    String callId = ci.getCallIdString();

                    OnOutboundCallEvent onOutboundCallEvent = new OnOutboundCallEvent();
                    onOutboundCallEvent.callId = callId;
                    onOutboundCallEvent.destinationNumber = call.getInfo().getRemoteUri();

                    EventBus.getDefault().post(onOutboundCallEvent);
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    ///
    /// 事件 - 网络状态变更
    ///
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkChangedEvent(OnNetworkChangedEvent event) {
        // Runs on the main thread because it posts to the handler and its subscribers may touch
        // UI.
        logger.info("事件onNetworkChangedEvent，connected=" + event.connected);

        // Both retry keys are written on every change, connected or not, in the azp store, each
        // with 3 * 60 * 1000 = 180000 ms.
        SharedPreferencesManager.getInstance().putString("azp", "websocket-retry-timeout", "1", 3 * 60 * 1000);
        // 给予sip客户端尝试登录一次机会
        SharedPreferencesManager.getInstance().putString("azp", "sip-retry-timeout", "1", 3 * 60 * 1000);


        if (event.connected) {
            // Only when connectivity is back: it sets the SIP-login trigger flag with 7000 ms,
            // requests a token refresh marked as not coming from the ticker, and schedules a call
            // update.
            MySharedPreferences.setValue(getApplicationContext(), "triggerOnSipClientLoginEvent", "1", 7000L);

            // 触发OnRefreshTokenEvent事件，刷新Token
            OnRefreshTokenEvent onRefreshTokenEvent = new OnRefreshTokenEvent();
            onRefreshTokenEvent.isTickerTrigger = false;

            EventBus.getDefault().post(onRefreshTokenEvent);

            // 延迟3秒更新当前通话
            Runnable runner1 = new Runnable() {
                @Override
                public void run() {
                    String tt_callId = CallManager.getInstance().getCurrentId();
                    CallManager.getInstance().update(tt_callId);
                }
            };
            // The call id is read when the runnable fires, not when the event arrives, so the
            // update targets whichever call is current 3000 ms later.
            handler.postDelayed(runner1, 3000L);

        }
    }


    ///
    /// 事件 - SIP注册状态通知
    ///
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSipRegisterStateEvent(OnSipRegisterStateEvent event) {
        // With ASYNC delivery this runs on a pool thread. Only code 200 counts as success; every
        // other code takes the failure branch.
        Context context = this.getApplicationContext();

        final int code = event.getCode();
        final String reason = event.getReason();

        // 登陆成功
        if (code == 200) {
            logger.info("sip#服务器登陆成功");

            try {
                // isRegActive=true is reported only if a SIP session id was stored. The report
                // then goes through subscribeOnSIPClientReportStatusEvent and its retry logic.
                if (!StringUtils.isEmpty(MySharedPreferences.getSipSessionId(context))) {
                    JSONObject sipClientStatus = new JSONObject();
                    sipClientStatus.put("isRegActive", true);

                    OnSIPClientReportStatusEvent onSIPClientReportStatusEvent = new OnSIPClientReportStatusEvent();
                    onSIPClientReportStatusEvent.sessionId = MySharedPreferences.getSipSessionId(context);
                    onSIPClientReportStatusEvent.statusJson = sipClientStatus.toString();

                    EventBus.getDefault().post(onSIPClientReportStatusEvent);
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            // The session id is cleared after every 200, even if building the report failed, so a
            // later 200 sends no report until a new session id is stored.
            MySharedPreferences.setSipSessionId(context, null);
        } else {
            // 登陆失败
            // 获取当前网络状态
            ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            // netInfo is null when no network is active, so the log then shows the fallback text
            // instead of a network type name.
            String currentNetWorkState = netInfo != null ? netInfo.getTypeName()
                    : "未连网";

            logger.info("sip#服务器登陆失败，代号：{} 原因：{}，当前网络状态 {}", code, reason, currentNetWorkState);

            Runnable runner_0 = new Runnable() {
                @Override
                public void run() {
                    OnSipLoginEvent onSipLoginEvent = new OnSipLoginEvent();
                    EventBus.getDefault().post(onSipLoginEvent);
                }
            };
            // Re-login is requested 2000 ms later on the main thread, by posting OnSipLoginEvent,
            // instead of immediately from this pool thread.
            handler.postDelayed(runner_0, 2000L);
        }
    }

}
