/*
 * Wraps the app's POST calls to its JSON server in blocking and callback forms, and runs reply
 * text through one parser. Most public methods add a token and deviceType header when a JWT is
 * given. They hand the request to a synchronous or asynchronous OkHttp wrapper and pass the reply
 * text to parseResponseString, which turns a non-zero errorCode into a thrown BusinessException.
 * Blocking callers get that exception rethrown after logging. Async callers get it through
 * InternalCallback, which also maps transport failures onto the fail callback. One shared instance
 * is created eagerly and reached through getInstance.
 */
package com.xy.chat.app.aschat.network;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.xy.chat.app.aschat.exception.BusinessException;
import com.xy.chat.app.aschat.util.FileEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RESTFul服务客户端
 *
 */
public class RestClient {

    private static final String TAG = RestClient.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the two wrappers below.
     */
    private static RestClient Instance = new RestClient();

    /**
     * Blocking wrapper used by the postAndReturn methods; its postAndReturnString returns the raw
     * reply text that parseResponseString consumes.
     */
    private OkHttpWrapper wrapper = new OkHttpWrapper();


    /**
     * 单例模式
     *
     * @return RestClient
     */
    public static RestClient getInstance() {
        return RestClient.Instance;
    }

    /**
     * Asynchronous wrapper used by postAsyn and postAsyn2; results arrive through an
     * InternalCallback rather than a return value.
     */
    private OkHttpAsynWrapper wrapperAsyn = new OkHttpAsynWrapper();

    public void postAsyn(String requestUrl, Map<String, ?> params, String jwt, CallbackSuccess callbackSuccess, CallbackFail callbackFail) {
        // The header map stays null when jwt is null or empty, so such calls carry neither token
        // nor deviceType; deviceType is "Android-" followed by the device manufacturer string.
        Map<String, String> header = null;
        if (!TextUtils.isEmpty(jwt)) {
            header = new HashMap<>();
            header.put("token", jwt);
            header.put("deviceType", "Android-" + Build.MANUFACTURER);
        }
        // The success and fail callbacks may each be null; InternalCallback checks both before
        // calling them.
        this.wrapperAsyn.postAsyn(requestUrl, params, header, new InternalCallback(callbackSuccess, callbackFail));
    }

    /**
     * Same header rules as postAsyn, but an explicit request body object is also forwarded
     * alongside the parameter map.
     */
    public void postAsyn2(String requestUrl, Map<String, ?> params, Object body, String jwt, CallbackSuccess callbackSuccess, CallbackFail callbackFail) {
        Map<String, String> header = null;
        if (!TextUtils.isEmpty(jwt)) {
            header = new HashMap<>();
            header.put("token", jwt);
            header.put("deviceType", "Android-" + Build.MANUFACTURER);
        }
        this.wrapperAsyn.postAsyn2(requestUrl, params, body, header, new InternalCallback(callbackSuccess, callbackFail));
    }

    /**
     * The parsed reply is discarded, so apart from transport errors the only outcome is a
     * BusinessException when the reply carries a non-zero errorCode.
     */
    public void postAndReturnVoid(String requestUrl, Map<String, ?> parameters, String jwt) throws BusinessException {
        Map<String, String> header = null;
        if (!TextUtils.isEmpty(jwt)) {
            header = new HashMap<>();
            header.put("token", jwt);
            header.put("deviceType", "Android-" + Build.MANUFACTURER);
        }
        String jsonString = this.wrapper.postAndReturnString(requestUrl, parameters, header);
        try {
            parseResponseString(jsonString);
        }catch (BusinessException businessException){
            // Logging happens before the rethrow, so the failing URL is recorded even if the
            // caller swallows the exception.
            logBusinessException(requestUrl, businessException);
            //将异常向上抛出
            throw businessException;
        }
    }

    /**
     * Returns only the reply's "data" field as text: a string value as-is, an object or array as
     * its JSON text. For example {"errorCode":0,"data":{"id":5}} yields {"id":5}. Null is returned
     * when data is null or absent, when the body is empty and when the JSON cannot be parsed.
     * Optional files are forwarded to the wrapper with the request.
     */
    public String postAndReturnString(String requestUrl, Map<String, ?> parameters, String jwt, FileEntity... files) throws HttpException, BusinessException {
        Map<String, String> header = null;
        if (!TextUtils.isEmpty(jwt)) {
            header = new HashMap<>();
            header.put("token", jwt);
            header.put("deviceType", "Android-" + Build.MANUFACTURER);
        }
        String jsonString = this.wrapper.postAndReturnString(requestUrl, parameters, header, files);
        JSONObject responseJSONObject = null;
        try {
            responseJSONObject = parseResponseString(jsonString);
        }catch (BusinessException businessException){
            logBusinessException(requestUrl, businessException);
            //将异常向上抛出
            throw businessException;
        }

        // Null here means parseResponseString saw an empty body or could not parse it.
        if (responseJSONObject == null) {
            return null;
        }
        try {
            Object rtnObject = null;
            // The isNull check also catches an explicit JSON null, which get would otherwise
            // return as JSONObject.NULL rather than Java null.
            if(responseJSONObject.has("data") && !responseJSONObject.isNull("data")){
                rtnObject = responseJSONObject.get("data");
            }
            // This is reached when the response has no "data" key or its value is null.
            if (rtnObject == null) {
                return null;
            }
            if (rtnObject instanceof String) {
                return (String) rtnObject;
            }
            return rtnObject.toString();
        } catch (JSONException e) {
            Log.e(RestClient.TAG, e.getMessage(), e);
            return null;
        }
    }


    /**
     * Same header rules and data extraction as the file-upload overload, but responseOutputStream
     * is passed to the wrapper in place of files.
     */
    public String postAndReturnString(String requestUrl, Map<String, ?> parameters, String jwt, OutputStream responseOutputStream) throws HttpException, BusinessException {
        Map<String, String> header = null;
        if (!TextUtils.isEmpty(jwt)) {
            header = new HashMap<>();
            header.put("token", jwt);
            header.put("deviceType", "Android-" + Build.MANUFACTURER);
        }
        String jsonString = this.wrapper.postAndReturnString(requestUrl, parameters, header, responseOutputStream);
        JSONObject responseJSONObject = null;
        try {
            responseJSONObject = parseResponseString(jsonString);
        }catch (BusinessException businessException){
            logBusinessException(requestUrl, businessException);
            //将异常向上抛出
            throw businessException;
        }

        if (responseJSONObject == null) {
            return null;
        }

        try {
            Object rtnObject = null;
            if(responseJSONObject.has("data") && !responseJSONObject.isNull("data")){
                rtnObject = responseJSONObject.get("data");
            }
            if (rtnObject == null) {
                return null;
            }
            if (rtnObject instanceof String) {
                return (String) rtnObject;
            }
            return rtnObject.toString();
        } catch (JSONException e) {
            Log.e(RestClient.TAG, e.getMessage(), e);
            return null;
        }
    }


    /**
     * Returns the whole parsed reply, including errorCode and data, or null for an empty or
     * unparseable body.
     */
    public JSONObject postAndReturnJSONObject(String requestUrl, Map<String, ?> parameters, String jwt) throws Exception {
        Map<String, String> header = null;
        if (!TextUtils.isEmpty(jwt)) {
            header = new HashMap<>();
            header.put("token", jwt);
            header.put("deviceType", "Android-" + Build.MANUFACTURER);
        }
        String jsonString = this.wrapper.postAndReturnString(requestUrl, parameters, header);
        try {
            return parseResponseString(jsonString);
        }catch (BusinessException businessException){
            logBusinessException(requestUrl, businessException);
            //将异常向上抛出
            throw businessException;
        }
    }


    /**
     * 携带请求体发送请求，不附带令牌头
     */
    public JSONObject postAndReturnJSONObject(String requestUrl, Map<String, ?> parameters, Object requestBody) throws Exception {
        // The requestBody is forwarded without any header map; errors are parsed, logged and
        // rethrown the same way as in the token-carrying overload.
        String jsonString = this.wrapper.postAndReturnString(requestUrl, parameters, requestBody);
        try {
            return parseResponseString(jsonString);
        }catch (BusinessException businessException){
            logBusinessException(requestUrl, businessException);
            //将异常向上抛出
            throw businessException;
        }
    }

    /**
     * Parses reply text and applies the errorCode rule: a missing errorCode or 0 counts as success
     * and returns the object. Any other code throws a BusinessException carrying the code, the
     * errorMessage if present and the raw data value. Malformed JSON is logged and yields null. If
     * only the errorCode lookup fails, the object that was already parsed is returned.
     */
    private static JSONObject parseResponseString(String responseString) throws BusinessException {
        //如果返回的数据为空，则直接返回null
        if (TextUtils.isEmpty(responseString)) {
            return null;
        }

        JSONObject responseJSONObject = null;
        try {
            responseJSONObject = new JSONObject(responseString);

            //如果返回码存在
            if (responseJSONObject.has("errorCode")) {
                //获取自定义的返回码
                int errorCode = responseJSONObject.getInt("errorCode");
                // 登录失效
                if (errorCode == 90001) {
                    String errorMessage = null;
                    if (responseJSONObject.has("errorMessage")) {
                        errorMessage = responseJSONObject.getString("errorMessage");
                    }
                    //保存异常信息
                    BusinessException businessException = new BusinessException(errorCode, errorMessage);
                    // Subscribers hear about the expired login first; since 90001 is non-zero the
                    // block below still runs. So {"errorCode":90001,"errorMessage":"x"} posts this
                    // event and then throws BusinessException(90001, "x").
                    LoginRequiredEvent loginRequiredEvent = new LoginRequiredEvent();
                    loginRequiredEvent.exception = businessException;
                    EventBus.getDefault().post(loginRequiredEvent);
                }

                //其他错误的统一处理
                if (errorCode != 0) {
                    String errorMessage = null;
                    if (responseJSONObject.has("errorMessage")) {
                        errorMessage = responseJSONObject.getString("errorMessage");
                    }
                    //保存异常信息
                    BusinessException businessException = new BusinessException(errorCode, errorMessage);
                    Object rtnObject = null;
                    // has is true even for a JSON null, in which case get yields JSONObject.NULL
                    // and that marker is what the exception stores.
                    if(responseJSONObject.has("data")){
                        rtnObject = responseJSONObject.get("data");
                    }
                    businessException.setDataObject(rtnObject);
                    throw businessException;
                }
            }
        } catch (JSONException e) {
            // Catching here means a parse failure never reaches the caller as an exception; a null
            // return shows it instead.
            Log.e(RestClient.TAG, e.getMessage(), e);
        }

        return responseJSONObject;
    }


    /**
     * Only writes an info log: error code 90004 is skipped, and every other code is logged with
     * the URL, code and message.
     */
    private static void logBusinessException(String requestUrl, BusinessException businessException){
        if(businessException.getErrorCode() != 90004) { //仅当异常码不是90004时，才记录异常信息
            Log.i(TAG, "接口调用业务异常，url：" + requestUrl + "，代号：" + businessException.getErrorCode() + "，错误：" + businessException.getMessage());
        }
    }


    /**
     * Adapts an OkHttp Callback to the app's CallbackSuccess and CallbackFail, so async requests
     * follow the same error model as blocking ones. Either callback may be null, and then that
     * outcome is dropped.
     */
    static class InternalCallback implements Callback {

        private CallbackSuccess callbackSuccess = null;

        private CallbackFail callbackFail = null;

        InternalCallback(CallbackSuccess callbackSuccess, CallbackFail callbackFail) {
            this.callbackSuccess = callbackSuccess;
            this.callbackFail = callbackFail;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (this.callbackFail != null) {
                // Socket timeouts and refused connections are both reported as a BusinessException
                // with the timeout message; any other IOException goes to the fail callback
                // unchanged.
                if(e instanceof SocketTimeoutException || e instanceof ConnectException){ //网络超时
                    BusinessException businessException = new BusinessException("网络超时");
                    this.callbackFail.superCallback(businessException);
                }else{
                    this.callbackFail.superCallback(e);
                }
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            if (!response.isSuccessful()) { //客户端或服务端错误
                if (this.callbackFail == null) {
                    // The body is never read on this path, so it is closed here to release the
                    // response.
                    response.close();
                    return;
                }

                // The fail callback receives a BusinessException when both errorCode and
                // errorMessage are present, and an IOException otherwise.
                com.alibaba.fastjson.JSONObject jsonObject = null;
                try {
                    // A fastjson parse failure is logged and leaves jsonObject null, which sends
                    // the caller an IOException such as "HTTP 500" below.
                    jsonObject = com.alibaba.fastjson.JSONObject.parseObject(response.body().string());
                } catch (RuntimeException e) {
                    Log.e(RestClient.TAG, e.getMessage(), e);
                }
                if (jsonObject != null && jsonObject.containsKey("errorCode") && jsonObject.containsKey("errorMessage")) {
                    BusinessException businessException = new BusinessException(
                            jsonObject.getInteger("errorCode"),
                            jsonObject.getString("errorMessage")
                    );
                    this.callbackFail.superCallback(businessException);
                } else {
                    this.callbackFail.superCallback(new IOException("HTTP " + response.code()));
                }

            } else { //成功接收到数据
                // string() consumes the body, so it is read exactly once here and then handled as
                // text.
                String respondJson = response.body().string();

                try {
                    // A 2xx response can still be a business failure when its errorCode is
                    // non-zero; that case is caught below.
                    JSONObject responseJSONObject = RestClient.parseResponseString(respondJson);

                    if (this.callbackSuccess != null) {
                        // Exceptions thrown by the success callback itself land in the catch
                        // blocks below and are delivered to the fail callback.
                        this.callbackSuccess.callback(responseJSONObject);
                    }
                } catch (BusinessException businessException) {
                    // The URL is taken from the call's request, because the callback keeps no
                    // other record of it.
                    logBusinessException(call.request().url().toString(), businessException);

                    if (this.callbackFail != null) {
                        this.callbackFail.superCallback(businessException);
                    }
                }catch (Exception e){
                    // Mirrors onFailure: timeout and connect errors become the timeout
                    // BusinessException, and anything else is passed through.
                    if(e instanceof SocketTimeoutException || e instanceof ConnectException){ //网络超时
                        if (this.callbackFail != null) {
                            BusinessException businessException = new BusinessException("网络超时");
                            this.callbackFail.superCallback(businessException);
                        }
                    }else {
                        if (this.callbackFail != null) {
                            this.callbackFail.superCallback(e);
                        }
                    }
                }
            }
        }
    }
}
