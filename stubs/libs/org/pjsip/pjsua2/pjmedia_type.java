// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// SWIG enum holder: media types.
package org.pjsip.pjsua2;

public final class pjmedia_type {
    public final static int PJMEDIA_TYPE_AUDIO = 1;
}
