/*
 * Lower-case manufacturer names that ClientDeviceInfoUtil compares case-insensitively against
 * Build.MANUFACTURER to pick a device type.
 */
package com.rallarix.sdk.websocket.constv;

public class ManufacturerConst {

    public static final String Xiaomi = "xiaomi";
    public static final String Huawei = "huawei";
    public static final String Oppo = "oppo";
    public static final String Vivo = "vivo";
    public static final String Samsung = "samsung";
    public static final String Meizu = "meizu";

}
