// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// One codec of the endpoint.
package org.pjsip.pjsua2;

public class CodecInfo {

    private final String codecId;

    CodecInfo(String codecId) {
        this.codecId = codecId;
    }

    public String getCodecId() {
        return codecId;
    }
}
