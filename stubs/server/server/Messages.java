/*
 * Keeps every message in one map, and for each user a set of unconfirmed message ids, a list of
 * unconfirmed generic messages and a badge count. deliver() files a message under each recipient
 * who is not the sender and has an account, then pushes NPTypePullMessage. Clients then pull 20
 * ids per call (totalPage rounds up, so 45 ids give 3) and confirm them to clear the inbox. A
 * recall sets status 2 and delivers the same message to its earlier recipients again. A broadcast
 * sends one one-to-one copy to each list member whose friend entry for the sender is not marked
 * black, with group types mapped to one-to-one types (6 becomes 3, 32 becomes 22).
 */
package server;

import static server.Server.obj;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chat messages: send to a friend or a group, broadcast to a list's members, pull what is not yet
 * confirmed, confirm, recall, delivery feedback, read marks and badges, original pictures, and the
 * "generic messages" (recall a chat, voice read, text and pictures read) that go to the other side.
 */
final class Messages {

    static final class Msg {
        final long id = Server.ids.incrementAndGet();
        final String createTime = Server.now();
        long from, to, groupId, broadcastId;
        int type, status = 1;
        String content;
        boolean original;
        final Set<Long> recipients = Collections.synchronizedSet(new LinkedHashSet<>());

        JSONObject json() {
            return obj("id", id, "userIdFrom", from, "userIdTo", to, "content", content, "type", type, "groupId", groupId,
                    "original", original, "createTime", createTime, "status", status, "pushedByApns", false);
        }
    }

    static final Map<Long, Msg> messages = new ConcurrentHashMap<>();
    /** Message ids each user has not confirmed yet. */
    private static final Map<Long, Set<Long>> inbox = new ConcurrentHashMap<>();
    /** Generic messages {id, type, payload} each user has not confirmed yet. */
    private static final Map<Long, List<JSONObject>> generic = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> badges = new ConcurrentHashMap<>();
    /** How long each user's pulls take to answer (/test/pullDelay), as over a slow network. */
    private static final Map<Long, Long> pullDelays = new ConcurrentHashMap<>();

    static void routes() {
        Map<String, Server.Handler> r = Server.routes;
        r.put("/api/v1/message/sendMessage", q -> {
            Account.User me = q.user();
            long groupId = q.l("groupId"), to = q.l("userIdTo");
            Msg m;
            if (groupId > 0) {
                Contacts.Group g = Contacts.group(groupId, me.id);
                m = message(me.id, to, groupId, q.i("type"), q.s("content"));
                m.original = q.opt("isOriginal") != null;
                deliver(m, g.members.keySet());
            } else {
                Contacts.user(to);
                Contacts.Friend mine = Contacts.friend(me.id, to), theirs = Contacts.friend(to, me.id);
                if (mine == null || theirs == null) {
                    throw new Server.Fail("对方不是你的好友，请先添加好友");
                }
                if (theirs.black) {
                    throw new Server.Fail(6004, "消息已发出，但被对方拒收了");
                }
                m = message(me.id, to, 0, q.i("type"), q.s("content"));
                m.original = q.opt("isOriginal") != null;
                deliver(m, Collections.singleton(to));
            }
            return obj("createTime", m.createTime, "receiptId", q.opt("receiptId"), "messageId", m.id);
        });
        r.put("/api/v1/message/sendBroadcast", q -> {
            Account.User me = q.user();
            Contacts.Group list = Contacts.group(q.l("groupId"), me.id);
            long broadcastId = Server.ids.incrementAndGet();
            for (long to : new ArrayList<>(list.members.keySet())) {
                Contacts.Friend theirs = Contacts.friend(to, me.id);
                if (theirs != null && !theirs.black) {
                    Msg m = message(me.id, to, 0, oneToOne(q.i("type")), q.s("content"));
                    m.original = q.opt("isOriginal") != null;
                    m.broadcastId = broadcastId;
                    deliver(m, Collections.singleton(to));
                }
            }
            return obj("createTime", Server.now(), "receiptId", q.opt("receiptId"), "broadcastId", broadcastId);
        });
        r.put("/api/v1/message/pullUnreceivedMessage", q -> {
            List<Long> ids = new ArrayList<>(inboxOf(q.user().id));
            List<Object> page = new ArrayList<>();
            for (long id : ids.subList(0, Math.min(20, ids.size()))) {
                page.add(messages.get(id).json());
            }
            JSONObject answer = obj("errorCode", 0, "errorMessage", "", "data", page);
            answer.put("totalPage", (ids.size() + 19) / 20);
            Thread.sleep(pullDelays.getOrDefault(q.user().id, 0L));
            return answer;
        });
        r.put("/test/pullDelay", q -> pullDelays.put(Contacts.user(q.l("userId")).id, q.l("ms")));
        r.put("/api/v1/message/confirmMessage", q -> {
            inboxOf(q.user().id).removeAll(q.ids("messageIds"));
            return null;
        });
        r.put("/api/v1/message/recallMessage", q -> {
            Msg m = messages.get(q.l("messageId"));
            if (m == null || m.from != q.user().id) {
                throw new Server.Fail("消息不存在");
            }
            recall(m);
            return null;
        });
        r.put("/api/v1/message/recallBroadcast", q -> {
            long me = q.user().id;
            for (Msg m : messages.values()) {
                if (m.broadcastId == q.l("broadcastId") && m.from == me) {
                    recall(m);
                }
            }
            return null;
        });
        r.put("/api/v1/message/recallMessages", q -> {
            Account.User me = q.user();
            sendGeneric(q.l("friendId"), "recallMessageWithSpecificFriend", obj("friendId", me.id));
            return null;
        });
        r.put("/api/v1/message/batchFeedback", q -> {
            long me = q.user().id;
            JSONObject delays = JSON.parseObject(new String(q.body, StandardCharsets.UTF_8));
            Server.log("delivery feedback from " + q.opt("feedbackUserId") + " (" + me + "), interval " + q.opt("interval") + ": " + delays);
            return null;
        });
        r.put("/api/v1/message/markReadMessage", q -> {
            sendGeneric(q.l("friendId"), "markTextAndPictureAsRead", obj("friendId", q.user().id, "receiveDate", q.s("receiveDate")));
            return null;
        });
        r.put("/api/v1/message/markReadVoiceMessage", q -> {
            Msg m = mine(q);
            sendGeneric(m.from, "markVoiceAsRead", obj("messageId", m.id));
            return null;
        });
        r.put("/api/v1/message/pullGenericMessage", q -> {
            List<JSONObject> list = genericOf(q.user().id);
            synchronized (list) {
                return list.isEmpty() ? null : new JSONArray(new ArrayList<>(list));
            }
        });
        r.put("/api/v1/message/confirmGenericMessage", q -> {
            List<Long> ids = q.ids("messageIds");
            genericOf(q.user().id).removeIf(g -> ids.contains(g.getLong("id")));
            return null;
        });
        r.put("/api/v1/message/resetBadge", q -> {
            long me = q.user().id;
            Server.connector.push(me, obj("type", "NPTypeRefreshMessageBadge", "friendId", q.l("friendId"), "groupId", q.l("groupId")));
            return null;
        });
        r.put("/api/v1/user/badge/reset", q -> {
            badges.remove(q.user().id);
            return null;
        });
        r.put("/api/v1/message/getImageSize", q -> {
            int size = picture(mine(q)).length;
            return size >= 1024 * 1024 ? String.format("%.1fM", size / 1048576.0) : String.format("%.1fK", size / 1024.0);
        });
        r.put("/api/v1/message/downLoadPicture", q -> {
            q.p.put("messageId", q.p.get("id"));
            return new Server.Raw(200, "image/jpeg", picture(mine(q)));
        });
    }

    /** A message the caller sent or received. */
    private static Msg mine(Server.Req q) {
        long me = q.user().id;
        Msg m = messages.get(q.l("messageId"));
        if (m == null || (m.from != me && !m.recipients.contains(me))) {
            throw new Server.Fail("消息不存在");
        }
        return m;
    }

    private static byte[] picture(Msg m) {
        byte[] bytes = Files.objects.get(String.valueOf(JSON.parseObject(m.content).getString("storagePath")));
        if (bytes == null) {
            throw new Server.Fail("图片不存在");
        }
        return bytes;
    }

    private static Msg message(long from, long to, long groupId, int type, String content) {
        Msg m = new Msg();
        m.from = from;
        m.to = to;
        m.groupId = groupId;
        m.type = type;
        m.content = content;
        messages.put(m.id, m);
        return m;
    }

    /** A one-to-one message; also used for the greetings when a friend request is accepted. */
    static void send(long from, long to, long groupId, int type, String content) {
        deliver(message(from, to, groupId, type, content), Collections.singleton(to));
    }

    /** A group notice (type 11, plain text) to the given members. */
    static void system(Contacts.Group g, String text, Collection<Long> to) {
        deliver(message(0, 0, g.id, 11, text), new ArrayList<>(to));
    }

    /** Puts the message in each recipient's inbox (not the sender's) and tells them by push. */
    private static void deliver(Msg m, Collection<Long> to) {
        for (long id : new ArrayList<>(to)) {
            if (id != m.from && Account.users.containsKey(id)) {
                m.recipients.add(id);
                inboxOf(id).add(m.id);
                badges.merge(id, 1, Integer::sum);
                Server.connector.push(id, obj("type", "NPTypePullMessage"));
            }
        }
    }

    /** A recalled message (status 2) goes to its recipients again. */
    private static void recall(Msg m) {
        m.status = 2;
        deliver(m, new ArrayList<>(m.recipients));
    }

    private static void sendGeneric(long to, String type, JSONObject payload) {
        Contacts.user(to);
        genericOf(to).add(obj("id", Server.ids.incrementAndGet(), "type", type, "payload", payload));
        Server.connector.push(to, obj("type", "NPTypePullGenericMessage"));
    }

    /** Group kinds of a message (4 text, 5 voice, 6 picture, 31 video, 32 file, 33 card) as one-to-one kinds. */
    private static int oneToOne(int type) {
        switch (type) {
            case 4: case 5: case 6: return type - 3;
            case 31: case 32: case 33: return type - 10;
            default: return type;
        }
    }

    private static Set<Long> inboxOf(long userId) {
        return inbox.computeIfAbsent(userId, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    private static List<JSONObject> genericOf(long userId) {
        return generic.computeIfAbsent(userId, k -> Collections.synchronizedList(new ArrayList<>()));
    }
}
