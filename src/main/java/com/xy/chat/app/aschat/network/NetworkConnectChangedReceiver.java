/*
 * Turns each connectivity broadcast into an OnNetworkChangedEvent and copies the connected state
 * into NetworkStatusManager.connected. A usable network also posts a SyncSelfInfoEvent on the
 * default EventBus. The change event itself is posted only while the shared preference
 * dontTriggerOnNetworkChangedEvent is empty.
 */
package com.xy.chat.app.aschat.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.xy.chat.app.aschat.event.OnNetworkChangedEvent;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.wo.evenBus.SyncSelfInfoEvent;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(NetworkConnectChangedReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; only CONNECTIVITY_ACTION carries the NetworkInfo extra that
        // is read next.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            OnNetworkChangedEvent event = new OnNetworkChangedEvent();

            if (networkInfo != null) {
                // The network counts as online only when it is both connected and available;
                // either being false, or a missing NetworkInfo, counts as offline.
                if (networkInfo.isConnected() && networkInfo.isAvailable()) {
                    event.connected = true;
                    NetworkStatusManager.connected = true;
                    logger.info("已连接网络，当前网络类型：" + networkInfo.getTypeName());

                    // Posted before the change event, and still posted when the preference flag
                    // suppresses that event.
                    EventBus.getDefault().post(new SyncSelfInfoEvent());
                } else {
                    event.connected = false;
                    NetworkStatusManager.connected = false;
                    logger.info("未连接网络");
                }
            } else {
                event.connected = false;
                NetworkStatusManager.connected = false;
                logger.info("未连接网络");
            }

            //设置了该标记时不发送网络变化事件
            String value = MySharedPreferences.getValue(context, "dontTriggerOnNetworkChangedEvent");
            // Null and the empty string both count as unset, so only a non-empty stored value
            // suppresses the event.
            if (StringUtils.isEmpty(value)) {
                EventBus.getDefault().post(event);
                MySharedPreferences.remove(context, "dontTriggerOnNetworkChangedEvent");
            }
        }
    }
}
