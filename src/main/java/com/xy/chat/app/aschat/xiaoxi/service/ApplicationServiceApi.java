/*
 * Process-wide singleton that tracks the binding to ApplicationService. Its ServiceConnection,
 * exposed through getServiceConnection, stores the bound service and a connected flag, and reports
 * each connect and disconnect to one registered listener. getService returns null until the
 * connect callback has run, and again after a disconnect.
 */
package com.xy.chat.app.aschat.xiaoxi.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class ApplicationServiceApi {

    private final static String TAG = ApplicationServiceApi.class.getSimpleName();

    private boolean isConnected = false;
    private ApplicationService service;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isConnected = true;
            // The cast requires the binder to be the ApplicationBinder from
            // ApplicationService.onBind in this process; any other binder type throws
            // ClassCastException.
            ApplicationServiceApi.this.service = (ApplicationService) ((ApplicationBinder) service).getService();
            if (onConnectivityListener != null) {
                onConnectivityListener.onEvent(isConnected);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "ApplicationServiceApi onServiceDisconnected触发");
            isConnected = false;
            ApplicationServiceApi.this.service = null;
            if (onConnectivityListener != null) {
                onConnectivityListener.onEvent(isConnected);
            }
        }
    };
    /**
     * Only one listener is kept: setting another replaces it, and null turns the events off.
     */
    private OnConnectivityListener onConnectivityListener;
    private static final ApplicationServiceApi instance = new ApplicationServiceApi();

    private ApplicationServiceApi() {
    }

    public static ApplicationServiceApi getInstance() {
        return instance;
    }

    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    public ApplicationService getService() {
        return service;
    }

    public void setOnConnectivityListener(OnConnectivityListener onConnectivityListener) {
        this.onConnectivityListener = onConnectivityListener;
    }

    public interface OnConnectivityListener {
        void onEvent(boolean isConnected);
    }

}
