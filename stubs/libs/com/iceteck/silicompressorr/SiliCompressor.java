// Stand-in for SiliCompressor (video compressor, not served by a registry). It compresses nothing:
// compressVideo copies the source into the destination folder and returns the copy's path, as the
// library returns its output file there (the caller deletes that file once the video is sent).
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;

public class SiliCompressor {

    private SiliCompressor() {
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    public String compressVideo(String videoFilePath, String destinationDir, int outWidth, int outHeight, int bitrate)
            throws URISyntaxException {
        File output = new File(destinationDir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        try {
            Files.copy(new File(videoFilePath).toPath(), output.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return output.getPath();
    }
}
