// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// The endpoint's settings.
package org.pjsip.pjsua2;

public class EpConfig {

    private final UaConfig uaConfig = new UaConfig();
    private final MediaConfig medConfig = new MediaConfig();

    public UaConfig getUaConfig() {
        return uaConfig;
    }

    public MediaConfig getMedConfig() {
        return medConfig;
    }
}
