// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// What Account.onRegState receives: the registrar's answer.
package org.pjsip.pjsua2;

public class OnRegStateParam {

    private final int code;
    private final String reason;

    OnRegStateParam(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
