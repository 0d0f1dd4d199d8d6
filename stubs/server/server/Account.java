package server;

import static server.Server.obj;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Accounts: registration with SMS codes (printed to the log, as the SMS gateway stand-in), login by
 * password or code, tokens and refresh, own profile, the connector's device registration and acks,
 * and the official site (agreement page, current version).
 */
final class Account {

    static final class User {
        final long id = nextId.incrementAndGet();
        final String createTime = Server.now();
        final String yydToken = UUID.randomUUID().toString();
        final String ossToken = UUID.randomUUID().toString();
        final String sipPassword = UUID.randomUUID().toString().substring(0, 8);
        String nickname, uniqueIdentifier, phone, password, avatar;
        int version = 1;
        boolean closeUserSearch;
        final List<String> tokens = new ArrayList<>();
        final Map<String, String> devices = new ConcurrentHashMap<>();
    }

    static final AtomicLong nextId = new AtomicLong(100000);
    static final Map<Long, User> users = new ConcurrentHashMap<>();
    static final Map<String, User> byToken = new ConcurrentHashMap<>();
    static final Map<String, User> byYydToken = new ConcurrentHashMap<>();
    static final Map<String, User> byOssToken = new ConcurrentHashMap<>();
    /** The last code sent to each phone and when it runs out. */
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Map<String, Long> codeExpiry = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    static void routes() {
        Map<String, Server.Handler> r = Server.routes;
        r.put("/api/v1/registration/getVerificationCode", q -> {
            if (byPhone(q.s("phone")) != null) {
                throw new Server.Fail("该手机号已注册");
            }
            return sendCode(q.s("phone"));
        });
        r.put("/api/v1/auth/getVerificationCode", q -> {
            if (byPhone(q.s("phone")) == null) {
                throw new Server.Fail("该手机号未注册");
            }
            return sendCode(q.s("phone"));
        });
        r.put("/api/v1/registration/checkIdentifier", q -> checkIdentifier(q.s("uniqueIdentifier")));
        r.put("/api/v1/registration/register", q -> {
            checkIdentifier(q.s("uniqueIdentifier"));
            checkPasswords(q.s("password"), q.s("repeatPassword"));
            if (byPhone(q.s("phone")) != null) {
                throw new Server.Fail("该手机号已注册");
            }
            useCode(q.s("phone"), q.s("verificationCode"));
            User u = new User();
            u.nickname = q.s("nickname");
            u.uniqueIdentifier = q.s("uniqueIdentifier");
            u.phone = q.s("phone");
            u.password = q.s("password");
            add(u);
            MeTab.notice(u.id, "欢迎注册！您可以通过账号、手机号查找好友，开始聊天和通话。");
            Server.log("registered user " + u.id + " (" + u.uniqueIdentifier + ")");
            return "注册成功";
        });
        r.put("/api/v1/auth/loginWithPassword", q -> {
            String name = q.s("user");
            for (User u : users.values()) {
                if ((name.equals(u.uniqueIdentifier) || name.equals(u.phone) || name.equals(String.valueOf(u.id)))
                        && u.password.equals(q.s("password"))) {
                    return login(u);
                }
            }
            throw new Server.Fail("账号或密码错误");
        });
        r.put("/api/v1/auth/loginWithVerificationCode", q -> {
            User u = byPhone(q.s("phone"));
            if (u == null) {
                throw new Server.Fail("该手机号未注册");
            }
            useCode(u.phone, q.s("verificationCode"));
            return login(u);
        });
        r.put("/api/v1/login/recoverPassword/sendVerificationCode", q -> {
            User u = byName(q.s("uniqueIdentifier"));
            String phone = u.phone;
            return obj("timeOut", sendCode(phone), "phone", "****" + phone.substring(Math.max(0, phone.length() - 4)));
        });
        r.put("/api/v1/login/recoverPassword/resetPassword", q -> {
            User u = byName(q.s("uniqueIdentifier"));
            checkPasswords(q.s("password"), q.s("repeatPassword"));
            useCode(u.phone, q.s("verificationCode"));
            u.password = q.s("password");
            logout(u);
            return "密码已重置，请重新登录";
        });
        r.put("/api/v1/user/token/refresh", q -> login(q.user()));
        // Ends the session: its token and the one the last refresh replaced.
        r.put("/api/v1/auth/logOut", q -> {
            // A session already ended (the account was just cancelled) logs out without complaint.
            User u = byToken.get(String.valueOf(q.header("token")));
            if (u != null) {
                logout(u);
            }
            return null;
        });
        r.put("/api/v1/user/getUserInfo", q -> {
            User u = q.user();
            return obj("id", u.id, "token", u.yydToken, "ossToken", u.ossToken, "closeUserSearch", u.closeUserSearch,
                    "version", u.version, "avatarThumbnail", u.avatar, "uniqueIdentifier", u.uniqueIdentifier,
                    "phone", u.phone, "nickname", u.nickname);
        });
        r.put("/api/v1/user/updateSelfInfo", q -> {
            User u = q.user();
            String uid = q.opt("uniqueIdentifier");
            if (uid != null && !uid.equals(u.uniqueIdentifier)) {
                checkIdentifier(uid);
                u.uniqueIdentifier = uid;
            }
            u.nickname = q.opt("nickname") != null ? q.opt("nickname") : u.nickname;
            u.avatar = q.opt("avatar") != null ? q.opt("avatar") : u.avatar;
            u.version++;
            Server.connector.push(u.id, obj("type", "NPTypeRefreshSelfInfo"));
            return "修改成功";
        });
        r.put("/api/v1/user/updateSelfPassword", q -> {
            User u = q.user();
            if (!u.password.equals(q.s("oldPassword"))) {
                throw new Server.Fail("原密码错误");
            }
            checkPasswords(q.s("newPassword"), q.s("repeatPassword"));
            u.password = q.s("newPassword");
            return "密码修改成功";
        });
        r.put("/api/v1/user/updatePhone", q -> {
            User u = q.user();
            if (!u.phone.equals(q.s("oldPhone")) || !u.password.equals(q.s("password"))) {
                throw new Server.Fail("原手机号或密码错误");
            }
            if (byPhone(q.s("newPhone")) != null) {
                throw new Server.Fail("该手机号已注册");
            }
            useCode(q.s("newPhone"), q.s("verificationCode"));
            u.phone = q.s("newPhone");
            u.version++;
            return "手机号已更换";
        });
        r.put("/api/v1/user/cancel", q -> {
            User u = q.user();
            Contacts.forget(u.id);
            logout(u);
            users.remove(u.id);
            byYydToken.remove(u.yydToken);
            byOssToken.remove(u.ossToken);
            Server.connector.disconnect(u.id, new ArrayList<>(), "account cancelled");
            return null;
        });
        r.put("/api/v1/client/register", q -> {
            User u = connectorUser(q);
            u.devices.put(q.s("clientDeviceType"), q.p.getOrDefault("clientApnsId", "") + " " + q.p.get("additionalInformation"));
            return "注册成功";
        });
        r.put("/test/devices", q -> Contacts.user(q.l("userId")).devices);
        r.put("/api/v1/message/ack", q -> {
            Server.connector.ack(connectorUser(q).id, q.ids("ids"));
            return null;
        });
        r.put("/api/v1/client/device/forcePcOrWebLogout", q -> {
            Server.connector.disconnect(q.user().id, java.util.Arrays.asList("Web"), "logged out from the phone");
            return null;
        });
        r.put("/api/v1/os/apk/getCurrentVersion", q -> {
            String version = System.getProperty("server.apkVersion", "1.0");
            Files.objects.computeIfAbsent("apk/azp-" + version + ".apk", path -> Files.apk(version));
            return version;
        });
        r.put("/api/v1/os/pla/index", q -> new Server.Raw(200, "text/html;charset=UTF-8", ("<!DOCTYPE html><html><head>"
                + "<meta charset=\"utf-8\"><title>用户协议与隐私政策</title></head><body><h2>用户协议与隐私政策</h2>"
                + "<p>本服务仅在提供聊天、通话功能所需的范围内处理您的账号、联系人和消息数据。</p>"
                + "<p>Use of this service is limited to the chat and call features it offers.</p></body></html>")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    static void add(User u) {
        users.put(u.id, u);
        byYydToken.put(u.yydToken, u);
        byOssToken.put(u.ossToken, u);
    }

    /** A new token; the one before it stays valid until the next refresh. */
    private static JSONObject login(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (u.tokens) {
            u.tokens.add(token);
            while (u.tokens.size() > 2) {
                byToken.remove(u.tokens.remove(0));
            }
        }
        byToken.put(token, u);
        return obj("userId", u.id, "token", token, "nickname", u.nickname);
    }

    private static void logout(User u) {
        synchronized (u.tokens) {
            for (String t : u.tokens) {
                byToken.remove(t);
            }
            u.tokens.clear();
        }
    }

    private static User connectorUser(Server.Req q) {
        User u = byYydToken.get(String.valueOf(q.header("token")));
        if (u == null || !String.valueOf(u.id).equals(q.header("clientId"))) {
            throw new Server.Fail(90001, "token not valid");
        }
        return u;
    }

    static User byPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    /** A user by account id, phone or user id. */
    static User byName(String name) {
        for (User u : users.values()) {
            if (name.equals(u.uniqueIdentifier) || name.equals(u.phone) || name.equals(String.valueOf(u.id))) {
                return u;
            }
        }
        throw new Server.Fail("用户不存在");
    }

    private static Object checkIdentifier(String uid) {
        if (!uid.matches("[A-Za-z0-9_]{4,20}")) {
            throw new Server.Fail("账号须由4-20位字母、数字或下划线组成");
        }
        for (User u : users.values()) {
            if (uid.equals(u.uniqueIdentifier)) {
                throw new Server.Fail("账号已存在");
            }
        }
        return "账号可用";
    }

    private static void checkPasswords(String password, String repeat) {
        if (!password.equals(repeat)) {
            throw new Server.Fail("两次输入的密码不一致");
        }
    }

    /** Sends a code by "SMS" (the log); answers the seconds before another may be asked. */
    private static int sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        codeExpiry.put(phone, System.currentTimeMillis() + 5 * 60_000L);
        Server.log("SMS to " + phone + ": verification code " + code);
        return 60;
    }

    private static void useCode(String phone, String code) {
        Long expiry = codeExpiry.get(phone);
        if (!code.equals(codes.get(phone)) || expiry == null || expiry < System.currentTimeMillis()) {
            throw new Server.Fail("验证码错误或已过期");
        }
        codes.remove(phone);
    }
}
