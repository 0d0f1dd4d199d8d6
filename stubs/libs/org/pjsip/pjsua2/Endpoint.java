// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// The library: it is created, initialised, given a transport and started, in that order, and
// accounts can be created only while one is started. It offers a fixed list of codecs whose
// priorities can be set; priority 0 disables a codec.
package org.pjsip.pjsua2;

import java.util.LinkedHashMap;
import java.util.Map;

public class Endpoint {

    private static Endpoint started;

    private final Map<String, Short> codecs = new LinkedHashMap<>();
    private final AudDevManager audDevManager = new AudDevManager();
    private boolean created;
    private boolean initialised;
    private int transports;

    public Endpoint() {
        for (String id : new String[] {"G729/8000/1", "PCMU/8000/1", "PCMA/8000/1", "speex/8000/1", "opus/48000/2"}) {
            codecs.put(id, (short) 128);
        }
    }

    public void libCreate() throws Exception {
        if (created) {
            throw new Exception("library already created");
        }
        created = true;
    }

    public void libInit(EpConfig prm) throws Exception {
        if (!created || initialised) {
            throw new Exception("libInit needs a created, not yet initialised library");
        }
        initialised = true;
    }

    public int transportCreate(int type, TransportConfig cfg) throws Exception {
        if (!initialised) {
            throw new Exception("transportCreate needs an initialised library");
        }
        return transports++;
    }

    public void libStart() throws Exception {
        if (!initialised || transports == 0) {
            throw new Exception("libStart needs an initialised library with a transport");
        }
        started = this;
    }

    public CodecInfoVector2 codecEnum2() throws Exception {
        CodecInfoVector2 list = new CodecInfoVector2();
        for (String id : codecs.keySet()) {
            list.add(new CodecInfo(id));
        }
        return list;
    }

    public void codecSetPriority(String codecId, short priority) throws Exception {
        if (!codecs.containsKey(codecId)) {
            throw new Exception("no codec " + codecId);
        }
        codecs.put(codecId, priority);
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public void libDestroy() throws Exception {
        if (started == this) {
            started = null;
        }
        created = false;
        initialised = false;
        transports = 0;
    }

    public void delete() {
    }

    static boolean isStarted() {
        return started != null;
    }
}
