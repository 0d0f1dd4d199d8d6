// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// An account's SIP settings: its credentials, and contact parameters taken and not kept.
package org.pjsip.pjsua2;

public class AccountSipConfig {

    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }

    public void setContactParams(String contactParams) {
    }
}
