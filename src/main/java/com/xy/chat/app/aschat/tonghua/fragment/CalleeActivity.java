/*
 * Incoming-call screen: on create it registers on the EventBus, shows the caller from the
 * destinationNumber extra and, if the current call is already connected, goes straight to the
 * in-call panel. Answer, reject and hang-up go through CallManager with the callId extra.
 * OnCallAcceptEvent switches to the in-call panel and starts a one-second timer showing the
 * connected time, while disconnect, phone-call and bad-network events close the screen. Leaving
 * while the call is open hands the number and callId to FloatWindowService and finishes; isClose
 * marks the call as over so no floating window starts.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.event.OnCallAcceptEvent;
import com.xy.chat.app.aschat.event.OnCallDisconnectedEvent;
import com.xy.chat.app.aschat.event.PhoneOnCallingEvent;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.manager.NotificationServerManager;
import com.xy.chat.app.aschat.manager.RingManager;
import com.xy.chat.app.aschat.manager.VibrationManager;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.tonghua.event.NetworkBadHangupEvent;
import com.xy.chat.app.aschat.util.CallInfoUtils;
import com.xy.chat.app.aschat.util.ContactsUtils;
import com.xy.chat.app.aschat.util.PermissionUtils;

import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 被叫界面: shows who is calling, answers or rejects the ringing call, then hangs it up. Extras:
 * destinationNumber (user id or "+number") and callId.
 */
public class CalleeActivity extends BaseActivity {
    private Logger LOGGER = LoggerFactory.getLogger(CalleeActivity.class);
    private static final String TAG = "CalleeActivity";
    private AudioManager audioManager = null;
    //主叫号码
    private String haoma;
    /**
     * Mirrors the speakerphone state shown by the mianti icon; CallInfoUtils.isSpeakerphoneOn
     * carries it to a reopened screen.
     */
    private boolean speaker = false;
    /**
     * Set once the call is ended or rejected here, so onPause hands no finished call to the
     * floating window.
     */
    private boolean isClose = false;

    private TextView textViewHaoma;
    private TextView textViewStatus;
    private TextView textViewTimerTicker;
    private ImageView iv_avatar;
    private ImageView mianti;

    /**
     * One-second timer for the call duration; null while not running, so startTicker creates at
     * most one.
     */
    private Timer timer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callee_activity);
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        EventBus.getDefault().register(this);
        // The intent must carry extras; the number decides in showInfo whether a contact or a
        // phone number is shown.
        haoma = this.getIntent().getExtras().getString("destinationNumber");

        initView();
        showInfo(haoma);
        events();

        // Reopened from the floating window during the call: straight to the in-call panel.
        if (CallManager.getInstance().inCallingConfirm()) {
            // performClick flips speaker from false to true, restoring the icon and audio route
            // saved before the screen was left.
            if (CallInfoUtils.isSpeakerphoneOn) {
                mianti.performClick();
            }
            calling();
        }
    }

    private void initView() {
        textViewHaoma = (TextView) findViewById(R.id.tv_callee_haoma);
        textViewStatus = (TextView) findViewById(R.id.tv_callee_status);
        textViewTimerTicker = (TextView) findViewById(R.id.tv_callee_timer);
        iv_avatar = (ImageView) findViewById(R.id.iv_callee_avatar);
        mianti = (ImageView) findViewById(R.id.iv_mianti);
    }

    private void events() {
        //接听
        findViewById(R.id.iv_jieshou).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRemind();
                try {
                    // Only accepts the call; the screen switches to the in-call panel when
                    // OnCallAcceptEvent arrives.
                    CallManager.getInstance().answer(getIntent().getStringExtra("callId"));
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        });

        //拒接：486 Busy Here, as AccountExt turns a call away
        findViewById(R.id.iv_jujue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before finish so onPause starts no floating window for the rejected call.
                isClose = true;
                stopRemind();
                try {
                    // Declines CallManager's current call rather than the callId extra;
                    // CallManager keeps it until doDelete frees it.
                    CallManager.getInstance().decline(CallManager.getInstance().getCurrent());
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
                finish();
            }
        });

        //挂断
        findViewById(R.id.iv_guaduan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        //免提
        mianti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, off to on shows the kuoyinon icon, turns the speakerphone on and
                // saves true for a reopened screen.
                speaker = !speaker;
                Drawable pic;
                if (speaker) {
                    pic = getResources().getDrawable(R.drawable.kuoyinon);
                } else {
                    pic = getResources().getDrawable(R.drawable.kuoyin);
                }
                mianti.setImageDrawable(pic);
                audioManager.setSpeakerphoneOn(speaker);
                CallInfoUtils.isSpeakerphoneOn = speaker;
            }
        });
    }

    /**
     * Rejects the ringing call or hangs up the answered one, and closes the screen.
     */
    private void close() {
        // hangup does nothing when CallManager no longer holds the call with this callId.
        isClose = true;
        stopRemind();
        CallManager.getInstance().hangup(getIntent().getStringExtra("callId"));
        finish();
    }

    /**
     * 停止来电铃声、振动和来电通知
     */
    private void stopRemind() {
        RingManager.getInstance().stop();
        VibrationManager.getInstance().stop();
        NotificationServerManager.cleanCallInvitation();
    }

    private void showInfo(String destinationNumber) {
        // A number without "+" is taken as a user id and looked up among local contacts; any other
        // is shown as a phone number.
        if (!destinationNumber.contains("+")) {//系统用户
            try {
                Lianxiren lianxiren = new LianxirenDao().getByLianxirenId(Long.parseLong(destinationNumber));
                if (lianxiren == null) {
                    textViewHaoma.setText("未知用户");
                } else {
                    textViewHaoma.setText(lianxiren.getLianxirenName());
                    LianxirenViewModel.getInstance(this).renderAvatarView(lianxiren, iv_avatar);
                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
        } else {
            // Phone numbers get no avatar; ContactsUtils.switchContract supplies the text shown
            // for the number.
            iv_avatar.setVisibility(View.GONE);
            textViewHaoma.setText(ContactsUtils.switchContract(destinationNumber));
        }
    }

    /**
     * Switches audio to communication mode, swaps the pre-answer buttons for the in-call ones and
     * starts the duration display.
     */
    private void calling() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        textViewStatus.setText("正在通话中...");
        findViewById(R.id.ly_jietongqian).setVisibility(View.GONE);
        findViewById(R.id.ly_jietonghou).setVisibility(View.VISIBLE);
        startTicker();
    }

    private void startTicker() {
        // Reached from both onCreate and OnCallAcceptEvent; the null check keeps a second call
        // from starting another timer.
        if (timer != null) {
            return;
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so the views are only touched
                // inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Skips updates until the call is connected and after it has ended.
                            if (CallManager.getInstance().inCallingConfirm()) {
                                int timeSum = CallManager.getInstance().getCurrent().getInfo().getConnectDuration().getSec();
                                // For example, 3725 seconds becomes 01:02:05 through LocalTime and
                                // the HH:mm:ss pattern.
                                LocalTime localTime = LocalTime.fromMillisOfDay(timeSum * 1000L);
                                textViewTimerTicker.setText(DateTimeFormat.forPattern("HH:mm:ss").print(localTime));
                            }
                        } catch (Exception e) {
                            // A failure reading call info, for example when there is no current
                            // call any more, is logged and the next tick tries again.
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    private void stopTicker() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallAcceptEvent(OnCallAcceptEvent onCallAcceptEvent) {
        calling();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallDisconnectedEvent(OnCallDisconnectedEvent onCallDisconnectedEvent) {
        String callId = getIntent().getStringExtra("callId");
        // Only the disconnect of this screen's own call closes it; events for other calls are
        // ignored.
        if (callId != null && callId.equals(onCallDisconnectedEvent.callId)) {
            isClose = true;
            // Resets the saved speaker and mute state so the next call starts with both off.
            CallInfoUtils.isSpeakerphoneOn = false;
            CallInfoUtils.isMicrophoneMute = false;
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void phoneOnCalling(PhoneOnCallingEvent event) {
        // Any PhoneOnCallingEvent hangs up this call and closes the screen, as the bad-network
        // event below does too.
        close();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void networkBadHangup(NetworkBadHangupEvent networkBadHangupEvent) {
        close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed: the screen closes through its buttons or a call event.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming to the front, the screen asks FloatWindowService to remove its floating window,
        // as the call is shown here again.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(FloatWindowService.ACTION_DISMISS_FLOATING));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen with the call still open hands it to the floating window.
        if (!isClose && PermissionUtils.checkOverlayPermission(this)) {
            Intent intent = new Intent(getApplicationContext(), FloatWindowService.class);
            intent.putExtra("haoma", haoma);
            intent.putExtra("callId", getIntent().getStringExtra("callId"));
            intent.putExtra("isCaller", false);
            startService(intent);
            // The screen finishes so the floating window is the call's only view; reopening runs
            // onCreate again with the call connected.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the floating window has taken over the call, audio mode and speaker are left as
        // they are.
        if (!FloatWindowService.isStart && audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
        EventBus.getDefault().unregister(this);
        stopTicker();
        isClose = true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later reads of the callId extra see the new call's id.
        setIntent(intent);
    }
}
