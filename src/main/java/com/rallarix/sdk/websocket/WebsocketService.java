/*
 * Keeps one process-wide WebSocket connection to a connector endpoint, reconnects it when it
 * drops, acknowledges received messages and passes them to a callback. init builds the connection
 * URI and must run before reconnect, which creates a WebSocketClientExt and registers the shared
 * event callback on it. When the socket closes without release having been called, onClose starts
 * a timer that calls doConnectRetry every three seconds until onOpen or an OPEN state cancels it.
 * Incoming text is parsed as JSON, its ids are acknowledged through ApiService, and each valid
 * entry is handed to the callback as an ApiService.MessageObject. release sets a flag that stops
 * further retries and closes the socket.
 */
package com.rallarix.sdk.websocket;

import android.os.Build;
import android.util.Log;

import com.rallarix.sdk.websocket.constv.ClientDeviceType;
import com.rallarix.sdk.websocket.util.ClientDeviceInfoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class WebsocketService {

    private static final String TAG = "WebsocketService";

    /**
     * Single shared instance; the private constructor keeps callers on getInstance, so each init
     * call overwrites the settings of this one object.
     */
    private static final WebsocketService Instance = new WebsocketService();

    /**
     * Retry timer and its task; both are null while no retry loop is running, which
     * startConnectRetry uses as its guard.
     */
    private Timer timerConnectRetry = null;
    private TimerTask timerTaskConnectRetry = null;

    private String connectorHost;
    private int connectorPort;
    private String clientId;
    private String token;
    private Logger logger;

    private String uri;

    private WebSocketClientExt webSocketClient = null;
    private ApiService.Callback callback;
    /**
     * Set by release and cleared by init; onClose reads it to decide whether a dropped connection
     * should be retried.
     */
    private boolean release;

    public static WebsocketService getInstance() {
        return Instance;
    }

    private WebsocketService() {
    }

    public WebsocketService init(String connectorHost, int connectorPort, String clientId, String token, ApiService.Callback callback) {
        this.connectorHost = connectorHost;
        this.connectorPort = connectorPort;
        this.clientId = clientId;
        this.token = token;
        this.callback = callback;
        this.release = false;
        // The manufacturer is matched case-insensitively, e.g. "HUAWEI" gives AndroidHuawei, and
        // the enum name is sent as clientDeviceType.
        ClientDeviceType clientDeviceType = ClientDeviceInfoUtil.fromStringToClientDeviceType(Build.MANUFACTURER);
        uri = "ws://" + this.connectorHost + ":" + this.connectorPort + "/connector"
                + "?clientId=" + this.clientId
                + "&token=" + this.token
                + "&clientDeviceType=" + clientDeviceType.name();
        return this;
    }

    /**
     * Same as the other init but also stores a logger; when it is set, the retry timer, error and
     * close handlers write the socket state to it.
     */
    public WebsocketService init(String connectorHost, int connectorPort, String clientId, String token, Logger logger, ApiService.Callback callback) {
        this.connectorHost = connectorHost;
        this.connectorPort = connectorPort;
        this.clientId = clientId;
        this.token = token;
        this.callback = callback;
        this.release = false;
        this.logger = logger;
        ClientDeviceType clientDeviceType = ClientDeviceInfoUtil.fromStringToClientDeviceType(Build.MANUFACTURER);
        uri = "ws://" + this.connectorHost + ":" + this.connectorPort + "/connector"
                + "?clientId=" + this.clientId
                + "&token=" + this.token
                + "&clientDeviceType=" + clientDeviceType.name();
        return this;
    }

    /**
     * 重连
     *
     * @return Service
     */
    public synchronized WebsocketService reconnect() {
        // A new client is made only when none exists or the current one is closing or closed, so a
        // socket that is still connecting or already open is left alone and repeated retry ticks
        // do not open parallel connections.
        if (this.webSocketClient == null || this.webSocketClient.getReadyState() == ReadyState.CLOSED || this.webSocketClient.getReadyState() == ReadyState.CLOSING) {

            this.closeWebsocket();

            this.webSocketClient = new WebSocketClientExt(uri);
            this.webSocketClient.registerOnWebsocketEventCallback(this.onWebsocketEventCallback);
            this.webSocketClient.connect();
        }

        return this;
    }

    /**
     * 释放
     */
    public synchronized void release() {
        // The flag is set before the socket is closed so that any onClose following this close
        // sees it and does not schedule a retry.
        this.release = true;
        this.closePinger();
        this.closeConnectRetryTimer(false);
        this.closeWebsocket();
    }

    /**
     * 关闭Websocket
     */
    public synchronized void closeWebsocket() {
        if (this.webSocketClient != null) {
            this.webSocketClient.close();
            this.webSocketClient = null;
        }
    }

    /**
     * 关闭Pinger
     */
    public synchronized void closePinger() {
    }

    /**
     * 关闭Timer
     */
    public synchronized void closeConnectRetryTimer(boolean is_connected) {
        if (this.timerConnectRetry != null) {
            if (this.timerTaskConnectRetry != null)
                this.timerTaskConnectRetry.cancel();

            // Both fields are cleared so a later startConnectRetry can create a fresh timer;
            // is_connected only controls the log line.
            this.timerConnectRetry.cancel();
            this.timerConnectRetry = null;
            this.timerTaskConnectRetry = null;

            if (is_connected)
                Log.d(TAG, "Websocket已成功连接服务器，停止connectRetryTimer");
        }
    }

    public void sendPing() {
        // Copied to a local so the null and state checks work on one object even if another thread
        // clears the field; ping failures are ignored.
        WebSocketClientExt client = this.webSocketClient;
        if (client == null) {
            Log.d(TAG, "webSocketClient对象为空");
        } else {
            ReadyState rs = client.getReadyState();
            String state = (rs == ReadyState.OPEN) ? "ReadyState.OPEN" :
                    ((rs == ReadyState.CLOSING) ? "ReadyState.CLOSING" :
                            ((rs == ReadyState.CLOSED) ? "ReadyState.CLOSED" :
                                    ((rs == ReadyState.NOT_YET_CONNECTED) ? "ReadyState.NOT_YET_CONNECTED" : rs.toString())));
            Log.d(TAG, "webSocketClient状态readyState=" + state);

            if (rs == ReadyState.OPEN) {
                try {
                    if (this.webSocketClient != null) {
                        this.webSocketClient.sendPing(); //发送PING
                    }
                } catch (Exception ex) {
                    // 忽略发送失败
                }
            }
        }
    }

    public synchronized void startConnectRetry() {
        // Returns early while a timer exists, so several onClose calls start only one retry loop.
        if (timerConnectRetry != null)
            return;

        timerConnectRetry = new Timer();
        timerTaskConnectRetry = new TimerTask() {
            @Override
            public void run() {
                // 处理计时任务
                if (logger != null) {
                    String wsStatus;
                    if (webSocketClient != null) {
                        ReadyState rs = webSocketClient.getReadyState();
                        wsStatus = rs.toString();
                    } else {
                        wsStatus = "webSocketClient==null";
                    }
                    logger.info("timerConnectRetry定时重连启动,webSocket状态：" + wsStatus);
                }

                doConnectRetry();
            }
        };
        // First run after 3000 ms, then every 3000 ms on the Timer's own thread.
        timerConnectRetry.scheduleAtFixedRate(timerTaskConnectRetry, 3 * 1000, 3 * 1000);
    }

    public void doConnectRetry() {
        WebSocketClientExt client = this.webSocketClient;
        // Runs on the timer thread: an open socket ends the retry loop, anything else goes to
        // reconnect, which ignores a socket that is still connecting.
        if (client != null && client.getReadyState() == ReadyState.OPEN) {
            this.closeConnectRetryTimer(true);
        } else {
            this.reconnect();
        }
    }



    /**
     * One callback object shared by every client that reconnect creates.
     */
    private WebSocketClientExt.OnWebsocketEventCallback onWebsocketEventCallback = new WebSocketClientExt.OnWebsocketEventCallback() {

        @Override
        public void onOpen(ServerHandshake handshake) {
            // A successful handshake ends any running retry loop.
            closeConnectRetryTimer(true);
        }

        @Override
        public void onError(Exception ex) {
            Log.e(TAG, "Websocket出现错误回调didFailWithError，原因：" + ex.getMessage(), ex);

            if(logger != null){
                String wsStatus;
                if(webSocketClient != null){
                    ReadyState rs = webSocketClient.getReadyState();
                    wsStatus = rs.toString();
                } else {
                    wsStatus = "webSocketClient==null";
                }
                logger.info("Websocket出现错误回调didFailWithError，原因：" + ex.getMessage() + ",webSocket状态：" + wsStatus, ex);
            }
        }

        @Override
        public void onMessage(String message) {
            String data = "";
            long id = 0;
            int order = 0;
            JSONArray jsonArray = null;

            // A JSON array is used as is, a single object is wrapped into a one-element array, and
            // text that is neither leaves jsonArray null, so nothing is acknowledged or
            // dispatched.
            try {
                jsonArray = new JSONArray(message);
            } catch (JSONException ex) {
                // 不是数组时按单个对象处理
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    jsonArray = new JSONArray();
                    jsonArray.put(jsonObject);
                } catch (JSONException eex) {
                    // 无法解析，不做确认
                }
            }

            if (jsonArray != null) {
                try {
                    // Collects distinct positive ids, e.g. [{"id":5},{"id":5},{"id":0}] acks [5];
                    // if any element is not an object, getJSONObject throws and no ack is sent for
                    // the batch.
                    List<Long> idList = new ArrayList<Long>();

                    for (int i = 0, count = jsonArray.length(); i < count; ++i) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (!jsonObject.has("id"))
                            continue;

                        id = jsonObject.getLong("id");
                        if (id > 0 && !idList.contains(id)) {
                            idList.add(id);
                        }
                    }

                    if (idList.size() > 0) {
                        // Acknowledgement happens before dispatch and even when no callback is
                        // set.
                        ApiService.getInstance().ack(idList);
                    }
                } catch (JSONException ex) {
                    // 确认失败时仍继续分发消息
                }
            }

            try {
                if (callback == null)
                    return;

                if (jsonArray == null)
                    return;

                // Dispatch does not deduplicate, so a repeated id is delivered again; a missing
                // order or data throws and the catch below ends the loop, dropping the remaining
                // entries.
                for (int i = 0, count = jsonArray.length(); i < count; ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (!jsonObject.has("id"))
                        continue;
                    id = jsonObject.getLong("id");
                    if (id <= 0)
                        continue;

                    order = jsonObject.getInt("order");
                    data = jsonObject.getString("data");

                    ApiService.MessageObject messageObject = new ApiService.MessageObject();
                    messageObject.setId(id);
                    messageObject.setOrder(order);
                    messageObject.setPayload(data);
                    callback.onMessage(messageObject);
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.w(TAG, "Websocket与服务器断开连接，code=" + code+",reason="+reason);
            if(logger != null){
                logger.info("Websocket与服务器断开连接，code=" + code+",reason="+reason);
            }

            // Retries only when release has not been called and the close code is not 4000.
            if(!release && code != 4000){
                if(logger != null){
                    String wsStatus;
                    if(webSocketClient != null){
                        ReadyState rs = webSocketClient.getReadyState();
                        wsStatus = rs.toString();
                    } else {
                        wsStatus = "webSocketClient==null";
                    }
                    logger.info("Websocket开始重连中,webSocketClient状态：" + wsStatus);
                }
                startConnectRetry();
            }
        }
    };
}
