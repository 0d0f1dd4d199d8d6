// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// A transport's settings (none are set by the app).
package org.pjsip.pjsua2;

public class TransportConfig {
}
