/*
 * Adds a typed data payload to those shared error fields.
 */
package com.rallarix.common.http.response;

/**
 * 携带数据的接口返回：{errorCode, errorMessage, data}
 */
public class ObjectResponse<T> extends BaseResponse {
    private T data;

    public T getData() {
        return data;
    }
}
