/*
 * RxJava observer base for API calls that sends both response-level and HTTP-level errors to
 * onFail. onNext passes a response with a positive error code to onFail as a BusinessException and
 * any other response to onSuccess. onError tries to parse an HTTP error body into that same
 * exception form. Subclasses implement only onSuccess and onFail.
 */
package com.rallarix.sdk.websocket;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.rallarix.common.exception.BusinessException;
import com.rallarix.common.http.response.BaseResponse;
import com.rallarix.common.http.response.ObjectResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

public abstract class ObserverAdapter<T extends BaseResponse> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(T t) {
        int errorCode = t.getErrorCode();
        // Zero and negative codes count as success. For example, code 40001 with message m becomes
        // BusinessException(40001, m).
        if (errorCode > 0) {
            String errorMessage = t.getErrorMessage();
            Throwable throwable = new BusinessException(errorCode, errorMessage);
            onFail(throwable);
        } else {
            onSuccess(t);
        }
    }

    @Override
    public void onError(Throwable e) {
        Throwable processedError = e;
        if (e instanceof HttpException) {
            Response<?> errorResponse = ((HttpException) e).response();
            if (errorResponse != null) {
                try {
                    ResponseBody errorResponseBody = errorResponse.errorBody();
                    if (errorResponseBody != null) {
                        // string() reads and consumes the body, so it can be parsed only once.
                        String errorResult = errorResponseBody.string();
                        // A body that is not JSON throws JsonParseException, and an empty body
                        // makes Gson return null; in both cases the original HttpException is
                        // reported.
                        BaseResponse baseResponse = new Gson().fromJson(errorResult, ObjectResponse.class);
                        if (baseResponse != null) {
                            int errorCode = baseResponse.getErrorCode();
                            String errorMessage = baseResponse.getErrorMessage();
                            processedError = new BusinessException(errorCode, errorMessage);
                        }
                    }
                } catch (IOException ex) {
                    // An I/O failure while reading the body replaces the HTTP error as the
                    // reported cause.
                    processedError = ex;
                } catch (JsonParseException ex) {
                    processedError = e;
                }
            }
        }
        onFail(processedError);
    }

    @Override
    public void onComplete() {

    }

    protected abstract void onSuccess(T t);

    protected abstract void onFail(Throwable e);
}
