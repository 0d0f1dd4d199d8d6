/*
 * Keeps the configured server gateways grouped by type, checks on a timer whether each one can be
 * reached, and hands out the URL of the first available gateway for a type. start loads the
 * gateways from GatewayConfig and seeds each gateway's failed count from the availability snapshot
 * that the last check saved. It then schedules doConnectivityCheck on a Timer thread. Each check
 * probes every gateway's host and port, with one parallel task per type, and updates the failed
 * counts. It then posts an OnWebSocketConnectEvent and saves a fresh snapshot that the next start
 * reads back.
 */
package com.xy.chat.app.aschat.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.xy.chat.app.aschat.config.GatewayConfig;
import com.xy.chat.app.aschat.event.OnWebSocketConnectEvent;
import com.xy.chat.app.aschat.util.ConnectivityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主机网关 负责与服务通信管理
 *
 */
public class GatewayManager {
    /**
     * 日志对象
     */
    private final static Logger logger = LoggerFactory.getLogger(GatewayManager.class);

    /**
     * Preference store name and key for the availability snapshot, which is saved as JSON;
     * initLoadGateways reads it and doConnectivityCheck overwrites it.
     */
    private final static String SharedReferencesName = "gateway-connectivity-store";

    private final static String SharedReferencesStoreKey = "gateway-connectivity-store-key";

    /**
     * 单件模式
     */
    private static GatewayManager Instance = new GatewayManager();
    /**
     * Created eagerly, so every caller shares the same gateway map, lock and timer.
     */
    public static GatewayManager getInstance() {
        return Instance;
    }


    /**
     * 网关的可用性检查定时器
     */
    private Timer timer = null;

    /**
     * Timer中执行的任务对象
     */
    private TimerTask timerTask = null;


    /**
     * 上下文对象
     */
    private Context context;


    /**
     * 可用的Gateway列表
     */
    private Map<GatewayType, List<AbstractGateway>> gateways = new HashMap<>();

    /**
     * 可重入锁，用户确保Gateway可用性更新是安全的
     */
    private ReentrantLock reentrantLock = new ReentrantLock();


    /**
     * 构造方法
     */
    private GatewayManager() {
    }

    /**
     * 启动网关检查
     */
    public synchronized void start(Context context) {
        // Set before the guard, so calling start again while it is already running still swaps in
        // the new context for later checks.
        this.context = context;

        // A null timer means not started, so start after stop reloads the gateways and schedules a
        // new timer and task.
        if (null == timer) {
            // Must run before scheduling, because the first check fires at once and walks the map.
            initLoadGateways();

            timer = new Timer();
            // stop() cancels the task, and a cancelled TimerTask cannot be scheduled again
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own single thread, so two scheduled runs never execute
                    // at the same time.
                    doConnectivityCheck();
                }
            };
            // 启动后立即执行，每5分钟执行一次
            timer.scheduleAtFixedRate(timerTask, 0L, 5 * 60 * 1000L);

            logger.info("启动GatewayManager");
        }
    }

    private void initLoadGateways() {
        // Clearing first keeps a second start after stop from adding every configured gateway
        // twice.
        if (gateways != null) {
            gateways.clear();
        }

        String connectivityJson = SharedPreferencesManager.getInstance().getString(SharedReferencesName, SharedReferencesStoreKey);
        JSONObject jsonObject = null;
        if (!StringUtils.isBlank(connectivityJson)) {
            try {
                jsonObject = new JSONObject(connectivityJson);
            } catch (JSONException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        List<AbstractGateway> tempGateways = GatewayConfig.Gateways;
        if (tempGateways != null && tempGateways.size() > 0) {
            for (AbstractGateway gateway : tempGateways) {
                // Same key format as the snapshot writer in doConnectivityCheck, e.g.
                // host:8080#GATEWAY_TYPE_API. If the two ever differ, the saved state is never
                // found.
                String key = String.format("%s:%d#%s", gateway.getHost(), gateway.getPort(), gateway.getType());

                // 该服务是否可用，如果可用则重置失败次数，否则增加大量的失败次数
                if (jsonObject != null && jsonObject.has(key)) {
                    try {
                        JSONObject statusJson = jsonObject.getJSONObject(key);
                        if (statusJson != null) {
                            boolean isAvailable = statusJson.getBoolean("available");
                            if (isAvailable) {
                                gateway.resetFailedCount();
                            } else {
                                // A gateway reported unreachable last time starts with 30 failures
                                // until a later successful probe resets its count.
                                gateway.increaseFailedCount(30);
                            }
                        }
                    } catch (JSONException ex) {
                        // A missing or non-boolean available field lands here; the gateway keeps
                        // its current count and is still added below.
                        logger.error(ex.getMessage(), ex);
                    }
                }

                // Every configured gateway is added, with or without saved state, in config order,
                // which is the order getAvailableUrl tries them.
                addGateway(gateway);
            }
        }
    }

    /**
     * 停止网关检查
     */
    public synchronized void stop() {
        // Cancelling the Timer discards future runs, but a check already in progress still
        // finishes; nulling the field lets start build a new timer.
        if (null != timer) {
            timer.cancel();
            timer = null;

            logger.info("销毁GatewayManager");
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Groups gateways by getType and keeps insertion order within each type.
     */
    public void addGateway(AbstractGateway gateway) {
        GatewayType type = gateway.getType();

        if (!gateways.containsKey(type)) {
            gateways.put(type, new ArrayList<>());
        }

        gateways.get(type).add(gateway);
    }

    /**
     * Returns the first gateway in list order whose isAvailable is true. If none is, it falls back
     * to the first entry so the caller still gets a URL. At least one gateway must be registered
     * for the type.
     */
    public String getAvailableUrl(GatewayType type) {
        List<AbstractGateway> tempGateways = gateways.get(type);

        AbstractGateway selected = null;

        for (AbstractGateway tempGateway : tempGateways) {
            if (tempGateway.isAvailable()) {
                selected = tempGateway;
                break;
            }
        }

        if (selected == null) {
            selected = tempGateways.get(0);
        }

        return selected.getUrl();
    }

    /**
     * 主机网络可用性检查
     */
    private void doConnectivityCheck() {
        // Records whether the lock was taken, so finally only unlocks what this run holds.
        boolean locked = false;
        try {
            // Waits at most 50 ms; if another check holds the lock, this run is skipped rather
            // than queued.
            locked = reentrantLock.tryLock(50L, TimeUnit.MILLISECONDS);
            if (!locked) {
                return;
            }

            ConnectivityManager connectService = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectService.getActiveNetworkInfo();
            // With no active network the check stops here: no counts change, no event is posted,
            // nothing is saved.
            if (info == null) {
                return;
            }

            logger.info("开始Gateway connetivity check机制");

            if (gateways != null && gateways.size() > 0) {

                // One task per gateway type, so types are probed in parallel while the gateways of
                // one type are probed one after another.
                ExecutorService executorService = Executors.newCachedThreadPool();

                GatewayType[] keys = gateways.keySet().toArray(new GatewayType[0]);

                for (GatewayType key : keys) {
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            List<AbstractGateway> tempGateways = gateways.get(key);
                            if (tempGateways != null && tempGateways.size() > 0) {
                                for (AbstractGateway tempGateway : tempGateways) {
                                    String host = tempGateway.getHost();
                                    int port = tempGateway.getPort();

                                    boolean checkResult = false;

                                    // Up to 10 tries, with a 1.5 s pause after each failure. A
                                    // dead gateway takes about 15 s and gains 10 failures, while
                                    // one that answers on try 3 gains two failures and is then
                                    // reset.
                                    for (int i = 0; i < 10; i++) {
                                        checkResult = ConnectivityUtils.check(host, port);
                                        if (checkResult) {
                                            tempGateway.resetFailedCount();

                                            logger.info("Gateway connectivity check机制检查主机：{}，端口：{}，类型：{} 可达", host, port, key);
                                            break;
                                        } else {
                                            tempGateway.increaseFailedCount();
                                            logger.info("Gateway connectivity check机制检查主机：{}，端口：{}，类型：{} 不可达，尝试第 {} 次", host, port, key, i + 1);
                                        }

                                        try {
                                            Thread.sleep(1500);
                                        } catch (InterruptedException ex) {

                                        }

                                    }
                                }
                            }
                        }
                    });
                }

                // shutdown accepts no new tasks, and the loop polls every 10 ms until all probes
                // end, so the event and snapshot below see the final counts.
                executorService.shutdown();
                while (true) {
                    if (executorService.awaitTermination(10, TimeUnit.MILLISECONDS)) {
                        break;
                    }
                }
            }


            // 接下来切换WebSocket， WebSocket会进行相应的网络连接
            OnWebSocketConnectEvent onWebSocketConnectEvent = new OnWebSocketConnectEvent();
            // Posted after every check that gets past the lock and network test, even when every
            // gateway is unreachable or none is configured.
            EventBus.getDefault().post(onWebSocketConnectEvent);


            if (gateways != null && gateways.size() > 0) {

                // Built from scratch, so the saved snapshot holds just the gateways in the map
                // now.
                JSONObject jsonObject = new JSONObject();

                GatewayType[] keys = gateways.keySet().toArray(new GatewayType[0]);

                for (GatewayType key : keys) {
                    List<AbstractGateway> tempGateways = gateways.get(key);
                    if (tempGateways != null && tempGateways.size() > 0) {
                        for (AbstractGateway gateway : tempGateways) {
                            String hostKey = String.format("%s:%d#%s", gateway.getHost(), gateway.getPort(), gateway.getType());

                            String host = gateway.getHost();
                            int port = gateway.getPort();

                            boolean isAvailable = gateway.isAvailable();

                            if (isAvailable) {
                                logger.info("Gateway主机：{}，端口：{}，类型：{} 可达", host, port, key);
                            } else {
                                logger.info("Gateway主机：{}，端口：{}，类型：{} 不可达", host, port, key);
                            }

                            JSONObject statusJson = new JSONObject();
                            // Each key maps to an object with a single available boolean, the
                            // shape initLoadGateways reads back.
                            statusJson.put("available", isAvailable);
                            jsonObject.put(hostKey, statusJson);
                        }
                    }
                }

                String connectivityJson = jsonObject.toString();

                SharedPreferencesManager.getInstance().putString(SharedReferencesName, SharedReferencesStoreKey, connectivityJson);
            }


            logger.info("结束Gateway connetivity check机制");
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            if (locked) {
                reentrantLock.unlock();
            }
        }
    }



    /**
     * Gateway categories used as map keys; the constant's name also forms the type part of each
     * snapshot key.
     */
    public enum GatewayType {
        /**
         * REST API服务
         */
        GATEWAY_TYPE_API,

        /**
         * REST 头像服务
         */
        GATEWAY_TYPE_IMAGE_API,

        /**
         * 官网REST API服务
         */
        GATEWAY_TYPE_OFFICIAL,

        /**
         * Socket推送服务
         */
        GATEWAY_TYPE_SOCKET_PUSH
    }
}
