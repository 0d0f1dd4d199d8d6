// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// A call's media lines.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector extends ArrayList<CallMediaInfo> {
}
