package server;

import static server.Server.obj;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls: SIP account info and client status, call forwarding, rates, the own virtual number and
 * applications for one, call records, and the phone's answers to a web client's QR login. Renting
 * or buying a number is billing: with the stand-in's unpaid balance it is refused, and an
 * application stays pending.
 */
final class Calls {

    /** Tariff: rents per month and rates per minute. */
    private static final JSONObject rates = obj("appRent", 30.0, "didRent", 50.0, "pstnCallerRate", 0.25,
            "pstnCalleeRate", 0.1, "sipCallerRate", 0.0, "minimumBalanceForApplyingDid", 100L);
    private static final Map<Long, JSONObject> forwarding = new ConcurrentHashMap<>();
    private static final Map<Long, String> numbers = new ConcurrentHashMap<>();
    private static final Map<String, String> qrLogins = new ConcurrentHashMap<>();
    /** The last status each user's SIP client reported, with its session id. */
    private static final Map<Long, String> clientStatus = new ConcurrentHashMap<>();

    static void routes() {
        Map<String, Server.Handler> r = Server.routes;
        r.put("/api/v1/sip/info/get", q -> {
            Account.User me = q.user();
            return obj("userId", me.id, "password", me.sipPassword, "sipHost", Server.settings.getProperty("api.host"), "sipPort", 5060);
        });
        r.put("/api/v1/sip/info/reportSIPClientStatus", q -> {
            Server.log("SIP client of " + q.user().id + ", session " + q.opt("sessionId") + ": " + q.opt("statusJson"));
            clientStatus.put(q.user().id, q.s("sessionId") + " " + q.s("statusJson"));
            return null;
        });
        r.put("/api/v1/sip/info/getInfoCallForward", q -> forwardingOf(q.user().id));
        r.put("/api/v1/sip/info/enableCallForward", q -> {
            JSONObject f = forwardingOf(q.user().id);
            f.put("forwardPhone", q.s("forwardPhone"));
            f.put("forwardEnable", true);
            return "呼叫转移已开启";
        });
        r.put("/api/v1/sip/info/disableCallForward", q -> {
            forwardingOf(q.user().id).put("forwardEnable", false);
            return "呼叫转移已关闭";
        });
        r.put("/api/v1/rate/get", q -> {
            q.user();
            return rates;
        });
        r.put("/api/v1/virtualnumber/get", q -> numbers.get(q.user().id));
        r.put("/api/v1/virtualnumber/apply", q -> {
            long me = q.user().id;
            if (MeTab.balance(me) < rates.getLongValue("minimumBalanceForApplyingDid")) {
                throw new Server.Fail("余额不足，申请号码需要账户余额不少于" + rates.getLongValue("minimumBalanceForApplyingDid"));
            }
            MeTab.add(me, "didApplication", obj("createTime", Server.now(), "status", "PENDING", "finishTime", "",
                    "comment", "等待审核", "virtualNumber", ""));
            return "申请已提交，请等待审核";
        });
        r.put("/api/v1/virtualnumber/list", q -> {
            long me = q.user().id;
            if (!q.p.containsKey("page")) {
                return MeTab.of(me, "didApplication");
            }
            List<Object> free = new ArrayList<>();
            for (int i = 1; i <= 30; i++) {
                String number = String.format("+1555010%04d", i);
                if (!numbers.containsValue(number)) {
                    free.add(obj("id", (long) i, "isoCountryCode", "US", "phoneNumber", number, "price", rates.getDouble("didRent")));
                }
            }
            return new Server.Page(q, free);
        });
        r.put("/api/v1/virtualnumber/purchase", q -> {
            if (MeTab.balance(q.user().id) < rates.getDouble("didRent")) {
                throw new Server.Fail("余额不足，请先充值");
            }
            throw new Server.Fail("号码购买需人工处理，请联系客服");
        });
        r.put("/api/v1/cdr/list", q -> {
            String number = q.opt("virtualNumber");
            List<Object> list = new ArrayList<>();
            for (JSONObject cdr : MeTab.of(q.user().id, "cdr")) {
                if (number == null || number.equals(cdr.getString("virtualNumber"))) {
                    list.add(cdr);
                }
            }
            return new Server.Page(q, list);
        });
        r.put("/api/v1/cdr/del", q -> {
            long id = q.l("id");
            if (!MeTab.of(q.user().id, "cdr").removeIf(cdr -> cdr.getLongValue("id") == id)) {
                throw new Server.Fail("记录不存在");
            }
            return null;
        });
        r.put("/test/cdr", q -> {
            MeTab.add(Contacts.user(q.l("userId")).id, "cdr", obj("id", Server.ids.incrementAndGet(),
                    "virtualNumber", q.s("virtualNumber"), "endTime", Server.now(), "duration", q.s("duration"),
                    "direction", q.s("direction"), "status", q.s("status")));
            return null;
        });
        r.put("/test/sipClientStatus", q -> clientStatus.get(Contacts.user(q.l("userId")).id));
        r.put("/test/reviewNumber", q -> {
            // The operator's review of the user's pending applications: SUCCEED gives the number.
            long me = Contacts.user(q.l("userId")).id;
            String status = q.s("status");
            for (JSONObject a : MeTab.of(me, "didApplication")) {
                if ("PENDING".equals(a.getString("status"))) {
                    a.putAll(obj("status", status, "finishTime", Server.now(), "comment", q.p.getOrDefault("comment", ""),
                            "virtualNumber", "SUCCEED".equals(status) ? q.s("virtualNumber") : ""));
                }
            }
            if ("SUCCEED".equals(status)) {
                numbers.put(me, q.s("virtualNumber"));
            }
            return null;
        });
        r.put("/api/v2/auth/qrLoginNotifyQrScanned", q -> qrLogin(q, "SCANNED"));
        r.put("/api/v2/auth/qrLoginGrantQrLogin", q -> qrLogin(q, "GRANTED"));
    }

    private static JSONObject forwardingOf(long userId) {
        return forwarding.computeIfAbsent(userId, k -> obj("forwardEnable", false, "forwardPhone", ""));
    }

    /** The web client named by clientId learns whose phone scanned or granted its QR code. */
    private static Object qrLogin(Server.Req q, String state) {
        qrLogins.put(q.s("clientId"), q.user().id + " " + q.s("clientDeviceType") + " " + state);
        Server.log("QR login of client " + q.s("clientId") + ": " + state + " by " + q.user().id);
        return null;
    }
}
