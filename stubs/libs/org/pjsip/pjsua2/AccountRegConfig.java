// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// An account's registration settings, taken and not kept (see AccountConfig).
package org.pjsip.pjsua2;

public class AccountRegConfig {

    public void setRegistrarUri(String registrarUri) {
    }

    public void setTimeoutSec(long seconds) {
    }

    public void setDelayBeforeRefreshSec(long seconds) {
    }
}
