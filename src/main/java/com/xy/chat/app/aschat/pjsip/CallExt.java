/*
 * Wraps a pjsua2 call and ties SIP call events to the app's tone, audio, notification, event-bus
 * and UI handling. onCallState reacts to each call state: it starts the ringback tone when the
 * callee rings as the caller, runs the connected setup on connecting or confirmed, and on
 * disconnect runs cleanup and bookkeeping and shows a toast. onCallMediaState connects the device
 * capture and playback ports to each live audio stream, then applies stored volume levels through
 * adjustRxLevel and adjustTxLevel. makeCall, accept, hangup, decline and ring each send a SIP
 * request or reply. markDeletion stamps the time of the first mark, and isReadyForDeletion
 * compares against that stamp.
 */
package com.xy.chat.app.aschat.pjsip;

import android.widget.Toast;

import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.event.OnCallAcceptEvent;
import com.xy.chat.app.aschat.event.OnCallDisconnectedEvent;
import com.xy.chat.app.aschat.manager.AudioServerManager;
import com.xy.chat.app.aschat.manager.NotificationServerManager;
import com.xy.chat.app.aschat.manager.PjsipManager;
import com.xy.chat.app.aschat.manager.RingManager;
import com.xy.chat.app.aschat.manager.SharedPreferencesManager;
import com.xy.chat.app.aschat.manager.VibrationManager;
import com.xy.chat.app.aschat.manager.WakeLockManager;
import com.xy.chat.app.aschat.network.NetworkStatusManager;
import com.xy.chat.app.aschat.util.PjsipUtils;
import com.xy.chat.app.aschat.util.TipsUtils;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallExt extends Call
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CallExt.class);
    /**
     * Kept so onCallMediaState can reach the endpoint's audio device manager for the capture and
     * playback ports.
     */
    private AccountExt account = null;
    private Date createTime = null;
    /**
     * Stays null until the first markDeletion call and is never reset afterwards.
     */
    private Date markDeleteTime = null;

    public CallExt(AccountExt account, int callId)
    {
        super(account, callId);
        this.account = account;
        this.createTime = new Date();
    }

    @Override
    public void onCallState(OnCallStateParam prm)
    {
        try {
            // One CallInfo snapshot is read here and used by every branch. Any exception thrown
            // below is caught by the outer catch and logged, so nothing is thrown back into the
            // pjsua2 callback.
            final CallInfo info = this.getInfo();

            int callState = info.getState();
            LOGGER.info("onCallState状态变化，代号：" + callState);

            switch (callState)
            {
                // These states need no action here.
                case pjsip_inv_state.PJSIP_INV_STATE_NULL:
                case pjsip_inv_state.PJSIP_INV_STATE_INCOMING:
                    break;
                case pjsip_inv_state.PJSIP_INV_STATE_CALLING:
                    LOGGER.info("正在拨通被叫电话");
                    break;
                case pjsip_inv_state.PJSIP_INV_STATE_EARLY:
                    LOGGER.info("已拨通被叫电话，等待被叫接听");

                    int statusCode = info.getLastStatusCode();
                    // The tone plays only when this side is the caller (UAC) and the last status
                    // is 180 Ringing. An early state with another status, or any early state on
                    // the callee side, gives no tone.
                    if (info.getRole() == pjsip_role_e.PJSIP_ROLE_UAC && statusCode == pjsip_status_code.PJSIP_SC_RINGING)
                    {
                        ToneManager.getInstance().start();
                    }
                    break;
                case pjsip_inv_state.PJSIP_INV_STATE_CONNECTING:
                // Both states share this body, so the accept event and the audio setup run once
                // for each of the two states that is reported.
                case pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED:
                    ToneManager.getInstance().stop();
                    CallManager.getInstance().confirm();

                    //通话接通
                    OnCallAcceptEvent onCallAcceptEvent = new OnCallAcceptEvent();
                    EventBus.getDefault().post(onCallAcceptEvent);

                    PjsipManager.getInstance().getAccount().setEnabledDev();
                    PjsipUtils.isAnswer = true; //是否通话中
                    NetworkStatusManager.startSampling(); //通话质量检测
                    AudioServerManager.getInstance().requestAudioFocus(); //申请音频焦点
                    AudioServerManager.getInstance().registerHeadsetPlugReceiver(); //注册耳机插拔监听
                    break;
                case pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED:
                    // Cleanup sits in its own try so that a failure here still lets the finally
                    // block mark the call, post the event and show the tip.
                    try {
                        String callId = info.getCallIdString();

                        ToneManager.getInstance().stop(callId);

                        AudioServerManager.getInstance().abandonAudio(); //释放音频焦点
                        AudioServerManager.getInstance().unRegisterHeadsetPlugReceiver(); //清除耳机插拔监听
                        NotificationServerManager.cleanCallInvitation(); //清除通知
                    } catch (Exception ex) {
                        LOGGER.error(ex.getMessage(), ex);
                    } finally {
                        // The call id is read again because the variable declared in the try block
                        // is not in scope in finally.
                        String callId = info.getCallIdString();

                        // flag tells whether this call counts as the current one: it is true when
                        // CallManager has no current id or its id equals this call's id. For
                        // example, with current id "A" and this call "B", flag is false, so the
                        // in-call flag and the quality sampling that belong to "A" are left alone.
                        boolean flag = false;
                        if (CallManager.getInstance().getCurrentId() != null) {
                            flag = CallManager.getInstance().getCurrentId().equals(callId);
                        } else {
                            flag = true;
                        }

                        //标记为待删除
                        CallManager.getInstance().markDeletion(callId);

                        //通话结束
                        OnCallDisconnectedEvent onCallDisconnectedEvent = new OnCallDisconnectedEvent();
                        onCallDisconnectedEvent.callId = callId;
                        EventBus.getDefault().post(onCallDisconnectedEvent);

                        // The message is computed here and kept final so the Runnable below can
                        // capture it.
                        final String message = PjsipUtils.getTextByStatusCode(info.getLastStatusCode(), info.getLastReason(), info.getRole());
                        if (flag) {
                            PjsipUtils.isAnswer = false; //是否通话中
                            NetworkStatusManager.closeSampling();
                        }

                        //最近一次通话
                        if (flag && (info.getRole() == pjsip_role_e.PJSIP_ROLE_UAS)) {
                            //最近一次被叫，关闭wakelock
                            WakeLockManager.getInstance().release();
                            //最近一次被叫，关闭铃声
                            RingManager.getInstance().stop();
                            //最近一次被叫，关闭震动
                            VibrationManager.getInstance().stop();
                        }

                        // The condition reduces to flag or caller role: a call this side placed
                        // always shows the tip, and an incoming call shows it only when it is the
                        // current call. For example, a stale incoming "B" ending while "A" is
                        // current shows nothing.
                        if (((!flag && (info.getRole() == pjsip_role_e.PJSIP_ROLE_UAC)) || flag))
                        {
                            // The toast is posted to the current activity's UI thread instead of
                            // being shown directly from the callback.
                            ApplicationContext
                                    .getCurrentActivity()
                                    .runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //显示结束提示
                                            TipsUtils.showToast(ApplicationContext.getCurrentActivity(), message, Toast.LENGTH_SHORT);
                                        }
                                    });
                        }
                    }
                    break;
            }
        }
        catch (Exception ex)
        {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm)
    {
        // The base handler runs first, and the streams are connected after it.
        super.onCallMediaState(prm);

        try
        {
            CallInfo ci = getInfo();
            CallMediaInfoVector cmiv = ci.getMedia();
            // The index i is used both to read the media info and to fetch the matching media
            // through getMedia(i), so the two lists must line up.
            for (int i = 0; i < cmiv.size(); i++)
            {
                CallMediaInfo cmi = cmiv.get(i);
                // REMOTE_HOLD is accepted along with ACTIVE, so the audio stays connected while
                // the remote side holds the call.
                if ((cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO) &&
                        ((cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) ||
                                (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)))
                {
                    AudioMedia audioMedia = AudioMedia.typecastFromMedia(getMedia(i));
                    // connect ports
                    try {
                        //发送推流
                        account.getEndpoint().audDevManager().getCaptureDevMedia().startTransmit(audioMedia);
                        //接收推流
                        audioMedia.startTransmit(account.getEndpoint().audDevManager().getPlaybackDevMedia());
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
            }

            // Stored levels are applied after the ports are connected. A negative stored value is
            // treated as unset and skipped.
            float value = SharedPreferencesManager.getInstance().getFloat("voiceManage", "voiceRxValue");
            if (value >= 0)
            {
                adjustRxLevel(value);
            }

            value = SharedPreferencesManager.getInstance().getFloat("voiceManage", "voiceTxValue");
            if (value >= 0)
            {
                adjustTxLevel(value);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Places an outgoing call with one audio stream and no video. The flag asks pjsua to include
     * disabled media in the offer.
     */
    public void makeCall(String dstUri) throws Exception
    {
        CallOpParam prm = new CallOpParam();
        prm.getOpt().setAudioCount(1);
        prm.getOpt().setVideoCount(0);
        prm.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_INCLUDE_DISABLED_MEDIA);

        super.makeCall(dstUri, prm);
    }

    /**
     * Answers the incoming call with 200 OK and audio only.
     */
    void accept() throws Exception
    {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        prm.getOpt().setAudioCount(1);
        prm.getOpt().setVideoCount(0);
        super.answer(prm);
    }

    /**
     * Ends the call with status 603 Decline, then marks it for deletion. If the hangup throws, the
     * mark is skipped.
     */
    void hangup() throws Exception
    {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
        super.hangup(prm);

        markDeletion();
    }

    /**
     * Rejects the incoming call with a final 486 Busy Here reply sent through answer, then marks
     * it for deletion.
     */
    void decline() throws Exception
    {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
        prm.getOpt().setAudioCount(1);
        prm.getOpt().setVideoCount(0);
        super.answer(prm);

        markDeletion();
    }

    /**
     * Sends a provisional 180 Ringing reply. The call stays open and is not marked for deletion.
     */
    void ring() throws Exception
    {
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
        super.answer(prm);
    }

    /**
     * Applies the receive level to every active or remote-held audio stream and returns true when
     * the loop finishes. A negative value returns false only once such a stream is found. With no
     * live audio stream, even -1 returns true because the loop body never runs.
     */
    public boolean adjustRxLevel(float value)
    {
        try
        {
            CallInfo ci = getInfo();
            CallMediaInfoVector cmiv = ci.getMedia();
            for (int i = 0; i < cmiv.size(); i++)
            {
                CallMediaInfo cmi = cmiv.get(i);
                if ((cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO) &&
                        ((cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE)
                                || (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)))
                {
                    AudioMedia audioMedia = AudioMedia.typecastFromMedia(getMedia(i));
                    if (value >= 0) {
                        audioMedia.adjustRxLevel(value);
                    } else {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);

            return false;
        }
    }

    /**
     * Works the same way as adjustRxLevel but sets the transmit level. A getInfo or media error is
     * logged and returns false.
     */
    public boolean adjustTxLevel(float value)
    {
        try
        {
            CallInfo ci = getInfo();
            CallMediaInfoVector cmiv = ci.getMedia();
            for (int i = 0; i < cmiv.size(); i++)
            {
                CallMediaInfo cmi = cmiv.get(i);
                if ((cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO) &&
                        ((cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE)
                                || (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)))
                {
                    AudioMedia audioMedia = AudioMedia.typecastFromMedia(getMedia(i));
                    if (value >= 0) {
                        audioMedia.adjustTxLevel(value);
                    } else {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);

            return false;
        }
    }

    public Date getCreateTime()
    {
        return createTime;
    }

    /**
     * Only the first call stores a time, so later marks from hangup, decline or the disconnect
     * handler do not push the deletion time back.
     */
    public void markDeletion()
    {
        synchronized (this)
        {
            if (markDeleteTime == null)
            {
                markDeleteTime = new Date();
            }
        }
    }

    public boolean isMarkDeletion()
    {
        synchronized (this)
        {
            return markDeleteTime != null;
        }
    }

    /**
     * Date.getTime is in milliseconds, so this returns true once at least 300 ms have passed since
     * the first mark. For example, if the call was marked at 1000, it is false at 1299 and true at
     * 1300. It always returns false while the call is unmarked.
     */
    public boolean isReadyForDeletion()
    {
        if (markDeleteTime == null)
        {
            return false;
        }

        Date now = new Date();
        long deleteTime = markDeleteTime.getTime();
        long nowTime = now.getTime();
        return (nowTime - deleteTime) >= 300;
    }
}
