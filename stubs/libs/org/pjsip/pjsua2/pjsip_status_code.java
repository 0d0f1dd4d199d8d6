// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// SWIG enum holder: SIP status codes.
package org.pjsip.pjsua2;

public final class pjsip_status_code {
    public final static int PJSIP_SC_RINGING = 180;
    public final static int PJSIP_SC_OK = 200;
    public final static int PJSIP_SC_BUSY_HERE = 486;
    public final static int PJSIP_SC_DECLINE = 603;
}
