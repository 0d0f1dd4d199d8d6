// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// SWIG enum holder: transport types.
package org.pjsip.pjsua2;

public final class pjsip_transport_type_e {
    public final static int PJSIP_TRANSPORT_UDP = 1;
}
