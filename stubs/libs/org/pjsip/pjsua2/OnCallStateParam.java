// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// What Call.onCallState receives; the state itself is read with Call.getInfo.
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
