// Stand-in for pjsip's pjsua2 SWIG binding (native SIP stack, not served by a registry).
// A SIP account. create() and setRegistration(true) register at once: onRegStarted, then
// onRegState with 200 OK, on the calling thread. ringIncomingCall is the hook that lets a test ring
// a call in through onIncomingCall; registrarAnswers lets it have the registrar refuse a refresh.
package org.pjsip.pjsua2;

public class Account {

    private static int nextId;

    private int id = -1;
    private boolean valid;

    public void create(AccountConfig cfg) throws Exception {
        if (valid) {
            throw new Exception("account already created");
        }
        if (!Endpoint.isStarted()) {
            throw new Exception("the library is not started");
        }
        synchronized (Account.class) {
            id = nextId++;
        }
        valid = true;
        register();
    }

    public void setRegistration(boolean renew) throws Exception {
        if (!valid) {
            throw new Exception("account not created");
        }
        if (renew) {
            register();
        }
    }

    private void register() {
        onRegStarted(new OnRegStartedParam());
        onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, "OK"));
    }

    public boolean isValid() {
        return valid;
    }

    public int getId() {
        return id;
    }

    public void delete() {
        valid = false;
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onRegStarted(OnRegStartedParam prm) {
    }

    public void onRegState(OnRegStateParam prm) {
    }

    /** The registrar answers the account's registration refresh with code and reason. */
    public static void registrarAnswers(Account account, int code, String reason) {
        account.onRegState(new OnRegStateParam(code, reason));
    }

    /**
     * Rings a call from remoteUri (such as "sip:1001@host") in on the account: it hands
     * onIncomingCall the id of a new call in state INCOMING, which a Call built with that id takes
     * over. Returns that id.
     */
    public static int ringIncomingCall(Account account, String remoteUri) {
        int callId = Call.incoming(remoteUri);
        account.onIncomingCall(new OnIncomingCallParam(callId));
        return callId;
    }
}
