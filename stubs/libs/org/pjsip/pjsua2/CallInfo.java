// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// A snapshot of a call, taken by Call.getInfo.
package org.pjsip.pjsua2;

public class CallInfo {

    private final int role;
    private final int state;
    private final int lastStatusCode;
    private final String lastReason;
    private final String remoteUri;
    private final String callIdString;
    private final CallMediaInfoVector media;
    private final TimeVal connectDuration;

    CallInfo(int role, int state, int lastStatusCode, String lastReason, String remoteUri, String callIdString,
             CallMediaInfoVector media, TimeVal connectDuration) {
        this.role = role;
        this.state = state;
        this.lastStatusCode = lastStatusCode;
        this.lastReason = lastReason;
        this.remoteUri = remoteUri;
        this.callIdString = callIdString;
        this.media = media;
        this.connectDuration = connectDuration;
    }

    /** pjsip_role_e: UAC for a call made here, UAS for one rung in. */
    public int getRole() {
        return role;
    }

    /** pjsip_inv_state. */
    public int getState() {
        return state;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public String getLastReason() {
        return lastReason;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getCallIdString() {
        return callIdString;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }

    /** Time since the call was confirmed, up to its end; 0 before. */
    public TimeVal getConnectDuration() {
        return connectDuration;
    }
}
