// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// A call. One made with makeCall goes through CALLING and EARLY (180 Ringing) at once; one rung in
// with Account.ringIncomingCall starts INCOMING. answer() with a status code below 200 makes it
// EARLY, with 2xx CONFIRMED (one active audio line per audio count, then onCallMediaState), with
// 300 and above DISCONNECTED; answer() on a made call plays the far end picking up. hangup()
// makes it DISCONNECTED with the given code (603 Decline when none). Each change calls onCallState
// on the calling thread. While confirmed, the received packet count grows by one per 20 ms of the
// device clock (SystemClock, which the app's handlers keep too); stallPackets is the hook that lets
// a test stop them as a network would.
package org.pjsip.pjsua2;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Call {

    private static int nextId;
    /** Calls rung in whose Call object is not built yet, by id. */
    private static final Map<Integer, Call> INCOMING = new HashMap<>();

    private final Account account;
    private int id;
    private int role = pjsip_role_e.PJSIP_ROLE_UAC;
    private int state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private int lastStatusCode;
    private String lastReason = "";
    private String remoteUri = "";
    private String callIdString = "";
    private long audioCount = 1;
    private long confirmedAt;
    private long endedAt;
    /** Device clock time since packets arrive, -1 while none do; how long they arrived before. */
    private long packetsSince = -1;
    private long packetMillis;
    private final List<AudioMedia> media = new ArrayList<>();

    /** Takes over the call rung in under callId; with -1 it is a new call for makeCall. */
    public Call(Account account, int callId) {
        this.account = account;
        this.id = callId;
        Call rung;
        synchronized (INCOMING) {
            rung = INCOMING.remove(callId);
        }
        if (rung != null) {
            role = rung.role;
            state = rung.state;
            remoteUri = rung.remoteUri;
            callIdString = rung.callIdString;
        }
    }

    static int incoming(String remoteUri) {
        Call call = new Call(null, newId());
        call.role = pjsip_role_e.PJSIP_ROLE_UAS;
        call.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        call.remoteUri = remoteUri;
        call.callIdString = UUID.randomUUID().toString();
        synchronized (INCOMING) {
            INCOMING.put(call.id, call);
        }
        return call.id;
    }

    private static synchronized int newId() {
        return nextId++;
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return id >= 0 && state != pjsip_inv_state.PJSIP_INV_STATE_NULL
                && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }

    public CallInfo getInfo() throws Exception {
        if (id < 0) {
            throw new Exception("call not made");
        }
        CallMediaInfoVector lines = new CallMediaInfoVector();
        for (int i = 0; i < media.size(); i++) {
            lines.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
        }
        return new CallInfo(role, state, lastStatusCode, lastReason, remoteUri, callIdString, lines,
                new TimeVal((int) (connectedMillis() / 1000)));
    }

    public Media getMedia(long index) throws Exception {
        if (index < 0 || index >= media.size()) {
            throw new Exception("no media " + index);
        }
        return media.get((int) index);
    }

    public StreamStat getStreamStat(long index) throws Exception {
        getMedia(index);
        long flowing = packetsSince < 0 ? 0 : SystemClock.uptimeMillis() - packetsSince;
        return new StreamStat(new RtcpStat(new RtcpStreamStat((packetMillis + flowing) / 20, 0)));
    }

    /** Stops the packets of the call from arriving (stalled) or lets them arrive again. */
    public static void stallPackets(Call call, boolean stalled) {
        call.receive(!stalled);
    }

    private void receive(boolean flowing) {
        long now = SystemClock.uptimeMillis();
        if (packetsSince >= 0) {
            packetMillis += now - packetsSince;
        }
        packetsSince = flowing ? now : -1;
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (id >= 0) {
            throw new Exception("call already made");
        }
        if (account == null || !account.isValid()) {
            throw new Exception("account not created");
        }
        id = newId();
        remoteUri = dstUri;
        callIdString = UUID.randomUUID().toString();
        audioCount = prm.getOpt().getAudioCount();
        change(pjsip_inv_state.PJSIP_INV_STATE_CALLING, 0);
        change(pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING);
    }

    public void answer(CallOpParam prm) throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING && state != pjsip_inv_state.PJSIP_INV_STATE_CALLING
                && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            throw new Exception("call not waiting for an answer");
        }
        int code = prm.getStatusCode() == 0 ? pjsip_status_code.PJSIP_SC_OK : prm.getStatusCode();
        if (code < 200) {
            change(pjsip_inv_state.PJSIP_INV_STATE_EARLY, code);
        } else if (code < 300) {
            if (role == pjsip_role_e.PJSIP_ROLE_UAS) {
                audioCount = prm.getOpt().getAudioCount();
            }
            confirmedAt = System.currentTimeMillis();
            receive(true);
            for (long i = 0; i < audioCount; i++) {
                media.add(new AudioMedia());
            }
            change(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, code);
            onCallMediaState(new OnCallMediaStateParam());
        } else {
            change(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code);
        }
    }

    /** Offers the media again on a confirmed call, which reports its media state anew. */
    public void reinvite(CallOpParam prm) throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            throw new Exception("call not confirmed");
        }
        onCallMediaState(new OnCallMediaStateParam());
    }

    /** Ends the call; a call already ended is left as it is. */
    public void hangup(CallOpParam prm) throws Exception {
        if (id < 0) {
            throw new Exception("call not made");
        }
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            return;
        }
        change(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED,
                prm.getStatusCode() == 0 ? pjsip_status_code.PJSIP_SC_DECLINE : prm.getStatusCode());
    }

    public void delete() {
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    private void change(int newState, int code) {
        state = newState;
        lastStatusCode = code;
        lastReason = reason(code);
        if (newState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            endedAt = System.currentTimeMillis();
            media.clear();
        }
        onCallState(new OnCallStateParam());
    }

    private long connectedMillis() {
        if (confirmedAt == 0) {
            return 0;
        }
        return (endedAt != 0 ? endedAt : System.currentTimeMillis()) - confirmedAt;
    }

    private static String reason(int code) {
        switch (code) {
            case 0:
                return "";
            case 180:
                return "Ringing";
            case 200:
                return "OK";
            case 486:
                return "Busy Here";
            case 487:
                return "Request Terminated";
            case 603:
                return "Decline";
            default:
                return "Status " + code;
        }
    }
}
