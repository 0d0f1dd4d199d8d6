/*
 * Holds one process-wide pjsua2 endpoint and at most one SIP account, and turns a release message
 * into a CallManager delete. init() must run first, on a thread with a Looper: it creates,
 * configures and starts the endpoint over UDP, and enables only codecs whose id contains G729.
 * registration() then replaces any existing account with one registered at the given server, and
 * keeps host:port for later calls. release() tears down the account before the endpoint; the
 * synchronized methods serialize these steps, while init() and handleMessage are not synchronized.
 */
package com.xy.chat.app.aschat.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.xy.chat.app.aschat.pjsip.AccountExt;
import com.xy.chat.app.aschat.pjsip.CallManager;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CodecInfoVector2;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PjsipManager implements Handler.Callback {
    private static final Logger logger = LoggerFactory.getLogger(PjsipManager.class);

    private static final String TAG = PjsipManager.class.getSimpleName();

    static {
        try {
            System.loadLibrary("pjsua2");
        } catch (UnsatisfiedLinkError e) {
            // A host without the native library (Robolectric) runs the pjsua2 stand-in instead.
            logger.warn("pjsua2 native library not loaded: {}", e.getMessage());
        }
    }

    private static final String PjsuaLibrary = "pjsua2";

    /**
     * Message code that handleMessage answers by calling CallManager's doDelete(false); any other
     * code returns false, so the Handler falls back to its own handleMessage.
     */
    public static final int TYPE_RELEASE_CALL = 10000001;

    private static PjsipManager manager = new PjsipManager();

    private PjsipManager() {
    }

    private Endpoint endpoint = null;

    private AccountExt account = null;

    //SIP服务器地址 host:port，呼叫时拼接被叫地址
    private String sipServer = null;

    private Handler handler = null;

    public static PjsipManager getInstance() {
        return manager;
    }

    public void init() {
        try {
            // Handler(Callback) binds to the calling thread's Looper, so init() must run on a
            // thread that has one. Otherwise the constructor throws, the catch below logs it and
            // releases any partly built endpoint, and no endpoint is kept.
            handler = new Handler(this);
            endpoint = new Endpoint();
            // pjsua2 needs this order: libCreate, then libInit with the config, then transport
            // creation, then libStart last.
            endpoint.libCreate();
            EpConfig endpointConfig = new EpConfig();
            UaConfig uaConfig = endpointConfig.getUaConfig();
            uaConfig.setUserAgent("Azp agent android v1.0");
            //去掉回声
            endpointConfig.getMedConfig().setEcTailLen(200);
            endpoint.libInit(endpointConfig);
            TransportConfig transportConfig = new TransportConfig();
            //传输方式
            endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig);
            endpoint.libStart();

            //除了需要设置 G729，其余全部禁用
            CodecInfoVector2 cinfo = endpoint.codecEnum2();
            // Each enumerated codec is either disabled or raised to maximum priority, so no codec
            // keeps its default priority; an id without "G729" in it is disabled.
            for (int i = 0; i < cinfo.size(); i++) {
                String codecId = cinfo.get(i).getCodecId();
                if (!codecId.contains("G729")) {
                    endpoint.codecSetPriority(codecId, (short) CodecPriority.PRIORITY_DISABLED);
                    logger.info("初始化pjsip禁用编码{}", codecId);
                } else {
                    endpoint.codecSetPriority(codecId, (short) CodecPriority.PRIORITY_MAX);
                    logger.info("初始化pjsip启用编码{}", codecId);
                }
            }
            logger.info("成功初始化pjsip");
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            // After any failure the partly built endpoint is destroyed and the field is null, so
            // registration() refuses to run until init() succeeds.
            releaseEndpoint();
        }
    }

    /**
     * Null until init() has built the handler.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * 释放账户使用的资源
     *
     * @throws Exception
     */
    public synchronized void releaseAccount() throws Exception {
        //挂断通话
        CallManager.getInstance().doDelete(true);
        // CallManager's delete runs first, then the account is freed and cleared, so a second call
        // leaves the account alone.
        if (account != null) {
            account.delete();
            this.account = null;
        }
    }

    /**
     * 释放终端使用的资源
     */
    private void releaseEndpoint() {
        // libDestroy errors are only logged; delete() still runs in finally and the field is
        // nulled, so repeated calls do nothing.
        if (endpoint != null) {
            try {
                endpoint.libDestroy();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            } finally {
                endpoint.delete();
            }
            endpoint = null;
        }
    }

    /**
     * 释放所有使用的内存
     *
     * @throws Exception
     */
    public synchronized void release() throws Exception {
        //account destroy
        this.releaseAccount();
        //endpoint destroy
        this.releaseEndpoint();
    }

    /**
     * 注册
     *
     * @throws Exception
     */
    public synchronized void registration
    (String sipServerIp, int sipServerPort, String account, String accountPassword, Context context) throws Exception {
        // A null endpoint means init() was never called or failed.
        if (endpoint == null) {
            throw new Exception("pjsip endpoint not initialized");
        }
        // Any previous account is released first, so at most one account exists at a time.
        this.releaseAccount();
        this.sipServer = sipServerIp + ":" + sipServerPort;
        AccountConfig accountConfig = new AccountConfig();
        accountConfig.setIdUri(String.format("sip:%s@%s", account, sipServerIp + ":" + sipServerPort));
        accountConfig.getRegConfig().setRegistrarUri("sip:" + sipServerIp + ":" + sipServerPort);
        //注册超时时间
        accountConfig.getRegConfig().setTimeoutSec(75);
        //到Registrar超时之前的多长时间SDK将刷新注册。
        accountConfig.getRegConfig().setDelayBeforeRefreshSec(15);
        // Realm "*" lets this credential answer a challenge from any realm, and data type 0 marks
        // the password as plain text.
        AuthCredInfo cred = new AuthCredInfo("digest", "*", account, 0, accountPassword);
        accountConfig.getSipConfig().getAuthCreds().add(cred);
        // The instance id comes from preferences file "sipData"; if that key is missing or
        // expired, getString returns null and the format writes the text "null" inside the uuid.
        String contactParams = String.format(";+sip.instance=\"<urn:uuid:%s>\"", SharedPreferencesManager.getInstance().getString("sipData", "sipInstanceId"));
        accountConfig.getSipConfig().setContactParams(contactParams);
        // nat穿透
        accountConfig.getNatConfig().setViaRewriteUse(0);
        // 禁用会话定时器
        accountConfig.getCallConfig().setTimerUse(0);
        // The field is set before create(), so if create() throws, the object is still held and
        // the next releaseAccount() deletes it.
        this.account = new AccountExt(context, endpoint);
        this.account.create(accountConfig);
    }

    public AccountExt getAccount() {
        return account;
    }

    public String getSipServer() {
        return sipServer;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case TYPE_RELEASE_CALL: {
                CallManager.getInstance().doDelete(false);
                return true;
            }
            default: {
                return false;
            }
        }
    }
}
