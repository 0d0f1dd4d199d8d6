// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// The media settings; this stand-in carries no sound, so they are taken and not kept.
package org.pjsip.pjsua2;

public class MediaConfig {

    public void setEcTailLen(long milliseconds) {
    }
}
