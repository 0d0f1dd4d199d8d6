// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// The options of a call operation (make, answer, hangup): media settings and a status code.
package org.pjsip.pjsua2;

public class CallOpParam {

    private final CallSetting opt = new CallSetting();
    private int statusCode;

    public CallSetting getOpt() {
        return opt;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    int getStatusCode() {
        return statusCode;
    }
}
