/*
 * Maps an Android manufacturer string to a ClientDeviceType by case-insensitive comparison against
 * ManufacturerConst, falling back to AndroidUnknown when nothing matches.
 * fromStringToClientDeviceType is what WebsocketService uses when building its URI;
 * getClientDeviceType applies it to Build.MANUFACTURER but replaces AndroidUnknown with
 * AndroidMeizu, so that method never returns AndroidUnknown. A null manufacturer throws
 * NullPointerException, since equalsIgnoreCase is called on it.
 */
package com.rallarix.sdk.websocket.util;

import android.os.Build;

import com.rallarix.sdk.websocket.constv.ClientDeviceType;
import com.rallarix.sdk.websocket.constv.ManufacturerConst;

public class ClientDeviceInfoUtil {

    public static ClientDeviceType fromStringToClientDeviceType(String manufacturer) {
        if (manufacturer.equalsIgnoreCase(ManufacturerConst.Huawei)) {
            return ClientDeviceType.AndroidHuawei;
        } else if (manufacturer.equalsIgnoreCase(ManufacturerConst.Xiaomi)) {
            return ClientDeviceType.AndroidXiaomi;
        } else if (manufacturer.equalsIgnoreCase(ManufacturerConst.Oppo)) {
            return ClientDeviceType.AndroidOppo;
        } else if (manufacturer.equalsIgnoreCase(ManufacturerConst.Vivo)) {
            return ClientDeviceType.AndroidVivo;
        } else if (manufacturer.equalsIgnoreCase(ManufacturerConst.Samsung)) {
            return ClientDeviceType.AndroidSamsung;
        } else if (manufacturer.equalsIgnoreCase(ManufacturerConst.Meizu)) {
            return ClientDeviceType.AndroidMeizu;
        }
        return ClientDeviceType.AndroidUnknown;
    }

    public static ClientDeviceType getClientDeviceType(){
        ClientDeviceType type = fromStringToClientDeviceType(Build.MANUFACTURER);
        if(type == ClientDeviceType.AndroidUnknown){
            type = ClientDeviceType.AndroidMeizu;
        }
        return type;
    }
}
