// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// Counters of one direction of a media stream.
package org.pjsip.pjsua2;

public class RtcpStreamStat {

    private final long pkt;
    private final long loss;

    RtcpStreamStat(long pkt, long loss) {
        this.pkt = pkt;
        this.loss = loss;
    }

    public long getPkt() {
        return pkt;
    }

    public long getLoss() {
        return loss;
    }
}
