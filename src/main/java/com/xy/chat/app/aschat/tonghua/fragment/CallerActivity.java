/*
 * Runs the outgoing-call screen: it reads the dialed number from the launching intent, shows a
 * contact name or a converted number, sets the audio mode, and waits for CallManager to confirm
 * the call. While the call is unanswered, a two-minute countdown shows one hint. When an
 * OnCallAcceptEvent arrives, a one-second ticker shows the elapsed time and the in-call controls
 * appear. Mute, speaker and transmit-level controls write to AudioManager and to the shared
 * CallInfoUtils flags or preferences, which FloatWindowService reads later. Each hangup path sets
 * isClose before finishing; otherwise onPause hands the call to FloatWindowService with the number
 * and callId and finishes this screen.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.event.OnCallAcceptEvent;
import com.xy.chat.app.aschat.event.OnCallDisconnectedEvent;
import com.xy.chat.app.aschat.event.PhoneOnCallingEvent;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.manager.SharedPreferencesManager;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.tonghua.event.CallingNetWorkIsBadTipsEvent;
import com.xy.chat.app.aschat.tonghua.event.NetworkBadHangupEvent;
import com.xy.chat.app.aschat.util.CallInfoUtils;
import com.xy.chat.app.aschat.util.ContactsUtils;
import com.xy.chat.app.aschat.util.PermissionUtils;
import com.xy.chat.app.aschat.util.RoundImageView;
import com.xy.chat.app.aschat.util.SoundUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallerActivity extends BaseActivity{
    private Logger LOGGER = LoggerFactory.getLogger(CallerActivity.class);
    private static final String TAG = "CallerActivity";
    private AudioManager audioManager = null;
    //主叫号码
    private TextView textViewHaoma = null;
    /**
     * Mirrors the speakerphone toggle; it starts false, so one performClick in setAudio turns the
     * speaker on.
     */
    private boolean speaker = false;
    private boolean muted = false;
    /**
     * Becomes true once the call is ending, so onPause does not start the floating window for a
     * call that is going away.
     */
    private boolean isClose = false;

    private TextView textViewTimerTicker = null;

    /**
     * java.util.Timer runs its task on a background thread, which is why the task posts its work
     * back with runOnUiThread; both fields are dropped by stopTicker.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {      // UI thread
                @Override
                public void run() {
                    try {
                        // Only a confirmed call has a duration to show; before that the ticker
                        // leaves the text unchanged.
                        if (CallManager.getInstance().inCallingConfirm()) {
                            //更新时间
                            int timeSum = CallManager.getInstance().getCurrent().getInfo().getConnectDuration().getSec();
                            // Converts seconds to a time of day for formatting, e.g. 3725 s gives
                            // 3,725,000 ms, printed as 01:02:05.
                            LocalTime localTime = LocalTime.fromMillisOfDay(timeSum * 1000L);
                            DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm:ss");
                            String timerTickerValue = formatter.print(localTime);
                            textViewTimerTicker.setText(timerTickerValue);
                        }
                    } catch (Exception e) {
                        // Any failure, such as there being no current call, is logged, and the
                        // next tick tries again.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });

        }
    };

    private RoundImageView iv_avatar;
    private LinearLayout layoutSettingVoice;
    private SeekBar volumeSeekBar;
    private ImageView jingyin;
    private ImageView mainti;
    private ImageView reduce;
    private TextView statusContent;
    private TextView networkBadTips;

    /**
     * Non-null only while waiting for an answer; calling() and onDestroy cancel it and set it to
     * null.
     */
    private CountDownTimer countDownTimer;
    /**
     * Destination number from the launching intent, later passed on to FloatWindowService as the
     * "haoma" extra.
     */
    private String haoma;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caller_layout);
        audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        //注册EventBus
        EventBus.getDefault().register(this);
        //要拨打的目标号码
        haoma = this.getIntent().getExtras().getString("destinationNumber");

        // initView must run first because the later steps use its view fields, and events() must
        // attach the listeners before setAudio replays clicks on them.
        initView();
        showInfo(haoma);
        events();
        setAudio();
        waitRemind();
    }

    private void waitRemind() {
        try {
            // A call that is already confirmed, for example one reopened from the floating window,
            // gets no countdown; if the check throws, the error is logged and the countdown still
            // starts.
            if(CallManager.getInstance().inCallingConfirm()){
                return;//接通了就不管了
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
        }

        //等待接听的两分钟倒计时，剩余100秒时提示对方可能不在身边
        countDownTimer = new CountDownTimer(1000 * 120, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so the hint fires on the tick where 100 whole
                // seconds remain, about 20 seconds after dialing; onFinish does nothing, so expiry
                // does not end the call.
                long value = millisUntilFinished / 1000;
                if(value == 100){
                    Toast.makeText(CallerActivity.this, "对方手机可能不在身边，建议稍后再试", Toast.LENGTH_LONG)
                            .show();
                }
            }

            public void onFinish() {
            }
        };
        countDownTimer.start();
    }

    private void initView() {
        textViewTimerTicker = (TextView) findViewById(R.id.textViewTimerTicker);
        textViewHaoma = (TextView) findViewById(R.id.tv_haoma);
        reduce = (ImageView) findViewById(R.id.reduce);//右上角的缩小
        iv_avatar = (RoundImageView) findViewById(R.id.iv_avatar);
        statusContent = (TextView) findViewById(R.id.statusContent);

        layoutSettingVoice = (LinearLayout) findViewById(R.id.layoutSettingVoice);
        volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);
        mainti = (ImageView) findViewById(R.id.iv_mianti);
        jingyin = (ImageView) findViewById(R.id.iv_jingyin);
        networkBadTips = (TextView) findViewById(R.id.networkBadTips);
    }

    public void events(){
        //挂断
        ((ImageView)findViewById(R.id.iv_guaduan)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the hangup and cancel buttons end the call the same way, using the callId
                // of the current intent, which onNewIntent may have replaced.
                isClose = true;
                String callId = getIntent().getStringExtra("callId");
                CallManager.getInstance().hangup(callId);
                finish();

            }
        });

        //点取消
        ((ImageView)findViewById(R.id.iv_quxiao)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isClose = true;
                String callId = getIntent().getStringExtra("callId");
                CallManager.getInstance().hangup(callId);
                finish();

            }
        });

        //静音
        jingyin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the icon, the microphone and the shared CallInfoUtils flag in step;
                // setAudio and FloatWindowService both read that flag to restore the mute state.
                muted = !muted;
                Drawable pic = null;
                if(muted) {
                    pic = getResources().getDrawable(R.drawable.jingyinon);
                }
                else {
                    pic = getResources().getDrawable(R.drawable.jingyin);
                }
                jingyin.setImageDrawable(pic);
                if(muted){
                    audioManager.setMicrophoneMute(true);
                    CallInfoUtils.isMicrophoneMute = true;
                }
                else{
                    audioManager.setMicrophoneMute(false);
                    CallInfoUtils.isMicrophoneMute  = false;
                }
            }
        });

        //免提
        mainti.setOnClickListener(new View.OnClickListener() {//免提
            @Override
            public void onClick(View view) {
                // Same pattern as mute: the icon, the speakerphone and
                // CallInfoUtils.isSpeakerphoneOn change together.
                speaker=!speaker;
                Drawable pic = null;
                if(speaker) {
                    pic = getResources().getDrawable(R.drawable.kuoyinon);
                }
                else {
                    pic = getResources().getDrawable(R.drawable.kuoyin);
                }
                mainti.setImageDrawable(pic);
                if(speaker){
                    audioManager.setSpeakerphoneOn(true);
                    CallInfoUtils.isSpeakerphoneOn = true;
                }
                else{
                    audioManager.setSpeakerphoneOn(false);
                    CallInfoUtils.isSpeakerphoneOn  = false;
                }
            }
        });

        reduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minimizing relies on the floating window, so without overlay permission the
                // button does nothing. With permission, finish() leads to onPause with isClose
                // still false, which starts FloatWindowService.
                if(!PermissionUtils.checkOverlayPermission(CallerActivity.this)){
                    return;
                }
                finish();
            }
        });

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The slider position is converted to a signal level. If CallManager applies it,
                // the level is stored as voiceTxValue; if not, the slider snaps back to the last
                // stored level.
                float value = SoundUtils.fromSliderValueToSignalLevel(seekBar.getProgress());
                String callId = getIntent().getStringExtra("callId");
                if(CallManager.getInstance().adjustTxLevel(callId, value)){
                    SharedPreferencesManager.getInstance().putFloat("voiceManage", "voiceTxValue",value);
                }
                else{
                    seekBar.setProgress((int)SoundUtils.fromSignalLevelToSliderValue(SharedPreferencesManager.getInstance().getFloat("voiceManage", "voiceTxValue")));
                }
            }
        });
    }

    /**
     * 在打电话之前就设置声音
     */
    private void setAudio(){
        try {
            // Communication mode is set whatever the call state; only the speaker and mute
            // handling depend on whether the call is confirmed.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (CallManager.getInstance().inCallingConfirm()) {
                // When the screen opens on a confirmed call, this event reaches this activity's
                // own onCallAcceptEvent, which starts the ticker and shows the in-call layout. The
                // clicks then replay the stored mute and speaker choices, toggling the false
                // fields to true.
                EventBus.getDefault().post(new OnCallAcceptEvent());
                //回呼的时候，考虑上一次播打电话的设置
                if (CallInfoUtils.isMicrophoneMute) {
                    jingyin.performClick();
                }
                if (CallInfoUtils.isSpeakerphoneOn) {
                    mainti.performClick();
                }
            } else {
                // A new outgoing call always starts with the earpiece and an open microphone.
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMicrophoneMute(false);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed, so the call screen can only close through its buttons or call
        // events.
        if(keyCode == KeyEvent.KEYCODE_BACK) return true;
        return super.onKeyDown(keyCode,event);
    }

    private void showInfo(String destinationNumber){
        // A number without "+" is treated as an app user id, either as "sip:<id>@host" or as a
        // bare id. For example, "sip:1234@host" takes the text between "sip:"+4 and "@", giving
        // 1234, which is then looked up by LianxirenDao.
        if(!destinationNumber.contains("+")){//系统用户
            LianxirenDao lianxirenDao = new LianxirenDao();
            Lianxiren lianxiren;
            try {
                if(destinationNumber.indexOf("sip:") >= 0){
                    lianxiren = lianxirenDao.getByLianxirenId(Long.parseLong(destinationNumber.substring(destinationNumber.indexOf("sip:")+4, destinationNumber.indexOf("@"))));
                }
                else {
                    lianxiren = lianxirenDao.getByLianxirenId(Long.parseLong(destinationNumber));
                }
                String lianxirenName;
                // An unknown id shows a placeholder name and the layout's default avatar.
                if(lianxiren == null){
                    lianxirenName = "未知用户";
                }
                else {
                    lianxirenName = lianxiren.getLianxirenName();
                    LianxirenViewModel.getInstance(this).renderAvatarView(lianxiren, iv_avatar);
                }
                textViewHaoma.setText(lianxirenName);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else{
            // Numbers containing "+" get no avatar; the displayed text is whatever
            // ContactsUtils.switchContract returns for the number, with any sip: wrapper removed
            // first.
            iv_avatar.setVisibility(View.GONE);
            String destinationName;
            if(destinationNumber.indexOf("sip:") >= 0){
                destinationName = ContactsUtils.switchContract(destinationNumber.substring(destinationNumber.indexOf("sip:")+4, destinationNumber.indexOf("@")));
            }
            else {
                destinationName = ContactsUtils.switchContract(destinationNumber);
            }
            textViewHaoma.setText(destinationName);
        }
    }

    private void startTicker() {
        if (timer != null) {
            //立即启动，然后每隔1000ms执行一次
            timer.scheduleAtFixedRate(timerTask, 0, 1000);
        }
    }

    private void stopTicker() {
        if (timer != null) {
            // Cancels the task and the timer, then nulls both so that neither can be reused.
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallDisconnectedEvent(OnCallDisconnectedEvent onCallDisconnectedEvent) {
        String callId = getIntent().getStringExtra("callId");
        // Only the disconnect for this screen's callId closes it; clearing the shared flags makes
        // the next call start unmuted with the earpiece.
        if(callId.equals(onCallDisconnectedEvent.callId)){
            isClose = true;
            CallInfoUtils.isSpeakerphoneOn = false;
            CallInfoUtils.isMicrophoneMute = false;
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallAcceptEvent(OnCallAcceptEvent onCallAcceptEvent) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The ticker starts and the layout switches when the call is accepted, whether the event
        // came from CallManager or from setAudio.
        startTicker();
        calling();
    }

    private void calling() {

        // Cancelling here stops the "may not be nearby" hint from appearing once the call is
        // answered.
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        reduce.setVisibility(View.VISIBLE);
        statusContent.setText("正在通话中...");
        findViewById(R.id.ll_jietingtonghua).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_dengdaitonghua).setVisibility(View.GONE);
        // Sets the slider to the stored transmit level so that it matches what the last adjustment
        // saved.
        int value = (int) SoundUtils.fromSignalLevelToSliderValue(SharedPreferencesManager.getInstance().getFloat("voiceManage", "voiceTxValue"));
        volumeSeekBar.setProgress(value);
        layoutSettingVoice.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any floating view through the local broadcast that FloatWindowService listens for;
        // if the service is not running, nothing receives it.
        dismissFloatingView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause that is not part of ending the call hands the call to the floating window.
        if(!isClose) {
            showFloatWindow();
        }
    }
    /**
     * 隐藏悬浮窗
     */
    private void dismissFloatingView() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(FloatWindowService.ACTION_DISMISS_FLOATING));
    }

    /**
     * 显示悬浮窗
     */
    private void showFloatWindow() {
        // Without overlay permission no service starts and the activity stays open.
        boolean res = PermissionUtils.checkOverlayPermission(this);
        if(!res){
            return;
        }
        String callId = getIntent().getStringExtra("callId");
        Intent intent = new Intent(getApplicationContext(), FloatWindowService.class);
        // These extras are what FloatWindowService.clickFloatView later reads to reopen this
        // screen with the same number and callId.
        intent.putExtra("haoma", haoma);
        intent.putExtra("callId", callId);
        intent.putExtra("isCaller", true);
        startService(intent);
        finish();
    }

    /**
     * 记录最后一通电话断开的时间
     */
    public static Date lastCallReleaseTime;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Audio is reset to normal only when the floating window service is not running, because
        // otherwise the call goes on behind it.
        if(!FloatWindowService.isStart && audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMicrophoneMute(false);
        }
        EventBus.getDefault().unregister(this);
        stopTicker();
        isClose = true;
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Set on every destroy, including when the screen is minimized to the floating window.
        lastCallReleaseTime = new Date();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void phoneOnCalling(PhoneOnCallingEvent event) {
        //播打电话已经占线，只能一个电话
        isClose = true;
        String callId = getIntent().getStringExtra("callId");
        CallManager.getInstance().hangup(callId);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void networkBadHangup(NetworkBadHangupEvent networkBadHangupEvent) {
        // When a bad-network hangup event arrives, this call is hung up with the callId of the
        // current intent and the screen closes.
        isClose = true;
        String callId = getIntent().getStringExtra("callId");
        CallManager.getInstance().hangup(callId);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void networkIsBadTips(CallingNetWorkIsBadTipsEvent event) {
        // Hides the tip and then shows it again only when event.isBad is true, so its visibility
        // always follows the latest event.
        networkBadTips.setVisibility(View.GONE);
        if(event.isBad) {
            networkBadTips.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes every later getStringExtra("callId") read the id from the
        // newest launch.
        setIntent(intent);
    }
}
