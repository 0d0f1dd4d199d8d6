// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// A media port of a call.
package org.pjsip.pjsua2;

public class Media {
}
