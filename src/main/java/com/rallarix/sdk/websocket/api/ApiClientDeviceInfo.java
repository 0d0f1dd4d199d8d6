package com.rallarix.sdk.websocket.api;

import com.rallarix.common.http.response.ObjectResponse;
import com.rallarix.sdk.websocket.constv.ClientDeviceType;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 客户端设备接口 <br>
 */
public interface ApiClientDeviceInfo {

    /**
     * 注册客户端设备信息
     *
     * @param clientDeviceType    客户端设备类型
     * @param clientApnsId        客户端推送ID
     * @param additionInformation 附加信息
     */
    @FormUrlEncoded
    @POST("/api/v1/client/register")
    Observable<ObjectResponse<String>> register(
            @Field("clientDeviceType") ClientDeviceType clientDeviceType,
            @Field("clientApnsId") String clientApnsId,
            @Field("additionalInformation") String additionInformation);
}
