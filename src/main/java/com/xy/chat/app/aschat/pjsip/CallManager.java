package com.xy.chat.app.aschat.pjsip;

import com.xy.chat.app.aschat.event.OnOutboundCallEvent;
import com.xy.chat.app.aschat.manager.PjsipManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.pjsua2.CallOpParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps every SIP call by its Call-ID until it is deleted, and which of them is the current one:
 * the call placed by make() or the incoming call that is ringing. A call counts as active until it
 * is marked for deletion (hung up, declined or disconnected); doDelete() frees marked calls.
 */
public class CallManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CallManager.class);

    private static final CallManager manager = new CallManager();

    private final Map<String, CallExt> calls = new HashMap<>();

    private String currentId = null;

    //当前通话是否已接通
    private boolean confirmed = false;

    private CallManager() {
    }

    public static CallManager getInstance() {
        return manager;
    }

    /**
     * 是否处于通话中：有当前通话（呼出、振铃或已接通）且尚未结束
     */
    public synchronized boolean inCalling() {
        CallExt call = getCurrent();
        return call != null && !call.isMarkDeletion();
    }

    /**
     * 当前通话是否已接通
     */
    public synchronized boolean inCallingConfirm() {
        return inCalling() && confirmed;
    }

    public synchronized String getCurrentId() {
        return currentId;
    }

    public synchronized CallExt getCurrent() {
        if (currentId == null) {
            return null;
        }
        return calls.get(currentId);
    }

    /**
     * 呼叫：number is a "+" phone number or a user id, called at the SIP server the account is
     * registered with, e.g. number 1024 and server "h:5060" give "sip:1024@h:5060". Then the
     * caller screen is asked for through OnOutboundCallEvent.
     */
    public void make(String number) throws Exception {
        AccountExt account = PjsipManager.getInstance().getAccount();
        if (account == null) {
            throw new IllegalStateException("SIP账号未登录，无法呼叫");
        }
        String destinationUri = "sip:" + number + "@" + PjsipManager.getInstance().getSipServer();

        CallExt call = new CallExt(account, -1);
        call.makeCall(destinationUri);
        String callId = call.getInfo().getCallIdString();
        setCurrent(callId, call);
        LOGGER.info("呼叫{}，callId={}", destinationUri, callId);

        OnOutboundCallEvent onOutboundCallEvent = new OnOutboundCallEvent();
        onOutboundCallEvent.callId = callId;
        onOutboundCallEvent.destinationNumber = number;
        EventBus.getDefault().post(onOutboundCallEvent);
    }

    /**
     * 来电振铃：the incoming call becomes the current call.
     */
    public void ring(CallExt call) throws Exception {
        call.ring();
        setCurrent(call.getInfo().getCallIdString(), call);
    }

    /**
     * 接听来电
     */
    public void answer(String callId) throws Exception {
        CallExt call = get(callId);
        if (call != null) {
            call.accept();
        }
    }

    /**
     * 拒接来电（忙）：the call is kept only until doDelete frees it; the current call stays.
     */
    public void decline(CallExt call) throws Exception {
        synchronized (this) {
            calls.put(call.getInfo().getCallIdString(), call);
        }
        call.decline();
    }

    /**
     * 挂断。A failure is only logged, the call is marked for deletion anyway.
     */
    public void hangup(String callId) {
        CallExt call = get(callId);
        if (call == null) {
            return;
        }
        try {
            call.hangup();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            call.markDeletion();
        }
    }

    /**
     * 通话已接通
     */
    public synchronized void confirm() {
        confirmed = true;
    }

    /**
     * 标记为待删除
     */
    public void markDeletion(String callId) {
        CallExt call = get(callId);
        if (call != null) {
            call.markDeletion();
        }
    }

    public boolean adjustTxLevel(String callId, float level) {
        CallExt call = get(callId);
        return call != null && call.adjustTxLevel(level);
    }

    /**
     * 更新通话（网络切换后重新协商媒体地址）
     */
    public void update(String callId) {
        CallExt call = get(callId);
        if (call == null || call.isMarkDeletion()) {
            return;
        }
        try {
            call.reinvite(new CallOpParam());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * 释放通话。force hangs up the calls still active and frees them all; otherwise only the calls
     * marked for deletion at least 300 ms ago are freed.
     */
    public void doDelete(boolean force) {
        List<CallExt> deletions = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CallExt> entry : new ArrayList<>(calls.entrySet())) {
                CallExt call = entry.getValue();
                if (force || call.isReadyForDeletion()) {
                    calls.remove(entry.getKey());
                    deletions.add(call);
                    if (entry.getKey().equals(currentId)) {
                        currentId = null;
                        confirmed = false;
                    }
                }
            }
        }
        for (CallExt call : deletions) {
            try {
                if (!call.isMarkDeletion()) {
                    call.hangup();
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            } finally {
                call.delete();
            }
        }
    }

    private synchronized CallExt get(String callId) {
        if (callId == null) {
            return null;
        }
        return calls.get(callId);
    }

    private synchronized void setCurrent(String callId, CallExt call) {
        calls.put(callId, call);
        currentId = callId;
        confirmed = false;
    }
}
