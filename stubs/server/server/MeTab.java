/*
 * Serves the profile-tab REST routes from in-memory lists keyed "userId/kind", each kept newest
 * first because add inserts at index 0. A ticket's entry list is created when the ticket is
 * submitted, and the files uploaded with each entry go through Files.store. When listing
 * favourites, a row is kept if no type is asked for, or if its type equals the asked type. It is
 * also kept if its type equals the asked type plus 3 when that type is below 20, or plus 10
 * otherwise, so asking for 4 also returns type 7.
 */
package server;

import static server.Server.obj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The "me" tab: favourites, support tickets with files, bulletins and notices, the invite text,
 * and billing. Billing is a stand-in that answers unpaid: every balance is 0 and recharge requests
 * and orders stay pending; only a test's own call (/test/balance) sets a balance.
 */
final class MeTab {

    /** Rows per user, newest first: favourites, tickets, notices, recharge requests, orders, charges. */
    static final Map<String, List<JSONObject>> rows = new ConcurrentHashMap<>();
    /** Entries of each ticket, oldest first. */
    private static final Map<Long, List<JSONObject>> ticketEntries = new ConcurrentHashMap<>();
    static final Map<Long, Double> balances = new ConcurrentHashMap<>();
    private static final Map<Long, String> plans = new ConcurrentHashMap<>();
    /** Monthly plans: title, price, key. */
    private static final JSONArray planList = new JSONArray(Arrays.asList(
            obj("title", "1个月", "money", 30, "key", "ch1"), obj("title", "3个月", "money", 85, "key", "ch3"),
            obj("title", "6个月", "money", 160, "key", "ch6"), obj("title", "9个月", "money", 230, "key", "ch9"),
            obj("title", "12个月", "money", 300, "key", "ch12")));

    static void routes() {
        Map<String, Server.Handler> r = Server.routes;
        r.put("/api/v1/user/favorite/add", q -> {
            long me = q.user().id;
            Account.User source = Account.users.get(q.l("memberId"));
            add(me, "favorite", obj("id", Server.ids.incrementAndGet(), "type", q.i("type"), "content", q.s("content"),
                    "remark", source == null ? "" : source.nickname, "createTime", Server.now()));
            return "收藏成功";
        });
        r.put("/api/v1/user/favorite/list", q -> {
            int type = q.p.containsKey("type") ? q.i("type") : -1;
            List<Object> list = new ArrayList<>();
            for (JSONObject f : of(q.user().id, "favorite")) {
                int t = f.getIntValue("type");
                if (type == -1 || t == type || t == (type < 20 ? type + 3 : type + 10)) {
                    list.add(f);
                }
            }
            return new Server.Page(q, list);
        });
        r.put("/api/v1/user/favorite/del", q -> remove(q, "favorite"));
        r.put("/api/v1/user/appexception/submit", q -> {
            Account.User me = q.user();
            JSONObject ticket = obj("id", Server.ids.incrementAndGet(), "subject", q.s("subject"), "createTime", Server.now(),
                    "status", 0, "phone", q.opt("phone"));
            add(me.id, "ticket", ticket);
            ticketEntries.put(ticket.getLong("id"), new CopyOnWriteArrayList<>());
            entry(ticket.getLong("id"), me.id, q.s("subject"), q);
            return "提交成功";
        });
        r.put("/api/v1/user/appexception/list", q -> new Server.Page(q, of(q.user().id, "ticket")));
        r.put("/api/v1/user/appexception/getlist", q -> new Server.Page(q, entries(q)));
        r.put("/api/v1/user/appexception/send", q -> {
            entries(q);
            entry(q.l("subjectId"), q.user().id, q.s("content"), q);
            return "发送成功";
        });
        r.put("/api/v1/user/appexception/getfile", q -> {
            q.user();
            byte[] bytes = Files.objects.get(q.s("fileName"));
            if (bytes == null) {
                throw new Server.Fail("文件不存在");
            }
            return new Server.Raw(200, "application/octet-stream", bytes);
        });
        r.put("/api/v1/user/system/get", q -> {
            // The newest notice, read or not: the app shows it only while it is unread.
            List<JSONObject> notices = of(q.user().id, "notice");
            return notices.isEmpty() ? null : notices.get(0);
        });
        r.put("/api/v1/user/system/put", q -> {
            for (JSONObject notice : of(q.user().id, "notice")) {
                if (notice.getLongValue("id") == q.l("noticeId")) {
                    notice.put("read", true);
                }
            }
            return null;
        });
        r.put("/api/v1/user/system/list", q -> new Server.Page(q, of(q.user().id, "notice")));
        r.put("/api/v1/userinfo/getInviteFriendsMsg", q -> {
            Account.User me = q.user();
            return "我正在用这款聊天应用，我的账号是" + (me.uniqueIdentifier != null ? me.uniqueIdentifier : me.id) + "，安装后搜索账号即可加我为好友。";
        });
        billingRoutes(r);
        r.put("/test/bulletin", q -> {
            for (Account.User u : Account.users.values()) {
                notice(u.id, q.s("notice"));
            }
            return null;
        });
        r.put("/test/balance", q -> balances.put(Contacts.user(q.l("userId")).id, Double.parseDouble(q.s("amount"))));
    }

    private static void billingRoutes(Map<String, Server.Handler> r) {
        r.put("/api/v1/user/payment/get", q -> balance(q.user().id));
        r.put("/api/v1/user/balance/recharge", q -> {
            add(q.user().id, "recharge", obj("amount", Double.parseDouble(q.s("amount")), "createTime", Server.now(),
                    "status", "PENDING", "cause", "等待支付", "transactionId", String.valueOf(Server.ids.incrementAndGet())));
            return "充值申请已提交，等待支付";
        });
        r.put("/api/v1/user/balance/list", q -> new Server.Page(q, of(q.user().id, "recharge")));
        r.put("/api/v1/user/balance/log/list", q -> new Server.Page(q, of(q.user().id, "balanceLog")));
        r.put("/api/v1/user/payment/log/list", q -> new Server.Page(q, of(q.user().id, "charge")));
        r.put("/api/v1/user/payment/log/delete", q -> remove(q, "charge"));
        r.put("/api/v1/user/pay/get", q -> {
            q.user();
            return planList;
        });
        r.put("/api/v1/user/pay/create", q -> {
            long me = q.user().id;
            JSONObject plan = plan(q.s("chEnum"));
            add(me, "order", obj("money", plan.get("money"), "createTime", Server.now(), "status", 0,
                    "projectName", plan.getString("title"), "transactionId", String.valueOf(Server.ids.incrementAndGet())));
            return "订单已创建，等待支付";
        });
        r.put("/api/v1/user/pay/list", q -> new Server.Page(q, of(q.user().id, "order")));
        r.put("/api/v1/user/paytype/get", q -> obj("type", plans.getOrDefault(q.user().id, "ch1"), "listUserPayVO", planList));
        r.put("/api/v1/user/paytype/update", q -> {
            plans.put(q.user().id, plan(q.s("type")).getString("key"));
            return "续费方式已更新";
        });
    }

    static double balance(long userId) {
        return balances.getOrDefault(userId, 0.0);
    }

    static void notice(long userId, String text) {
        add(userId, "notice", obj("id", Server.ids.incrementAndGet(), "notice", text, "createTime", Server.now(), "read", false));
    }

    private static JSONObject plan(String key) {
        for (int i = 0; i < planList.size(); i++) {
            if (planList.getJSONObject(i).getString("key").equals(key)) {
                return planList.getJSONObject(i);
            }
        }
        throw new Server.Fail("套餐不存在");
    }

    static List<JSONObject> of(long userId, String kind) {
        return rows.computeIfAbsent(userId + "/" + kind, k -> new CopyOnWriteArrayList<>());
    }

    static void add(long userId, String kind, JSONObject row) {
        of(userId, kind).add(0, row);
    }

    private static Object remove(Server.Req q, String kind) {
        if (!of(q.user().id, kind).removeIf(row -> row.getLongValue("id") == q.l("id"))) {
            throw new Server.Fail("记录不存在");
        }
        return null;
    }

    /** The entries of one of the caller's tickets. */
    private static List<JSONObject> entries(Server.Req q) {
        long me = q.user().id;
        for (JSONObject ticket : of(me, "ticket")) {
            if (ticket.getLongValue("id") == q.l("subjectId")) {
                return ticketEntries.get(ticket.getLongValue("id"));
            }
        }
        throw new Server.Fail("工单不存在");
    }

    /** Adds an entry with the request's files, stored on the file host. */
    private static void entry(long ticketId, long userId, String content, Server.Req q) throws Exception {
        List<String> names = new ArrayList<>();
        for (Server.Part part : q.files) {
            names.add(Files.store(part.fileName, part.bytes));
        }
        ticketEntries.get(ticketId).add(obj("userId", userId, "content", content, "importTime", Server.now(),
                "attachment", names.size(), "fileNames", names));
    }
}
