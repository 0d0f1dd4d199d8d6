package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * The websocket connector (/connector?clientId=&token=&clientDeviceType=). Each push to a user is
 * kept until a client acks its id (PUT /api/v1/message/ack) and sent again when a client connects.
 * A connection with a token that is not the user's yyd token is closed with 4000 (no reconnect).
 */
final class Connector extends WebSocketServer {

    /** Unacked pushes per user id, by push id: frames {id, order, data}. */
    private final Map<Long, Map<Long, JSONObject>> pending = new ConcurrentHashMap<>();
    private final CountDownLatch ready = new CountDownLatch(1);
    private int order;

    Connector(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    void startAndWait() throws InterruptedException {
        start();
        ready.await();
    }

    /** Queues a payload for every client of the user and sends it to those connected. */
    void push(long userId, JSONObject payload) {
        JSONObject frame;
        synchronized (this) {
            frame = Server.obj("id", Server.ids.incrementAndGet(), "order", ++order, "data", payload.toJSONString());
            pending.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(frame.getLong("id"), frame);
        }
        Server.log("push to " + userId + ": " + payload.toJSONString());
        for (WebSocket ws : clients(userId)) {
            ws.send(frame.toJSONString());
        }
    }

    synchronized void ack(long userId, List<Long> ids) {
        Map<Long, JSONObject> frames = pending.get(userId);
        if (frames != null) {
            frames.keySet().removeAll(ids);
        }
    }

    /** The pushes the user's clients have not acked yet. */
    synchronized List<JSONObject> unacked(long userId) {
        return new ArrayList<>(pending.getOrDefault(userId, new LinkedHashMap<>()).values());
    }

    List<WebSocket> clients(long userId) {
        List<WebSocket> list = new ArrayList<>();
        for (WebSocket ws : getConnections()) {
            Client c = ws.getAttachment();
            if (c != null && c.userId == userId) {
                list.add(ws);
            }
        }
        return list;
    }

    /** Closes the user's clients of the given device types (all when empty), telling the others. */
    void disconnect(long userId, List<String> deviceTypes, String reason) {
        for (WebSocket ws : clients(userId)) {
            Client c = ws.getAttachment();
            if (deviceTypes.isEmpty() || deviceTypes.contains(c.deviceType)) {
                ws.close(4000, reason);
            }
        }
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        Map<String, String> query = new LinkedHashMap<>();
        String resource = handshake.getResourceDescriptor();
        try {
            for (String pair : resource.substring(resource.indexOf('?') + 1).split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (Exception ignored) {
        }
        Account.User user = Account.byYydToken.get(String.valueOf(query.get("token")));
        if (!resource.startsWith("/connector") || user == null || !String.valueOf(user.id).equals(query.get("clientId"))) {
            ws.close(4000, "token not valid");
            return;
        }
        Client client = new Client(user.id, String.valueOf(query.get("clientDeviceType")));
        ws.setAttachment(client);
        Server.log("connector: user " + user.id + " connected as " + client.deviceType);
        List<JSONObject> frames = unacked(user.id);
        if (!frames.isEmpty()) {
            ws.send(new JSONArray(new ArrayList<>(frames)).toJSONString());
        }
        tellOthers(ws, client, Server.obj("type", "wsNotifyClientConnected", "clientDeviceTypeConnect", client.deviceType));
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Client client = ws.getAttachment();
        if (client != null) {
            tellOthers(ws, client, Server.obj("type", "wsNotifyClientDisconnected", "clientDeviceTypeDisconnect", client.deviceType));
        }
    }

    /** Presence notices go to the user's other clients only and are not kept. */
    private void tellOthers(WebSocket self, Client client, JSONObject payload) {
        List<String> online = new ArrayList<>();
        for (WebSocket ws : clients(client.userId)) {
            if (ws.isOpen()) {
                online.add(((Client) ws.getAttachment()).deviceType);
            }
        }
        if ("wsNotifyClientConnected".equals(payload.getString("type"))) {
            payload.put("clientDeviceTypeOnlineList", new JSONArray(new ArrayList<>(online)).toJSONString());
        }
        for (WebSocket ws : clients(client.userId)) {
            if (ws != self && ws.isOpen()) {
                ws.send(Server.obj("id", Server.ids.incrementAndGet(), "order", 0, "data", payload.toJSONString()).toJSONString());
            }
        }
    }

    @Override
    public void onMessage(WebSocket ws, String message) {
    }

    @Override
    public void onError(WebSocket ws, Exception ex) {
        Server.log("connector: " + ex);
    }

    @Override
    public void onStart() {
        ready.countDown();
    }

    static final class Client {
        final long userId;
        final String deviceType;

        Client(long userId, String deviceType) {
            this.userId = userId;
            this.deviceType = deviceType;
        }
    }
}
