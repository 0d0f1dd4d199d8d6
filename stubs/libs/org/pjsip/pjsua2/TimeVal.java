// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// A duration in seconds.
package org.pjsip.pjsua2;

public class TimeVal {

    private final int sec;

    TimeVal(int sec) {
        this.sec = sec;
    }

    public int getSec() {
        return sec;
    }
}
