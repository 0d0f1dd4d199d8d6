/*
 * Device kinds reported to the server by enum name.
 */
package com.rallarix.sdk.websocket.constv;

public enum ClientDeviceType {

    AndroidXiaomi,
    AndroidHuawei,
    AndroidOppo,
    AndroidVivo,
    AndroidMeizu,
    AndroidSamsung,
    AndroidUnknown,
    Web
}
