package server;

import static server.Server.obj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Friends (versions, profiles, remarks, mute, black list, search switch), friend requests, and
 * groups (type 0) and broadcast lists (type 1) with their members, versions and mute settings.
 * Changes reach the other side by push and, for groups, by system messages (type 11).
 */
final class Contacts {

    /** What one user keeps about a friend. */
    static final class Friend {
        String remark, remarkPhone = "";
        int remarkVersion = 1, extendVersion = 1;
        boolean mute, black;
    }

    static final class Request {
        final long id = Server.ids.incrementAndGet();
        final String createTime = Server.now();
        long fromId, toId;
        String remark;
        int status;
    }

    static final class Group {
        final long id = Server.ids.incrementAndGet();
        final String createTime = Server.now();
        String name;
        long masterId;
        int type, version = 1;
        /** Members (the owner and a broadcast list's recipients) by user id, with their membership ids. */
        final Map<Long, Long> members = Collections.synchronizedMap(new LinkedHashMap<>());
        /** Mute setting and its version, by user id. */
        final Map<Long, Boolean> mute = new ConcurrentHashMap<>();
        final Map<Long, Integer> muteVersion = new ConcurrentHashMap<>();

        /** Group members see a group; only the owner sees a broadcast list. */
        boolean visibleTo(long userId) {
            return type == 0 ? members.containsKey(userId) : masterId == userId;
        }
    }

    /** Friends by owner, then by friend id. */
    static final Map<Long, Map<Long, Friend>> friends = new ConcurrentHashMap<>();
    static final List<Request> requests = new CopyOnWriteArrayList<>();
    static final Map<Long, Group> groups = new ConcurrentHashMap<>();

    static void routes() {
        Map<String, Server.Handler> r = Server.routes;
        r.put("/api/v1/user/getUserFriendVersions", q -> {
            JSONArray list = new JSONArray();
            for (long id : friendsOf(q.user().id).keySet()) {
                list.add(obj("userId", id, "version", user(id).version));
            }
            // The user is on their own list: the app keeps its own profile among its contacts.
            list.add(obj("userId", q.user().id, "version", q.user().version));
            return list;
        });
        r.put("/api/v1/user/getUserFriendVersion", q -> {
            q.user();
            return user(q.l("friendId")).version;
        });
        r.put("/api/v1/user/findUsers", q -> {
            long me = q.user().id;
            JSONArray list = new JSONArray();
            for (long id : q.ids("ids")) {
                Account.User u = Account.users.get(id);
                if (u != null) {
                    Friend f = friend(me, id);
                    list.add(obj("avatarThumbnail", u.avatar == null ? "" : u.avatar, "createTime", u.createTime,
                            "friend", f != null || id == me, "id", u.id, "nickname", f != null && f.remark != null ? f.remark : u.nickname,
                            "phone", u.phone, "uniqueIdentifier", u.uniqueIdentifier, "version", u.version,
                            "remarkFriendPhone", f == null ? "" : f.remarkPhone));
                }
            }
            return list;
        });
        r.put("/api/v1/user/friend/getFriendInfos", q -> {
            List<Long> ids = q.ids("ids");
            JSONArray list = new JSONArray();
            for (Map.Entry<Long, Friend> e : friendsOf(q.user().id).entrySet()) {
                if (ids.isEmpty() || ids.contains(e.getKey())) {
                    Friend f = e.getValue();
                    list.add(obj("id", e.getKey(), "version", f.remarkVersion,
                            "remarkOrNick", f.remark != null ? f.remark : user(e.getKey()).nickname, "remarkPhone", f.remarkPhone));
                }
            }
            return list;
        });
        r.put("/api/v1/user/extend/getFriendIdConfig", q -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<Long, Friend> e : friendsOf(q.user().id).entrySet()) {
                Friend f = e.getValue();
                list.add(obj("friendId", e.getKey(), "version", f.extendVersion, "mute", f.mute, "blackList", f.black));
            }
            return list;
        });
        r.put("/api/v1/user/extend/getGroupDisturb", q -> {
            long me = q.user().id;
            JSONArray list = new JSONArray();
            for (Group g : groupsOf(me)) {
                list.add(obj("groupId", g.id, "version", g.muteVersion.getOrDefault(me, 1), "mute", g.mute.getOrDefault(me, false)));
            }
            return list;
        });
        r.put("/api/v1/user/extend/setFriendIdDisturb", q -> {
            long me = q.user().id;
            Friend f = needFriend(me, q.l("friendId"));
            f.mute = q.i("config") == 1;
            f.extendVersion++;
            Server.connector.push(me, obj("type", "NPTypeRefreshDisturbConfig", "friendId", q.l("friendId"),
                    "config", q.i("config"), "version", f.extendVersion));
            return obj("version", f.extendVersion, "note", f.mute ? "已开启消息免打扰" : "已关闭消息免打扰");
        });
        r.put("/api/v1/user/extend/setFriendIdBlackList", q -> {
            Friend f = needFriend(q.user().id, q.l("friendId"));
            f.black = q.i("config") == 1;
            f.extendVersion++;
            return obj("version", f.extendVersion, "note", f.black ? "已加入黑名单" : "已移出黑名单");
        });
        r.put("/api/v1/user/extend/setGroupIdDisturb", q -> {
            long me = q.user().id;
            Group g = group(q.l("groupId"), me);
            g.mute.put(me, q.i("config") == 1);
            int version = g.muteVersion.merge(me, 2, (a, b) -> a + 1);
            Server.connector.push(me, obj("type", "NPTypeRefreshDisturbConfig", "groupId", g.id, "config", q.i("config"), "version", version));
            return obj("version", version, "note", q.i("config") == 1 ? "已开启消息免打扰" : "已关闭消息免打扰");
        });
        r.put("/api/v1/user/extend/queryBlackList", q -> {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Long, Friend> e : friendsOf(q.user().id).entrySet()) {
                if (e.getValue().black) {
                    list.add(obj("id", e.getKey(), "nickname", user(e.getKey()).nickname));
                }
            }
            return new Server.Page(q, list);
        });
        r.put("/api/v1/user/extend/closeUserSearch", q -> {
            Account.User u = q.user();
            u.closeUserSearch = q.i("config") == 1;
            return obj("version", ++u.version, "note", u.closeUserSearch ? "已关闭通过账号查找我" : "已开启通过账号查找我");
        });
        r.put("/api/v1/user/pc/getUserById", q -> {
            Friend f = friend(q.user().id, q.l("id"));
            Account.User u = user(q.l("id"));
            return obj("id", u.id, "nickname", u.nickname, "blackList", f != null && f.black, "mute", f != null && f.mute);
        });
        r.put("/api/v1/user/retrieve/findUser", q -> {
            long me = q.user().id;
            Account.User u = Account.byName(q.s("phoneOrUniqueOrUserId"));
            // The app treats a match on oneself as a friend ("不能添加自己").
            boolean isFriend = u.id == me || friend(me, u.id) != null;
            if (u.closeUserSearch && !isFriend) {
                throw new Server.Fail("用户不存在");
            }
            return obj("id", u.id, "friendRelation", isFriend, "nickname", u.nickname, "uniqueIdentifier", u.uniqueIdentifier,
                    "phone", u.phone, "avatar", u.avatar == null ? "" : u.avatar, "avatarThumbnail", u.avatar == null ? "" : u.avatar,
                    "version", u.version);
        });
        r.put("/api/v1/user/friend/deleteFriend", q -> {
            long me = q.user().id, other = q.l("id");
            needFriend(me, other);
            friendsOf(me).remove(other);
            friendsOf(other).remove(me);
            Server.connector.push(other, obj("type", "NPTypeDeleteFriendById", "friendId", me));
            return null;
        });
        r.put("/api/v1/user/remarkFriendInfo", q -> {
            long me = q.user().id;
            Friend f = needFriend(me, q.l("friendId"));
            f.remark = q.opt("remarkInfo");
            f.remarkPhone = q.opt("remarkPhone") == null ? "" : q.opt("remarkPhone");
            f.remarkVersion++;
            Server.connector.push(me, obj("type", "NPTypeRemarkFriend", "friendId", q.l("friendId"),
                    "remark", f.remark != null ? f.remark : user(q.l("friendId")).nickname, "remarkPhone", f.remarkPhone,
                    "version", f.remarkVersion));
            return null;
        });
        r.put("/api/v1/user/friend/getFriendRequestList", q -> {
            long me = q.user().id;
            List<Object> list = new ArrayList<>();
            for (Request req : requests) {
                Account.User from = Account.users.get(req.fromId);
                if (req.toId == me && from != null) {
                    list.add(0, obj("id", req.id, "fromId", req.fromId, "nickname", from.nickname, "requestRemark", req.remark == null ? "" : req.remark,
                            "status", req.status, "avatar", from.avatar == null ? "" : from.avatar, "createTime", req.createTime));
                }
            }
            return new Server.Page(q, list);
        });
        r.put("/api/v1/user/friend/getPendingRequestCount", q -> {
            long me = q.user().id;
            return requests.stream().filter(req -> req.toId == me && req.status == 0).count();
        });
        r.put("/api/v1/user/friend/handleFriendRequest", q -> {
            long me = q.user().id;
            Request req = requests.stream().filter(x -> x.id == q.l("id") && x.toId == me).findFirst()
                    .orElseThrow(() -> new Server.Fail("好友请求不存在"));
            if (q.i("status") == 1) {
                req.status = 1;
                friendsOf(me).putIfAbsent(req.fromId, new Friend());
                friendsOf(req.fromId).putIfAbsent(me, new Friend());
                Messages.send(req.fromId, me, 0, 1, obj("contentText", req.remark == null ? "你好" : req.remark).toJSONString());
                Messages.send(me, req.fromId, 0, 1, obj("contentText", "我通过了你的好友请求，现在我们可以开始聊天了").toJSONString());
            } else {
                requests.remove(req);
            }
            Server.connector.push(me, obj("type", "NPTypeRefreshFriendRequest"));
            return null;
        });
        r.put("/test/friendRequest", q -> {
            Request req = new Request();
            req.fromId = user(q.l("fromId")).id;
            req.toId = user(q.l("toId")).id;
            req.remark = q.opt("requestRemark");
            requests.add(req);
            Server.connector.push(req.toId, obj("type", "NPTypePullPendingFriendRequest"));
            return req.id;
        });
        groupRoutes(r);
    }

    private static void groupRoutes(Map<String, Server.Handler> r) {
        r.put("/api/v1/user/group/chatGroup", q -> create(q, 0, q.s("groupname")));
        r.put("/api/v1/user/group/addBroadcastGroup", q -> create(q, 1, q.s("groupName")));
        r.put("/api/v1/user/group/findGroupListVersions", q -> {
            JSONArray list = new JSONArray();
            for (Group g : groupsOf(q.user().id)) {
                list.add(obj("groupId", g.id, "version", g.version));
            }
            return list;
        });
        r.put("/api/v1/user/group/getGroupInfos", q -> {
            long me = q.user().id;
            JSONArray list = new JSONArray();
            for (long id : q.ids("groupIds")) {
                Group g = groups.get(id);
                if (g != null && g.visibleTo(me)) {
                    JSONArray members = new JSONArray();
                    for (Map.Entry<Long, Long> m : entries(g)) {
                        Account.User u = Account.users.get(m.getKey());
                        members.add(obj("id", m.getValue(), "memberId", m.getKey(), "version", u == null ? 0 : u.version));
                    }
                    list.add(obj("nickname", g.name, "groupId", g.id, "masterId", g.masterId, "version", g.version,
                            "createTime", g.createTime, "type", g.type, "memberVOList", members));
                }
            }
            return list;
        });
        r.put("/api/v1/user/group/findGroupAllMembers", q -> {
            Group g = group(q.l("groupId"), q.user().id);
            JSONArray list = new JSONArray();
            for (Map.Entry<Long, Long> m : entries(g)) {
                list.add(obj("id", m.getValue(), "userId", m.getKey()));
            }
            return list;
        });
        r.put("/api/v1/user/group/searchGroupInfo", q -> {
            Group g = group(q.l("groupId"), q.user().id);
            return obj("groupId", g.id, "nickname", g.name, "version", g.version);
        });
        r.put("/api/v1/user/group/inviteFriends", q -> {
            Account.User me = q.user();
            Group g = group(q.l("groupId"), me.id);
            List<String> names = new ArrayList<>();
            for (long id : q.ids("friendIds")) {
                if (!g.members.containsKey(id)) {
                    g.members.put(id, Server.ids.incrementAndGet());
                    names.add(user(id).nickname);
                }
            }
            g.version++;
            if (g.type == 0 && !names.isEmpty()) {
                Messages.system(g, me.nickname + "邀请" + String.join("、", names) + "加入了群聊", g.members.keySet());
            }
            return null;
        });
        r.put("/api/v1/user/group/scanCodeAddGroup", q -> {
            Account.User me = q.user();
            Group g = group(q.l("groupId"), q.l("createCodeUserId"));
            if (g.type != 0) {
                throw new Server.Fail("群不存在");
            }
            if (g.members.putIfAbsent(me.id, Server.ids.incrementAndGet()) == null) {
                g.version++;
                Messages.system(g, me.nickname + "通过扫描二维码加入了群聊", g.members.keySet());
            }
            return "已加入群聊";
        });
        r.put("/api/v1/user/group/deleteUserOfGroup", q -> {
            Account.User me = q.user();
            Group g = group(q.l("groupId"), me.id);
            if (g.masterId != me.id) {
                throw new Server.Fail("只有群主可以移除成员");
            }
            List<Long> told = new ArrayList<>(g.members.keySet());
            for (long id : q.ids("userIds")) {
                if (id != me.id && g.members.remove(id) != null && g.type == 0) {
                    Messages.system(g, me.nickname + "将\"" + user(id).nickname + "\"移出群聊", told);
                }
            }
            g.version++;
            return "已移除";
        });
        r.put("/api/v1/user/group/updateGroupName", q -> {
            Account.User me = q.user();
            Group g = group(q.l("groupId"), me.id);
            g.name = q.s("groupName");
            g.version++;
            for (long id : g.type == 0 ? new ArrayList<>(g.members.keySet()) : Collections.singletonList(me.id)) {
                Server.connector.push(id, obj("type", "NPTypeRefreshGroupInfo", "groupId", g.id, "groupName", g.name, "version", g.version));
            }
            return "修改成功";
        });
        r.put("/api/v1/user/group/escGroup", q -> {
            Account.User me = q.user();
            Group g = group(q.l("groupId"), me.id);
            if (g.type == 1 || g.members.size() <= 1) {
                groups.remove(g.id);
                return null;
            }
            g.members.remove(me.id);
            if (g.masterId == me.id) {
                g.masterId = g.members.keySet().iterator().next();
            }
            g.version++;
            Messages.system(g, me.nickname + "退出了群聊", g.members.keySet());
            return null;
        });
        r.put("/api/v1/user/group/deleteGroup", q -> {
            Account.User me = q.user();
            Group g = group(q.l("groupId"), me.id);
            if (g.masterId != me.id) {
                throw new Server.Fail("只有群主可以解散该群");
            }
            if (g.type == 0) {
                Messages.system(g, me.nickname + "已解散该群", g.members.keySet());
            }
            groups.remove(g.id);
            return null;
        });
    }

    private static Object create(Server.Req q, int type, String name) {
        Account.User me = q.user();
        Group g = new Group();
        g.type = type;
        g.name = name;
        g.masterId = me.id;
        // The owner is a member of both kinds: the broadcast screen shows its "more" button only then.
        g.members.put(me.id, Server.ids.incrementAndGet());
        List<String> names = new ArrayList<>();
        for (long id : q.ids("ids")) {
            if (id != me.id && g.members.putIfAbsent(user(id).id, Server.ids.incrementAndGet()) == null) {
                names.add(user(id).nickname);
            }
        }
        groups.put(g.id, g);
        if (type == 0) {
            Messages.system(g, me.nickname + "邀请" + String.join("、", names) + "加入了群聊", g.members.keySet());
        }
        return obj("id", g.id);
    }

    private static List<Map.Entry<Long, Long>> entries(Group g) {
        synchronized (g.members) {
            return new ArrayList<>(g.members.entrySet());
        }
    }

    static Map<Long, Friend> friendsOf(long userId) {
        return friends.computeIfAbsent(userId, k -> new ConcurrentHashMap<>());
    }

    static Friend friend(long owner, long other) {
        return friendsOf(owner).get(other);
    }

    private static Friend needFriend(long owner, long other) {
        Friend f = friend(owner, other);
        if (f == null) {
            throw new Server.Fail("对方不是你的好友");
        }
        return f;
    }

    static Account.User user(long id) {
        Account.User u = Account.users.get(id);
        if (u == null) {
            throw new Server.Fail("用户不存在");
        }
        return u;
    }

    static List<Group> groupsOf(long userId) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.visibleTo(userId)) {
                list.add(g);
            }
        }
        return list;
    }

    /** A group the user may see: "群不存在" when there is none, "非法用户" when not a member. */
    static Group group(long groupId, long userId) {
        Group g = groups.get(groupId);
        if (g == null) {
            throw new Server.Fail("群不存在");
        }
        if (!g.visibleTo(userId)) {
            throw new Server.Fail("非法用户");
        }
        return g;
    }

    /** Drops a cancelled account from friends, requests and groups. */
    static void forget(long userId) {
        for (long other : friendsOf(userId).keySet()) {
            friendsOf(other).remove(userId);
            Server.connector.push(other, obj("type", "NPTypeDeleteFriendById", "friendId", userId));
        }
        friends.remove(userId);
        requests.removeIf(req -> req.fromId == userId || req.toId == userId);
        for (Group g : groups.values()) {
            g.members.remove(userId);
            if (g.masterId == userId) {
                groups.remove(g.id);
            }
        }
    }
}
