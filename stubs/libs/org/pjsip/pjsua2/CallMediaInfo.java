// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// One media line of a call: its type (pjmedia_type) and status (pjsua_call_media_status).
package org.pjsip.pjsua2;

public class CallMediaInfo {

    private final int type;
    private final int status;

    CallMediaInfo(int type, int status) {
        this.type = type;
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }
}
