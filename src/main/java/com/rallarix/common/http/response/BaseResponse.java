/*
 * Error code and message shared by every API response, exposed through getters only.
 */
package com.rallarix.common.http.response;

/**
 * 接口返回的公共部分：errorCode为0表示成功
 */
public class BaseResponse {
    private int errorCode;
    private String errorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
