// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// One credential of an account (dataType 0: the data is the plain password). Registration in this
// stand-in asks for none, so it is taken and not kept.
package org.pjsip.pjsua2;

public class AuthCredInfo {

    public AuthCredInfo(String scheme, String realm, String userName, int dataType, String data) {
    }
}
