/*
 * Reacts to phone-state broadcasts by reading the current call state from TelephonyManager rather
 * than from the intent. It records in a static flag whether a cellular call is ringing or active,
 * and notifies the SIP side through EventBus.
 */
package com.xy.chat.app.aschat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.xy.chat.app.aschat.event.PhoneOnCallingEvent;
import com.xy.chat.app.aschat.manager.PjsipManager;
import com.xy.chat.app.aschat.pjsip.AccountExt;
import com.xy.chat.app.aschat.pjsip.CallExt;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.xiaoxi.eventBus.InboundCallEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 监听手机来电
 */
public class PhoneBroadcastReceiver extends BroadcastReceiver {

    /**
     * Public and static, so it is shared by all receiver instances and readable from other
     * classes. It is true from ringing or off-hook until idle.
     */
    public static boolean isPhoneOnCalling=false;//通话状态标志

    @Override
    public void onReceive(Context context, Intent intent) {
        /** 获取系统电话状态 **/
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        AccountExt account = PjsipManager.getInstance().getAccount();

        // Call states other than these three leave the flag unchanged.
        switch (tm.getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                isPhoneOnCalling = true;
                EventBus.getDefault().post(new InboundCallEvent());
                /** 手机处于响铃状态 **/
                if (null != account) {
                    // setNoDev is called only when a SIP account exists; with a null account the
                    // ringing case just sets the flag and posts the event.
                    account.setNoDev();
                }
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                isPhoneOnCalling = true;

                // PhoneOnCallingEvent is posted only when a SIP call is current, so an off-hook
                // state with no SIP call only sets the flag.
                CallExt currentCall = CallManager.getInstance().getCurrent();
                if (currentCall != null) {
                    EventBus.getDefault().post(new PhoneOnCallingEvent());
                }

                break;

            case TelephonyManager.CALL_STATE_IDLE:
                isPhoneOnCalling = false;
                break;
        }
    }
}
