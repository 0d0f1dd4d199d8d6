// Stand-in for Tiny (image compressor, not served by a registry). It does the work for real: the
// picture is decoded at most MAX_SIDE pixels on its longer side, written as a JPEG next to the
// source, and handed to the callback with the new file's path. The work runs on the caller's
// thread, so the callback comes before compress returns.
package com.zxy.tiny;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zxy.tiny.callback.FileWithBitmapCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Tiny {

    private static final int MAX_SIDE = 1920;

    private static final int QUALITY = 76;

    private static final Tiny INSTANCE = new Tiny();

    public static Tiny getInstance() {
        return INSTANCE;
    }

    public Source source(String path) {
        return new Source(path == null ? null : new File(path));
    }

    public Source source(File file) {
        return new Source(file);
    }

    /** The defaults are the only settings: MAX_SIDE and QUALITY. */
    public static class FileCompressOptions {
    }

    public static class Source {
        private final File file;

        Source(File file) {
            this.file = file;
        }

        public FileCompressor asFile() {
            return new FileCompressor(file);
        }
    }

    public static class FileCompressor {
        private final File file;

        FileCompressor(File file) {
            this.file = file;
        }

        public FileCompressor withOptions(FileCompressOptions options) {
            return this;
        }

        public void compress(FileWithBitmapCallback callback) {
            Bitmap bitmap = null;
            String outfile = null;
            Throwable error = null;
            try {
                bitmap = decode(file);
                File out = new File(file.getParentFile(), "tiny_" + System.currentTimeMillis() + ".jpg");
                OutputStream stream = new FileOutputStream(out);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream);
                } finally {
                    stream.close();
                }
                outfile = out.getAbsolutePath();
            } catch (Exception e) {
                error = e;
            }
            if (callback != null) {
                callback.callback(error == null, bitmap, outfile, error);
            }
        }
    }

    private static Bitmap decode(File file) throws IOException {
        if (file == null || !file.isFile()) {
            throw new IOException("no picture at " + file);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("not a picture: " + file);
        }
        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > MAX_SIDE) {
            float scale = (float) MAX_SIDE / longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }
}
