// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// What Call.onCallMediaState receives; the media are read with Call.getInfo.
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
