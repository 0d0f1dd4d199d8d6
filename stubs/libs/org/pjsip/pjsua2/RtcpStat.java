// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// RTCP statistics of a media stream.
package org.pjsip.pjsua2;

public class RtcpStat {

    private final RtcpStreamStat rxStat;

    RtcpStat(RtcpStreamStat rxStat) {
        this.rxStat = rxStat;
    }

    public RtcpStreamStat getRxStat() {
        return rxStat;
    }
}
