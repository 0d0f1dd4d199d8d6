/*
 * Keeps a floating call view alive while no call screen is in the foreground. CallerActivity
 * starts it with the haoma, callId and isCaller extras; the view is shown at each start and shown
 * or hidden on local broadcasts, and the static isStart flag tells activities whether the service
 * is running. EventBus events for disconnect, accept, bad network and a busy line either apply the
 * shared audio flags or hang up the stored callId and stop the service. A click on the view
 * reopens the matching call screen, or MainActivity when the app is in the background.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.xy.chat.app.aschat.BaseApplication;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.event.OnCallAcceptEvent;
import com.xy.chat.app.aschat.event.OnCallDisconnectedEvent;
import com.xy.chat.app.aschat.event.PhoneOnCallingEvent;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.tonghua.event.ClickFloatViewEvent;
import com.xy.chat.app.aschat.tonghua.event.NetworkBadHangupEvent;
import com.xy.chat.app.aschat.util.CallInfoUtils;
import com.xy.chat.app.aschat.view.VoiceFloatingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FloatWindowService extends Service {
    private Logger logger = LoggerFactory.getLogger(FloatWindowService.class);

    /**
     * 悬浮窗显示Action
     */
    public static String ACTION_SHOW_FLOATING = "action_show_floating";

    /**
     * 悬浮窗隐藏Action
     */
    public static String ACTION_DISMISS_FLOATING = "action_dismiss_floating";

    private VoiceFloatingView voiceFloatingView;

    /**
     * True from onCreate until onDestroy or a click on the floating view; CallerActivity.onDestroy
     * reads it to decide whether to reset the audio.
     */
    public static boolean isStart = false;

    private AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        //注册EventBus
        EventBus.getDefault().register(this);
        isStart = true;
        voiceFloatingView = new VoiceFloatingView(this);
        IntentFilter intentFilter = new IntentFilter(ACTION_SHOW_FLOATING);
        intentFilter.addAction(ACTION_DISMISS_FLOATING);
        // Registered with the local manager in onCreate and unregistered in onDestroy, so show and
        // dismiss requests only arrive while the service exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, intentFilter);
        if(audioManager == null) {
            audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_SHOW_FLOATING.equals(intent.getAction())) {
                voiceFloatingView.show();
            } else if (ACTION_DISMISS_FLOATING.equals(intent.getAction())) {
                voiceFloatingView.dismiss();
            }
        }
    };

    private String haoma;
    /**
     * The most recent start intent; the event handlers read callId and isCaller from it, and it
     * stays null until onStartCommand has run.
     */
    private Intent intent;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no call to show, so the service stops and asks not to be
        // restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        this.intent = intent;
        if (intent.getExtras() != null) {
            haoma = intent.getExtras().getString("haoma");
        }
        // The view is shown on every start command, including repeated starts while the service is
        // already running.
        voiceFloatingView.show();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        isStart = false;
        voiceFloatingView.dismiss();
        voiceFloatingView = null;
        LocalBroadcastManager.getInstance(FloatWindowService.this).unregisterReceiver(mLocalBroadcastReceiver);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallDisconnectedEvent(OnCallDisconnectedEvent onCallDisconnectedEvent) {
        String callId = intent.getStringExtra("callId");
        // Only the disconnect for the stored callId restores normal audio and stops the service.
        if(callId.equals(onCallDisconnectedEvent.callId)){
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMicrophoneMute(false);
            stopSelf();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallAcceptEvent(OnCallAcceptEvent onCallAcceptEvent) {
        // Reapplies the mute and speaker choices from the shared CallInfoUtils flags, which the
        // call screens' toggles keep current.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        //回呼的时候，考虑上一次播打电话的设置
        if (CallInfoUtils.isMicrophoneMute) {
            audioManager.setMicrophoneMute(true);
        }
        else {
            audioManager.setMicrophoneMute(false);
        }
        if (CallInfoUtils.isSpeakerphoneOn) {
            audioManager.setSpeakerphoneOn(true);
        }
        else{
            audioManager.setSpeakerphoneOn(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void networkBadHangup(NetworkBadHangupEvent networkBadHangupEvent) {
        // Unlike the disconnect handler, this hangs up the stored callId without comparing it to
        // any id from the event.
        String callId = intent.getStringExtra("callId");
        CallManager.getInstance().hangup(callId);
        stopSelf();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void clickFloatView(ClickFloatViewEvent clickFloatViewEvent) {
        // Cleared at once rather than waiting for onDestroy, which runs only after the stopSelf at
        // the end of this method.
        isStart = false;
        //回到主界面
        if(BaseApplication.isBackground()) {
            Intent intent = new Intent(ApplicationContext.getCurrentActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContext.getCurrentActivity(), 0, intent, 0);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                Intent intent;
                // isCaller is true in the extras that CallerActivity.showFloatWindow sets; when it
                // is missing or false, the callee screen opens.
                if(this.intent.getBooleanExtra("isCaller", false)) {//主叫界面
                    intent = new Intent(this, CallerActivity.class);
                }
                else {//被叫界面
                    intent = new Intent(this, CalleeActivity.class);
                }
                String callId = this.intent.getStringExtra("callId");
                intent.putExtra("destinationNumber", haoma);
                intent.putExtra("callId", callId);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            catch (Exception e){
                logger.error(e.getMessage(),e);
            }
        }
        // The view is dismissed directly before stopSelf, whichever screen was opened.
        voiceFloatingView.dismiss();
        stopSelf();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void phoneOnCalling(PhoneOnCallingEvent event) {
        String callId = intent.getStringExtra("callId");
        // Another call is already in progress, so the stored call is hung up and the service
        // stops.
        CallManager.getInstance().hangup(callId);
        stopSelf();
    }
}
