/*
 * Retrofit interface sending received message ids as form field ids in a PUT, returning an RxJava
 * Observable of the response.
 */
package com.rallarix.sdk.websocket.api;

import com.rallarix.common.http.response.ObjectResponse;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.PUT;

public interface ApiMessage {

    @FormUrlEncoded
    @PUT("/api/v1/message/ack")
    Observable<ObjectResponse<String>> ack(@Field("ids") List<Long> ids);
}
