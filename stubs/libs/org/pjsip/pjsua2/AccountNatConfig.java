// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// An account's NAT settings, taken and not kept (see AccountConfig).
package org.pjsip.pjsua2;

public class AccountNatConfig {

    public void setViaRewriteUse(int use) {
    }
}
