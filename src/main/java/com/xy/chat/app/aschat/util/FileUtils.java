package com.xy.chat.app.aschat.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.manager.StoragePathManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 本地附件文件工具：各类附件的存储目录、文件命名、Base64存取、MD5与大小。
 * Every folder lives under the app's external files folder and is created on first use.
 */
public class FileUtils {

    private static String directory(String name) {
        File dir = new File(ApplicationContext.getCurrentActivity().getExternalFilesDir(null), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** 好友头像目录（StoragePathManager的头像目录，LianxirenDao也存放在此） */
    public static String getAvatarStoragePath(Context context) {
        return StoragePathManager.getInstance().getAvatarDirectory();
    }

    public static String getPictureStoragePath() {
        return directory("pictures");
    }

    public static String getVideoStoragePath() {
        return directory("videos");
    }

    public static String getVoiceStoragePath() {
        return directory("voices");
    }

    public static File getFilesStoragePath() {
        return new File(directory("files"));
    }

    /**
     * Inserts the suffix ("-small", "-medium") before the extension of the last path segment:
     * "a/b/c.jpg" gives "a/b/c-small.jpg"; a name without extension gets the suffix at its end.
     */
    public static String assembleFileName(String path, String suffix) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot <= slash) {
            return path + suffix;
        }
        return path.substring(0, dot) + suffix + path.substring(dot);
    }

    /** 相机拍照的输出路径 */
    public static String generateImgePath() {
        return getPictureStoragePath() + File.separator + UUID.randomUUID() + ".jpg";
    }

    /** 上传用的随机文件名，保留原文件的扩展名 */
    public static String randomFilesName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? "" : name.substring(dot));
    }

    public static String randomVoiceName() {
        return UUID.randomUUID().toString().replace("-", "") + ".opus";
    }

    /**
     * The video's thumbnail (a JPEG in the picture folder), made from its first frame on first use.
     * A blank path, or a thumbnail that cannot be made, gives null.
     */
    public static String getThumbnailPath(String videoPath) {
        if (StringUtils.isBlank(videoPath)) {
            return null;
        }
        File video = new File(videoPath);
        File thumbnail = new File(getPictureStoragePath(), video.getName() + "_" + Integer.toHexString(videoPath.hashCode()) + ".jpg");
        if (!thumbnail.exists()) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap == null) {
                return null;
            }
            boolean written = false;
            try (OutputStream os = new FileOutputStream(thumbnail)) {
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            } catch (IOException e) {
                written = false;
                e.printStackTrace();
            }
            if (!written) {
                thumbnail.delete();
                return null;
            }
        }
        return thumbnail.getAbsolutePath();
    }

    /** Base64 of the file's bytes; null when the path names no file (for example JSON content). */
    public static String getVoiceOrPictureFile(String path) {
        if (StringUtils.isBlank(path) || !new File(path).isFile()) {
            return null;
        }
        try (InputStream is = new FileInputStream(path)) {
            return Base64Utils.encode(IOUtils.toByteArray(is));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Stores Base64 voice data as a file in the voice folder and returns its path. */
    public static String storeVoiceFile(String base64) throws IOException {
        return store(base64, new File(getVoiceStoragePath(), randomVoiceName()));
    }

    /** Stores Base64 picture data as a file in the picture folder and returns its path. */
    public static String storePictureFile(String base64) throws IOException {
        return store(base64, new File(getPictureStoragePath(), UUID.randomUUID().toString().replace("-", "") + ".jpg"));
    }

    private static String store(String base64, File file) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(Base64Utils.decode(base64));
        }
        return file.getAbsolutePath();
    }

    /** MD5 of the file as 32 lower-case hex digits; null when it cannot be read. */
    public static String getFileMD5(File file) {
        try (InputStream is = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The file's size for display, e.g. "512B", "1.5KB", "2.25MB". */
    public static String getFileSize(String path) {
        double size = new File(path).length();
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("#.##").format(size) + units[unit];
    }

    /** Opens the file with the app the system picks for its type. */
    public static void openFile(File file) {
        Activity activity = ApplicationContext.getCurrentActivity();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Uri uri;
        if (Build.VERSION.SDK_INT <= 23) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(activity, "link.android.file.provider", file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, file.getName()));
    }

    /** Gzips the files one after another into out, each preceded by a line with its name. */
    public static void compress(List<File> files, File out) throws IOException {
        try (OutputStream os = new GZIPOutputStream(new FileOutputStream(out))) {
            for (File file : files) {
                if (!file.isFile()) continue;
                os.write(("==> " + file.getName() + " <==\n").getBytes("UTF-8"));
                try (InputStream is = new FileInputStream(file)) {
                    IOUtils.copy(is, os);
                }
            }
        }
    }
}
