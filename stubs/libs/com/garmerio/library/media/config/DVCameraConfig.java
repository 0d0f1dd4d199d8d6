// Stand-in for the camera recorder's DVCameraConfig (library not served by a registry): the
// recording settings, built with its Builder. The camera stand-in records nothing, so the settings
// are taken and not kept.
package com.garmerio.library.media.config;

import com.garmerio.library.media.enumtype.DVMediaType;

public class DVCameraConfig {

    private DVCameraConfig() {
    }

    public static class Builder {

        public Builder isUseSystemCamera(boolean useSystemCamera) {
            return this;
        }

        public Builder needCrop(boolean needCrop) {
            return this;
        }

        public Builder mediaType(DVMediaType mediaType) {
            return this;
        }

        public Builder maxDuration(int seconds) {
            return this;
        }

        public Builder fileCachePath(String path) {
            return this;
        }

        public Builder flashLightEnable(boolean enable) {
            return this;
        }

        public DVCameraConfig build() {
            return new DVCameraConfig();
        }
    }
}
