// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// What Account.onIncomingCall receives: the id to build the Call with.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {

    private final int callId;

    OnIncomingCallParam(int callId) {
        this.callId = callId;
    }

    public int getCallId() {
        return callId;
    }
}
