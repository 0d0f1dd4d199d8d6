// Stand-in for the vivo push SDK's PushClient (vendor SDK, not served by a registry).
// No push service runs here: turning push on reports state 0 and nothing is ever delivered.
package com.vivo.push;

import android.content.Context;

public class PushClient {
    private static final PushClient instance = new PushClient();

    public static PushClient getInstance(Context context) {
        return instance;
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
        listener.onStateChanged(0);
    }
}
