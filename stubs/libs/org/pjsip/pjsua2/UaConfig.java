// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// The user agent's settings; this stand-in sends no SIP messages, so they are taken and not kept.
package org.pjsip.pjsua2;

public class UaConfig {

    public void setUserAgent(String userAgent) {
    }
}
