// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// An account's settings. This stand-in registers without a network, so only their structure is
// kept: the values are taken and not kept.
package org.pjsip.pjsua2;

public class AccountConfig {

    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();
    private final AccountCallConfig callConfig = new AccountCallConfig();

    public void setIdUri(String idUri) {
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }

    public AccountCallConfig getCallConfig() {
        return callConfig;
    }
}
