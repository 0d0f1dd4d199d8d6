// Stand-in for the camera recorder's MediaSelectorManager (library not served by a registry).
// The camera is a device: opening it returns as a cancelled recording does, without calling back.
package com.garmerio.library.media;

import android.app.Activity;

import com.garmerio.library.media.config.DVCameraConfig;
import com.garmerio.library.media.listener.OnSelectMediaListener;

public class MediaSelectorManager {

    public static DVCameraConfig.Builder getDefaultCameraConfigBuilder() {
        return new DVCameraConfig.Builder();
    }

    public static void openCameraWithConfig(Activity activity, DVCameraConfig config, OnSelectMediaListener listener) {
    }
}
