// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// An account's credentials.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}
