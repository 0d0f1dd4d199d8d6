/*
 * Blocking POST client that runs each request on the calling thread and returns the response body
 * as a String. Every variant builds a form, multipart or JSON body, picks the static client by
 * https prefix, and turns failures into BusinessException. A non-2xx status goes through
 * businessException, which reads errorCode and errorMessage from a JSON body. An
 * UnknownHostException or ConnectException becomes a network-failure message; any other I/O error
 * keeps its own message. The OutputStream variant copies non-JSON bodies into the caller's stream
 * and then yields null.
 */
package com.xy.chat.app.aschat.network;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.exception.BusinessException;
import com.xy.chat.app.aschat.util.FileEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;

public class OkHttpWrapper {


    private static final String HttpMethodPost = "POST";
    /**
     * Both clients share the connect, read and write timeouts set at the end of the class.
     */
    private OkHttpClient getOkHttpClient(boolean ssl) {
        if (ssl) {
            return okHttpClient;
        }

        return okHttpClientNoneSSL;
    }

    /**
     * Form POST with optional headers; the body comes back as text, and errors surface as
     * BusinessException.
     */
    public String postAndReturnString(String url, Map<String, ?> map, Map<String, String> headMap) throws BusinessException {
        Object o = postAndReturnObjectInternal(url, map, headMap);
        // Results that are not a String become null; the streaming variant relies on this after it
        // has written to the stream.
        if (o == null){
            return null;
        } else if (!(o instanceof String)) {
            return null;
        } else {
            return  (String)o;
        }
    }
    /**
     * A null third argument resolves to the header variant above, because Map is more specific
     * than Object.
     */
    public String postAndReturnString(String url, Map<String, ?> map,Object o) throws BusinessException {
        Object result = postAndReturnObjectInternal(url, map, o);
        if (result==null){
            return null;
        } else if (!(result instanceof String)) {
            return null;
        } else {
            return  (String)result;
        }
    }

    /**
     * Multipart upload; an empty file array falls back to a plain form body, and a null array is
     * rejected with IllegalArgumentException.
     */
    public String postAndReturnString(String url, Map<String, ?> map, Map<String, String> headMap, FileEntity ... file) throws BusinessException {
        Object o = postAndReturnObjectInternal(url, map, headMap, file);

        if (o == null){
            return null;
        } else if (!(o instanceof String)) {
            return null;
        } else {
            return  (String)o;
        }
    }

    /**
     * Returns null after the body has been copied into outputStream; only a JSON reply comes back
     * as a String.
     */
    public String postAndReturnString(String url, Map<String, ?> map, Map<String, String> headMap, OutputStream outputStream) throws BusinessException {

        Object o = postAndReturnObjectInternal(url, map, headMap, outputStream);
        if (o == null){
            return null;
        } else if (!(o instanceof String)) {
            return null;
        } else {
            return  (String)o;
        }



    }
    private Object postAndReturnObjectInternal(String url, Map<String, ?> map, Map<String, String> headMap) throws BusinessException{
        RequestBody body = createRequestBody(map);
        Request request;

        // A null or empty header map builds the request with only OkHttp's own headers.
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


        Response response = null;
        try {
            response = getOkHttpClient(url.startsWith("https")).newCall(request).execute();
            // Non-2xx statuses become a BusinessException built from the error body; an
            // IOException while reading that body goes to the catch below instead.
            if(!response.isSuccessful()) {
                throw businessException(response);
            }

            // The body must be read in full here, because finally closes the response before the
            // caller gets the result.
            return  response.body().string();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());

            // Host lookup and connect failures share one network-failure message; other I/O errors
            // pass their own message on.
            if (e instanceof UnknownHostException || e instanceof ConnectException) {
                throw new BusinessException("网络连接失败");
            }

            throw new BusinessException(e.getMessage());
        } finally {
            if (response != null)  {
                response.close();
            }
            response = null;
        }


    }

    /**
     * The error that a failed response's body names. A body that is no JSON, or names no
     * errorCode, gives the HTTP status instead.
     */
    private static BusinessException businessException(Response response) throws IOException {
        // Reading the body consumes this single-use stream, so nothing else may read it
        // afterwards.
        String errorBody = response.body().string();
        Integer errorCode = null;
        String errorMessage = null;
        try {
            JSONObject jsonObject = JSONObject.parseObject(errorBody);
            // A null parse result leaves errorCode null, so the status fallback below applies.
            if (jsonObject != null) {
                errorCode = jsonObject.getInteger("errorCode");
                errorMessage = jsonObject.getString("errorMessage");
            }
        } catch (RuntimeException ex) {
            Log.e(TAG, "error body parse failed: " + ex.getMessage());
        }
        // A 502 carrying an HTML page gives the message HTTP 502; a JSON body with errorCode 1001
        // gives that code with its errorMessage, which may be null.
        if (errorCode == null) {
            return new BusinessException("HTTP " + response.code());
        }
        return new BusinessException(errorCode, errorMessage);
    }

    private Object postAndReturnObjectInternal(String url, Map<String, ?> map, Map<String, String> headMap, OutputStream outputStream) throws BusinessException {
        // Checked before any request is built, so a null stream never causes network traffic.
        if (outputStream == null) {
            throw new IllegalArgumentException("outputStream is null");
        }

        RequestBody body = createRequestBody(map);
        Request request;

        if (headMap != null && headMap.size() >= 0) {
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

        Response response = null;
        InputStream inputStream = null;
        try {
            response = getOkHttpClient(url.startsWith("https")).newCall(request).execute();
            if(!response.isSuccessful()) {
                throw businessException(response);
            }

            // The content type is lowercased and matched by prefix, so a value with a charset
            // parameter still counts as JSON and is returned as text instead of being streamed.
            String contentType = response.header("Content-Type");
            if (!TextUtils.isEmpty(contentType) && contentType.toLowerCase().startsWith("application/json")) {
                return  response.body().string();
            } else {
                inputStream = response.body().byteStream();
            }


            // Copies in 1024-byte chunks until read returns -1; the caller's stream is written
            // here but neither flushed nor closed.
            byte[] buffer = new byte[1024];
            int length = 0;

            while((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());

            if (e instanceof UnknownHostException || e instanceof ConnectException) {
                throw new BusinessException("网络连接失败");
            }

            throw new BusinessException(e.getMessage());
        } finally {
            if (response != null)  {
                response.close();
            }
            response = null;

            // A failure while closing the byte stream is swallowed, so it cannot replace the
            // result or the exception already thrown.
            if (inputStream != null) {
                try{
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        // Reached only after a streamed copy, which is why the public wrapper returns null on
        // success.
        return null;
    }

    private Object postAndReturnObjectInternal(String url, Map<String, ?> map, Map<String, String> headMap, FileEntity ... file) throws BusinessException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }


        RequestBody body;
        // Any element counts, even one whose file is null; such entries are skipped later, so the
        // multipart body may carry form fields only.
        if (file != null && file.length > 0) {
            body = createMultipartRequestBody(map, file);
        } else {
            body = createRequestBody(map);
        }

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


        Response response = null;
        try {
            response = getOkHttpClient(url.startsWith("https")).newCall(request).execute();
            if(!response.isSuccessful()) {
                throw businessException(response);
            }

            return  response.body().string();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());

            if (e instanceof UnknownHostException || e instanceof ConnectException) {
                throw new BusinessException("网络连接失败");
            }

            throw new BusinessException(e.getMessage());
        } finally {
            if (response != null)  {
                response.close();
            }

            response = null;
        }


    }

    /**
     * Iteration follows the map's own order, and a null value is sent as the text null.
     */
    private RequestBody createRequestBody(Map<String, ?> map) {
        FormBody.Builder builder = new FormBody.Builder();

        if (map != null && map.size() > 0) {
            for (String key : map.keySet()) {
                builder.add(key, String.valueOf(map.get(key)));
            }
        }

        RequestBody body = builder.build();
        return body;
    }

    /**
     * Form fields are added first, then one part per file.
     */
    private RequestBody createMultipartRequestBody(Map<String, ?> map, FileEntity ... file) {
        MultipartBody.Builder multiBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        if (map != null && map.size() > 0) {
            for (String key : map.keySet()) {
                multiBuilder = multiBuilder.addFormDataPart(key, String.valueOf(map.get(key)));
            }
        }

        for(FileEntity entity : file) {
            // Entries without a file are skipped rather than failing the upload.
            if (entity.getFile() == null) {
                continue;
            }
            // Every file goes under the same part name file, with its own file name and the
            // octet-stream type, so the server sees repeated parts with one name.
            multiBuilder.addFormDataPart("file",entity.getFileName(), RequestBody.create(MediaType.parse("application/octet-stream"), entity.getFile()));
        }

        MultipartBody body = multiBuilder.build();

        return body;
    }

    /**
     * JSON-or-form POST without custom headers; unlike the other internal variants it is public
     * and returns the body text as an Object.
     */
    public Object postAndReturnObjectInternal(String url, Map<String, ?> map,Object o) throws BusinessException {
        RequestBody body = createRequestBody2(map,o);
        Request request = new Request.Builder()
                .url(url)
                .method(HttpMethodPost, body)
                .build();
        Response response = null;
        try {
            response = getOkHttpClient(url.startsWith("https")).newCall(request).execute();
            if(!response.isSuccessful()) {
                throw businessException(response);
            }

            return  response.body().string();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            if (e instanceof UnknownHostException || e instanceof ConnectException) {
                throw new BusinessException("网络连接失败");
            }

            throw new BusinessException(e.getMessage());
        } finally {
            if (response != null)  {
                response.close();
            }
            response = null;
        }


    }

    private RequestBody createRequestBody2(Map<String, ?> map,Object o) {
        FormBody.Builder builder = new FormBody.Builder();

        if (map != null && map.size() > 0) {
            for (String key : map.keySet()) {
                builder.add(key, String.valueOf(map.get(key)));
            }
        }
        RequestBody body = builder.build();
       if(o != null) {
            String json = null;
            // org.json objects and arrays already render JSON through toString; any other object
            // goes through fastjson.
            if (o instanceof org.json.JSONObject || o instanceof JSONArray){
                json = o.toString();
            } else {
                json = JSON.toJSONString(o);
            }
            // A non-null object replaces the form body entirely, so the map fields are not sent.
            body = RequestBody.create(mediaType, json);

        }
        return body;
    }

    /**
     * Built once when the class loads; every instance and thread share these two clients.
     */
    private static OkHttpClient okHttpClient = HttpsTrust.trust()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .build();
    /**
     * newBuilder keeps the default client's settings and changes only the three timeouts.
     */
    private static OkHttpClient okHttpClientNoneSSL = new OkHttpClient().newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .build();

    private static final String TAG = "OkHttpWrapper";
    /**
     * JSON bodies are sent as UTF-8 application/json.
     */
    private static final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
}
