/*
 * Fire-and-forget POST client: each call builds a request and enqueues it on OkHttp, and the
 * result reaches the caller's Callback, or a shared no-op callback that only closes the response.
 * postAsyn sends the map as a form body; postAsyn2 sends the object as JSON instead when one is
 * given. An https URL prefix picks the client built from HttpsTrust; any other URL picks a default
 * OkHttpClient.
 */
package com.xy.chat.app.aschat.network;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpAsynWrapper {


    private static final String HttpMethodPost = "POST";
    /**
     * Both clients are static, so every wrapper instance shares their connection pools and
     * dispatchers.
     */
    private OkHttpClient getOkHttpClient(boolean ssl) {
        if (ssl) {
            return okHttpClient;
        }

        return okHttpClientNoneSSL;
    }

    public void postAsyn(String url, Map<String, ?> map, Map<String, String> headMap, Callback callback) {
        RequestBody body = createRequestBody(map);
        Request request;

        // A null or empty header map skips Headers.of and builds the request without custom
        // headers.
        if (headMap != null && headMap.size() > 0) {
            Headers header = Headers.of(headMap);

            request = new Request.Builder()
                    .url(url)
                    .headers(header)
                    .method(HttpMethodPost, body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .method(HttpMethodPost, body)
                    .build();
        }


        // The prefix match is case-sensitive, so an uppercase HTTPS URL goes to the plain client.
        Call call = getOkHttpClient(url.startsWith("https")).newCall(request);

        if (callback == null) {
            // The no-op callback closes each response, which releases its connection even though
            // nobody reads the body.
            call.enqueue(CallBackEmtpy);
        } else {
            call.enqueue(callback);
        }
    }

    public void postAsyn2(String url, Map<String, ?> map,Object o, Map<String, String> headMap, Callback callback) {
        RequestBody body = createRequestBody2(map,o);
        Request request;

        if (headMap != null && headMap.size() > 0) {
            Headers header = Headers.of(headMap);

            request = new Request.Builder()
                    .url(url)
                    .headers(header)
                    .method(HttpMethodPost, body)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .method(HttpMethodPost, body)
                    .build();
        }


        Call call = getOkHttpClient(url.startsWith("https")).newCall(request);

        if (callback == null) {
            call.enqueue(CallBackEmtpy);
        } else {
            call.enqueue(callback);
        }
    }

    private RequestBody createRequestBody(Map<String, ?> map) {
        FormBody.Builder builder = new FormBody.Builder();

        if (map != null && map.size() > 0) {
            for (String key : map.keySet()) {
                // Each value goes through String.valueOf, so a null value is sent as the text
                // null.
                builder.add(key, String.valueOf(map.get(key)));
            }
        }


        RequestBody body = builder.build();
        return body;
    }
    private RequestBody createRequestBody2(Map<String, ?> map,Object o) {
        FormBody.Builder builder = new FormBody.Builder();

        if (map != null && map.size() > 0) {
            for (String key : map.keySet()) {
                builder.add(key, String.valueOf(map.get(key)));
            }
        }

        RequestBody body = builder.build();
        // A non-null object wins: its fastjson serialization becomes the body, and the form fields
        // built above are dropped.
        if(o != null){
            String json = JSON.toJSONString(o);
            body = RequestBody.create(mediaType, json);
        }
        return body;
    }

    private static OkHttpClient okHttpClient = HttpsTrust.trust().build();
    private static OkHttpClient okHttpClientNoneSSL = new OkHttpClient();
    private final static Callback CallBackEmtpy = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {

        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Failures are ignored; only a response needs closing.
            response.close();
        }
    };

    private static final String TAG = "OkHttpAsynWrapper";
    public static final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
}
