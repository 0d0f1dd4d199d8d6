// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// SWIG enum holder: the side of a call, caller (UAC) or callee (UAS).
package org.pjsip.pjsua2;

public final class pjsip_role_e {
    public final static int PJSIP_ROLE_UAC = 0;
    public final static int PJSIP_ROLE_UAS = 1;
}
