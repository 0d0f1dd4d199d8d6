/*
 * Full-screen viewer for a friend's avatar, opened with a "friendId" argument; tapping the image
 * closes it. largeImage picks the source: the cached "<id>_avatar.jpg" in avatar storage if
 * present, otherwise the thumbnail path from the contact row. A thumbnail path starting with
 * "obs-default-epu-" is not read locally; a DownloadAvatarFromOssEvent is posted and no image is
 * set. Other paths are decoded and shown as a bitmap scaled by ImageUtil, and the default user
 * icon is shown when there is no contact, no path or an undecodable file.
 */
package com.xy.chat.app.aschat.lianxiren.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.event.DownloadAvatarFromOssEvent;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.ImageUtil;

import java.io.File;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class HaoyouImageViewerDialogFragment extends MatchParentDialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.haoyou_imageviewer, container);
        largeImage(view);

        SubsamplingScaleImageView imageViewImageViewer = (SubsamplingScaleImageView) view.findViewById(R.id.imageViewImageViewer);
        imageViewImageViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });
        return view;
    }

    private void largeImage(View view) {
        try {
            long userId = getArguments().getLong("friendId");
            Lianxiren lianxiren = Manager.getInstance().getLianxirenDao().getByLianxirenId(userId);
            // With no contact row for the id, the default user icon is shown and no file is looked
            // up.
            if (lianxiren == null) {
                ((SubsamplingScaleImageView) view.findViewById(R.id.imageViewImageViewer)).setImage(ImageSource.resource(R.drawable.ic_user));
                return;
            }
            // Same file name the delete action in GongnengdaohangFragment removes, so after a
            // deletion the viewer falls back to the thumbnail path.
            File largeAvatar = new File(FileUtils.getAvatarStoragePath(getActivity()), lianxiren.getLianxirenId() + "_avatar.jpg");
            SubsamplingScaleImageView imageViewImageViewer = (SubsamplingScaleImageView) view.findViewById(R.id.imageViewImageViewer);
            if(largeAvatar.exists()) {
                imageViewImageViewer.setImage(ImageSource.uri(largeAvatar.getPath()));
                imageViewImageViewer.setMinimumScaleType(3);
                imageViewImageViewer.setMaxScale(5.0f);
            } else {
                String avatarThumbnailPath = lianxiren.getAvatarThumbnailPath();
                if(StringUtils.isBlank(avatarThumbnailPath)) {
                    imageViewImageViewer.setImage(ImageSource.resource(R.drawable.ic_user));
                } else {
                    // Avatar still on object storage: request a download
                    if (avatarThumbnailPath.startsWith("obs-default-epu-")) {
                        DownloadAvatarFromOssEvent downloadAvatarFromOssEvent = new DownloadAvatarFromOssEvent();
                        downloadAvatarFromOssEvent.lianxirenId = lianxiren.getLianxirenId();
                        downloadAvatarFromOssEvent.avatarOssUrl = avatarThumbnailPath;
                        EventBus.getDefault().post(downloadAvatarFromOssEvent);
                    } else {
                        // This full decode only tests whether the file is readable; the image
                        // shown comes from a second decode by ImageUtil with 1440 and 1080, and if
                        // that returns null no image is set.
                        Bitmap bitmap = BitmapFactory.decodeFile(avatarThumbnailPath);
                        if(bitmap == null) {
                            imageViewImageViewer.setImage(ImageSource.resource(R.drawable.ic_user));
                        } else {
                            Bitmap largeBitmap = ImageUtil.createScaledBitmap(avatarThumbnailPath, 1440, 1080);
                            if(largeBitmap != null) {
                                imageViewImageViewer.setMinimumScaleType(3);
                                imageViewImageViewer.setMaxScale(5.0f);
                                imageViewImageViewer.setImage(ImageSource.bitmap(largeBitmap));
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
