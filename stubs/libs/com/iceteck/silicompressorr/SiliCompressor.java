// Stand-in for SiliCompressor (video compressor, not served by a registry). It compresses nothing:
// compressVideo returns the source path, so the caller keeps sending the original video.
package com.iceteck.silicompressorr;

import android.content.Context;

import java.net.URISyntaxException;

public class SiliCompressor {

    private SiliCompressor() {
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    public String compressVideo(String videoFilePath, String destinationDir, int outWidth, int outHeight, int bitrate)
            throws URISyntaxException {
        return videoFilePath;
    }
}
