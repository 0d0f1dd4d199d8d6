/*
 * Extends the pjsua2 Account so that SIP events for this account drive the app: incoming calls,
 * registration start and registration results. onIncomingCall either declines the call or rings
 * it. When ringing, it records screen state, shows a notification if the app is in the background,
 * starts ringing and vibration, and posts an event to show the callee screen. Registration start
 * sets a shared-preferences flag that onRegState clears before posting the code and reason on
 * EventBus. setNoDev and setEnabledDev switch the stored Endpoint's audio devices off or back on.
 */
package com.xy.chat.app.aschat.pjsip;

import android.content.Context;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.xy.chat.app.aschat.BaseApplication;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.event.OnTriggerCheckIfPopupCalleeActivityEvent;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.manager.NotificationServerManager;
import com.xy.chat.app.aschat.manager.RingManager;
import com.xy.chat.app.aschat.manager.VibrationManager;
import com.xy.chat.app.aschat.service.PhoneBroadcastReceiver;
import com.xy.chat.app.aschat.util.CallInfoUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.eventBus.InboundCallEvent;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStartedParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountExt extends Account{
    private static final String TAG = AccountExt.class.getSimpleName();

    /**
     * Used only as the target of the MySharedPreferences calls in the registration callbacks.
     */
    private Context context = null;

    private Endpoint endpoint = null;

    private Logger logger = LoggerFactory.getLogger(AccountExt.class);




    /**
     * Both values are kept as given; getEndpoint returns this endpoint, and the audio methods
     * depend on it.
     */
    public AccountExt(Context context, Endpoint endpoint){
       this.context = context;
       this.endpoint = endpoint;
    }


    /**
     * 表示该通话没有麦克风和音输入设备
     */
    public void setNoDev(){
        // Acts on the endpoint's audio device manager, so it changes audio for the whole endpoint
        // rather than for this account alone.
        this.getEndpoint().audDevManager().setNoDev();
    }



    /**
     * 表示该通话包含麦克风和音输入设备
     */
    public void setEnabledDev(){
        try{
            // Each device is set only when it differs from the wanted id, so a device already
            // selected is not reset; failures are printed and swallowed so the caller carries on.
            if(this.getEndpoint().audDevManager().getCaptureDev() != -1){
                this.getEndpoint().audDevManager().setCaptureDev(-1);
            }
            if(this.getEndpoint().audDevManager().getPlaybackDev() != -2){
                this.getEndpoint().audDevManager().setPlaybackDev(-2);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * 当收到来电请求时，向上层发送通知，请其做出指令
     */
    @RequiresApi(api = 28)
    @Override
    public synchronized void onIncomingCall(OnIncomingCallParam parameter){
        // Synchronized, so two incoming-call callbacks on this account run one at a time and the
        // inCalling check stays together with the ring step.
        logger.info("收到来电通知");
        try {
            // A call already in progress takes priority, and the new call is declined without
            // posting InboundCallEvent.
            if(CallManager.getInstance().inCalling()){
                //若电话正在激活，则拒绝该新来电请求
                CallExt call = new CallExt(this, parameter.getCallId());
                CallManager.getInstance().decline(call);
            } else{
                //通知其他模块有来电
                EventBus.getDefault().post(new InboundCallEvent());

                //若当前未在拨打电话，则向上层发送来电邀请通知
                CallExt call = new CallExt(this, parameter.getCallId());
                // InboundCallEvent has already been posted at this point, so subscribers hear of
                // the call even when an active phone-network call causes it to be declined here.
                if(PhoneBroadcastReceiver.isPhoneOnCalling){
                    //直接拒绝该来电
                    CallManager.getInstance().decline(call);
                }else{
                    //设置电话处于振铃状态
                    CallManager.getInstance().ring(call);

                    //判断当前屏幕是否点亮
                    Object object = ApplicationContext.getCurrentActivity().getSystemService(
                            Context.POWER_SERVICE);
                    PowerManager pm = (PowerManager) object;
                    if(pm.isScreenOn()){
                        CallInfoUtils.isScreenOn = true;
                    }else{
                        CallInfoUtils.isScreenOn = false;
                    }


                    //如果应用程序处于后台，则弹出响铃通知
                    if(BaseApplication.isBackground()) {
                        //设置来电通知
                        String phoneNumber = call.getInfo().getRemoteUri();
                        int idx1 = phoneNumber.indexOf("sip:");
                        int idx2 = phoneNumber.indexOf("@");
                        phoneNumber = phoneNumber.substring(idx1+4, idx2);
                        String content = "";
                        // Numbers without a leading plus are treated as contact ids and looked up
                        // to show a name, with a placeholder name when no contact is found; a
                        // number with a plus is shown as it is.
                        if(!phoneNumber.startsWith("+")){
                            LianxirenDao lianxirenDao = new LianxirenDao();
                            try {
                                Lianxiren lianxiren = lianxirenDao.getByLianxirenId(Long.parseLong(phoneNumber));
                                String lianxirenName = "未知";
                                if(lianxiren != null){
                                    lianxirenName = lianxiren.getLianxirenName();
                                }
                                content = lianxirenName + " 邀请你语音通话...";

                            } catch (SQLException | NumberFormatException e) {
                                // A failed lookup or number parse is logged and leaves content
                                // empty, and the notification is still posted.
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }else {
                            content = phoneNumber + " 电话来电...";
                        }
                        NotificationServerManager.notify(100, "来电提醒", content, null);
                    }

                    //持续响铃30秒停止
                    RingManager.getInstance().start(30);

                    //持续振动30秒停止
                    VibrationManager.getInstance().start(30);

                    //显示来电等待激活页面
                    OnTriggerCheckIfPopupCalleeActivityEvent onTriggerCheckIfPopupCalleeActivityEvent = new OnTriggerCheckIfPopupCalleeActivityEvent();
                    EventBus.getDefault().post(onTriggerCheckIfPopupCalleeActivityEvent);
                }
            }
        }catch (Exception e){
            // Any exception in the branches above is logged by message only; steps already taken,
            // such as ringing, are not undone.
            logger.error(e.getMessage());
        }
    }



    @Override
    public void onRegStarted(OnRegStartedParam param){
        // The base handler runs first; the flag written next lets other code see that a
        // registration is under way until onRegState removes it.
        super.onRegStarted(param);
        //标记pjsip正在向服务器发起注册请求
        MySharedPreferences.setValue(context, "sipRegistrationProgressing", "1", 5000L);
    }


    @Override
    public void onRegState(OnRegStateParam param){
        // The in-progress flag is cleared for every result, successful or not, before the result
        // is published.
        MySharedPreferences.remove(context, "sipRegistrationProgressing");
        int code = param.getCode();
        String reason = param.getReason();
        // Subscribers receive the raw SIP status code and reason text; the code is not interpreted
        // here.
        OnSipRegisterStateEvent onSipRegisterStateEvent = new OnSipRegisterStateEvent();
        onSipRegisterStateEvent.setCode(code);
        onSipRegisterStateEvent.setReason(reason);
        EventBus.getDefault().post(onSipRegisterStateEvent);
    }


    public Endpoint getEndpoint(){
        return this.endpoint;
    }
}
