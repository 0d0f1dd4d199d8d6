// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// The endpoint's codecs, as Endpoint.codecEnum2 lists them.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CodecInfoVector2 extends ArrayList<CodecInfo> {
}
