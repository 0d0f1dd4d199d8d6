/*
 * Singleton entry point of the client SDK. init stores the connector host, port, client id and
 * token, builds a Retrofit client for the device-info and message APIs, and hands the same
 * settings to WebsocketService. An OkHttp interceptor adds clientId and token headers to every
 * HTTP request. Further init calls return the instance unchanged until close releases the
 * websocket and resets the flag. register and ack run their calls on the IO scheduler and deliver
 * results on the Android main thread.
 */
package com.rallarix.sdk.websocket;

import com.rallarix.sdk.websocket.config.GlobalConfiguration;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.rallarix.common.http.response.BaseResponse;
import com.rallarix.sdk.websocket.api.ApiClientDeviceInfo;
import com.rallarix.sdk.websocket.api.ApiMessage;
import com.rallarix.sdk.websocket.constv.ClientDeviceType;
import com.rallarix.sdk.websocket.util.ClientDeviceInfoUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * api服务
 */
public class ApiService {
    private static final String TAG = ApiService.class.getSimpleName();
    private static final ApiService Instance = new ApiService();

    private String connectorHost;
    private int connectorPort;
    private String clientId;
    private String token;

    /**
     * Taken from WebsocketService's singleton during init; close uses it to release the
     * connection.
     */
    private WebsocketService websocketService;

    /**
     * Both API proxies stay null until the first init completes, and register checks
     * apiClientDeviceInfo to detect that.
     */
    private ApiClientDeviceInfo apiClientDeviceInfo;
    private ApiMessage apiMessage;

    private ApiService() {
    }

    /**
     * @return 获取单例
     */
    public static ApiService getInstance() {
        return Instance;
    }

    /**
     * Set at the end of a successful init, read under the instance lock by the synchronized init
     * overloads, and reset by close.
     */
    private boolean initialized = false;

    /**
     * 初始化
     *
     * @param clientId
     * @param token
     * @param callback
     */
    public synchronized ApiService init(String clientId, String token, Callback callback) {
        // Takes the connector host and port from GlobalConfiguration.
        return init(GlobalConfiguration.WebsocketConnectorHost, GlobalConfiguration.WebsocketConnectorPort, clientId, token, callback);
    }

    /**
     * 初始化
     *
     * @param clientId
     * @param token
     * @param callback
     */
    public synchronized ApiService init(String hostname, int port, String clientId, String token, Callback callback) {
        // A repeated init keeps the first host, credentials and callback and ignores its new
        // arguments until close resets the flag.
        if (initialized) {
            return this;
        }
        this.connectorHost = hostname;
        this.connectorPort = port;
        this.clientId = clientId;
        this.token = token;

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // The headers are read from the fields each time a request is sent, not
                        // captured when the client is built.
                        Request request = chain.request().newBuilder()
                                .addHeader("clientId", ApiService.this.clientId)
                                .addHeader("token", ApiService.this.token)
                                .build();

                        return chain.proceed(request);
                    }
                })
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://" + connectorHost + ":" + connectorPort)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        this.apiClientDeviceInfo = retrofit.create(ApiClientDeviceInfo.class);
        this.apiMessage = retrofit.create(ApiMessage.class);

        // WebsocketService gets the same connector and credentials, and reconnect is called on it
        // before the instance is marked initialized.
        websocketService = WebsocketService.getInstance().init(connectorHost, connectorPort, clientId, token, callback);
        websocketService.reconnect();

        // The flag is set last, so an exception while building the clients leaves initialized
        // false and a later init runs in full again.
        initialized = true;
        return this;
    }

    /**
     * 初始化
     *
     * @param clientId
     * @param token
     * @param logger
     * @param callback
     */
    public synchronized ApiService init(String clientId, String token, Logger logger, Callback callback) {
        // Same as the overloads above, but the slf4j Logger is passed on to WebsocketService.
        return init(GlobalConfiguration.WebsocketConnectorHost, GlobalConfiguration.WebsocketConnectorPort, clientId, token, logger, callback);
    }

    /**
     * 初始化
     *
     * @param clientId
     * @param token
     * @param callback
     */
    public synchronized ApiService init(String hostname, int port, String clientId, String token, Logger logger, Callback callback) {
        if (initialized) {
            return this;
        }
        this.connectorHost = hostname;
        this.connectorPort = port;
        this.clientId = clientId;
        this.token = token;

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request().newBuilder()
                                .addHeader("clientId", ApiService.this.clientId)
                                .addHeader("token", ApiService.this.token)
                                .build();

                        return chain.proceed(request);
                    }
                })
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://" + connectorHost + ":" + connectorPort)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        this.apiClientDeviceInfo = retrofit.create(ApiClientDeviceInfo.class);
        this.apiMessage = retrofit.create(ApiMessage.class);

        websocketService = WebsocketService.getInstance().init(connectorHost, connectorPort, clientId, token, logger, callback);
        websocketService.reconnect();

        initialized = true;
        return this;
    }

    /**
     * 释放服务
     */
    public void close() {
        // Only the websocket is released here. The Retrofit proxies and stored credentials stay in
        // place.
        if (websocketService != null) {
            websocketService.release();
        }

        initialized = false;
    }

    /**
     * 客户端注册
     *
     * @param clientApnsId
     * @param observerAdapter
     */
    public void register(String clientApnsId, ObserverAdapter observerAdapter) {
        // Before the first init the proxy is null, so registration is tried once more on a new
        // thread after 10 * 1000 ms. init has to finish within that wait.
        if (apiClientDeviceInfo == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10 * 1_000);
                        registerInternal(clientApnsId, observerAdapter);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }).start();
        } else {
            registerInternal(clientApnsId, observerAdapter);
        }
    }

    /**
     * 客户端注册
     *
     * @param clientApnsId
     * @param observerAdapter
     */
    private void registerInternal(String clientApnsId, ObserverAdapter observerAdapter) {
        String manufacturer = Build.MANUFACTURER;
        // The device type comes from the Build manufacturer string through ClientDeviceInfoUtil.
        // That same string and the SDK version are sent as a Gson-serialized JSON object.
        ClientDeviceType clientDeviceType = ClientDeviceInfoUtil.fromStringToClientDeviceType(manufacturer);
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("manufacturer", manufacturer);
        deviceInfo.put("sdkVersion", "1.0.8");
        String deviceInfoJson = new Gson().toJson(deviceInfo);
        apiClientDeviceInfo.register(clientDeviceType, clientApnsId, deviceInfoJson)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observerAdapter);
    }

    /**
     * Acknowledges received message ids. The observer ignores both success and failure, so nothing
     * here retries a failed ack.
     */
    void ack(List<Long> messageIds) {
        apiMessage.ack(messageIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<BaseResponse>() {
                    @Override
                    protected void onFail(Throwable e) {

                    }

                    @Override
                    protected void onSuccess(BaseResponse response) {

                    }
                });
    }

    /**
     * Websocket回调
     */
    public abstract static class Callback {
        /**
         * Implementations handle incoming websocket messages. The callback given to init is handed
         * to WebsocketService.
         */
        protected abstract void onMessage(MessageObject messageObject);
    }

    /**
     * Plain holder for a message's id, ordering value and payload text.
     */
    public static class MessageObject {
        private long id;
        private int order;
        private String payload;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getPayload() {
            return payload;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }
    }
}
