/*
 * Bound Android service that, on Android O and above, runs in the foreground with a low-importance
 * notification. It also holds shared session objects (an Api, a RestClient, the current user id
 * and a ticket) behind plain getters and setters. Clients reach the instance through the
 * ApplicationBinder returned by onBind. On creation it starts a background HandlerThread whose
 * runnable reposts itself every five seconds. The loop stops once onDestroy sets the isDestroy
 * flag and quits that thread.
 */
package com.xy.chat.app.aschat.xiaoxi.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.api.Api;
import com.xy.chat.app.aschat.network.RestClient;

public class ApplicationService extends Service {

    private final static String TAG = ApplicationService.class.getSimpleName();

    private Api api;
    private RestClient restClient;
    private int currentUserId;
    private String ticket;
    private HandlerThread handlerThreadPrintAliveInfo;
    private Handler handlerPrintAliveInfo;
    /**
     * Created by the field initializer, so every onBind call returns this same binder pointing at
     * this service.
     */
    private IBinder binder = new ApplicationBinder(this);
    private boolean isDestroy = false;

    @Override
    public void onCreate() {
        // The notification and its channel are built only on API 26 and above; older versions go
        // straight to starting the handler thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 以前台服务方式运行
            Intent notificationIntent = new Intent(this, ApplicationService.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 38473, notificationIntent, 0);
            // From Android O a notification without a channel is refused by startForeground.
            NotificationChannel notificationChannel = new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(this, TAG)
                    .setContentTitle("TEST")
                    .setContentText("HELLO")
                    .setSmallIcon(R.drawable.appicon)
                    .setContentIntent(pendingIntent).setTicker("TICKER").build();
            // Promotes the service to the foreground; onDestroy removes the notification again
            // with stopForeground(true) under the same version check.
            startForeground(38473, notification);
        }

        Log.i(TAG, "ApplicationService#onCreate被调用");
        // The thread must be started before getLooper() is called below, because the Handler is
        // bound to that looper and its runnables run on this thread, not the main thread.
        handlerThreadPrintAliveInfo = new HandlerThread("thread#" + ApplicationService.class.getSimpleName() + "#printAliveInfo");
        handlerThreadPrintAliveInfo.start();
        handlerPrintAliveInfo = new Handler(handlerThreadPrintAliveInfo.getLooper());
        Runnable runnablePrintAliveInfo = new Runnable() {
            @Override
            public void run() {
                // Reposting only while the flag is clear lets the loop end by itself after
                // onDestroy; the first run comes 5000 ms after onCreate, then every 5000 ms.
                if (!isDestroy) {
                    handlerPrintAliveInfo.postDelayed(this, 1000 * 5);
                }
            }
        };
        handlerPrintAliveInfo.postDelayed(runnablePrintAliveInfo, 1000 * 5);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        // Set before quitting the thread so a run already in progress does not schedule another
        // pass; quit() then drops any post still waiting in the queue.
        isDestroy = true;
        if (handlerThreadPrintAliveInfo != null) {
            handlerThreadPrintAliveInfo.quit();
            handlerThreadPrintAliveInfo = null;
        }
    }

    public void setApi(Api api) {
        this.api = api;
    }

    public Api getApi() {
        return this.api;
    }

    public void setRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    public RestClient getRestClient() {
        return this.restClient;
    }

    public void setCurrentUserId(int currentUserId) {
        this.currentUserId = currentUserId;
    }

    public int getCurrentUserId() {
        return this.currentUserId;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getTicket() {
        return this.ticket;
    }

}
