/*
 * Singleton that draws a contact's avatar into an ImageView. getInstance overwrites the static
 * activity on every call, so rendering always uses the activity from the most recent getInstance.
 * The lookup order is a cached file named after the contact id, then the contact's thumbnail path.
 * A blank path keeps the placeholder, a path with the special prefix posts a download event, and
 * any other path is decoded as a local image.
 */
package com.xy.chat.app.aschat.lianxiren.viewmodel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.event.DownloadAvatarFromOssEvent;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.ImageUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class LianxirenViewModel {

    private LianxirenViewModel() {
    }

    private static Activity activity;

    public static LianxirenViewModel getInstance(Activity activity) {
        // The activity is replaced even when the instance already exists.
        LianxirenViewModel.activity = activity;
        if (lianxirenViewModel == null) {
            lianxirenViewModel = new LianxirenViewModel();
        }
        return lianxirenViewModel;
    }

    private static LianxirenViewModel lianxirenViewModel;

    public void renderAvatarView(Lianxiren lianxiren, ImageView imageView) {
        long lianxirenId = lianxiren.getLianxirenId();
        File avatarFile = new File(FileUtils.getAvatarStoragePath(activity), lianxirenId + "_avatar.jpg");
        // The placeholder is set first, so the event branch, which sets no image, leaves the
        // placeholder rather than whatever the view showed before.
        imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_user));
        if (avatarFile.exists()) {
            imageView.setImageURI(Uri.fromFile(avatarFile));
        } else {
            String avatarLocalPath = lianxiren.getAvatarThumbnailPath();
            if (StringUtils.isBlank(avatarLocalPath)) {
                imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_user));
            } else if (avatarLocalPath.startsWith("obs-default-epu-")) {
                DownloadAvatarFromOssEvent downloadAvatarFromOssEvent = new DownloadAvatarFromOssEvent();
                downloadAvatarFromOssEvent.lianxirenId = lianxirenId;
                downloadAvatarFromOssEvent.avatarOssUrl = avatarLocalPath;
                EventBus.getDefault().post(downloadAvatarFromOssEvent);
            } else {
                // decodeFile returns null when the file is missing or not a decodable image, and
                // that case falls back to the placeholder.
                Bitmap bitmap = BitmapFactory.decodeFile(avatarLocalPath);
                if (bitmap == null) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_user));
                } else {
                    // The decoded bitmap is passed to ImageUtil.zoomImg with 58 by 58 before
                    // display.
                    imageView.setImageBitmap(ImageUtil.zoomImg(bitmap, 58, 58));
                }
            }
        }
    }
}
