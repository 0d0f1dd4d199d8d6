// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// What Account.onRegStarted receives.
package org.pjsip.pjsua2;

public class OnRegStartedParam {
}
