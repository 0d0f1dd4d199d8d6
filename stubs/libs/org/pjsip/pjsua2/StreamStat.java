// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// Statistics of a call's media stream.
package org.pjsip.pjsua2;

public class StreamStat {

    private final RtcpStat rtcp;

    StreamStat(RtcpStat rtcp) {
        this.rtcp = rtcp;
    }

    public RtcpStat getRtcp() {
        return rtcp;
    }
}
