// Stand-in for the Xiaomi push SDK's MiPushClient (vendor SDK, not served by a registry).
// No push service runs here, so there is never a notification of its own to clear.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void clearNotification(Context context) {
    }
}
