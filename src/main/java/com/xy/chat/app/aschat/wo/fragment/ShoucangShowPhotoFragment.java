/*
 * Shows one saved picture full-screen in a zoomable view, loaded from the app's local picture
 * storage; tapping the image closes the dialog.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.util.FileUtils;

import java.io.File;

/**
 * 收藏：查看图片（可缩放）
 */
public class ShoucangShowPhotoFragment extends MatchParentDialogFragment {

    private View view = null;
    private SubsamplingScaleImageView subsamlingScaleImageView;

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShoucangShowPhotoFragment.this.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.view = inflater.inflate(R.layout.wo_shoucang_tupian_zhanshi,
                container);

        subsamlingScaleImageView = (SubsamplingScaleImageView) this.view.findViewById(R.id.subsamlingScaleImageView);

        String storagePath = getArguments().getString("storagePath");
        // Keeps only the text after the last '/', e.g. "a/b/c.jpg" gives "c.jpg"; a path with no
        // '/' gives lastIndexOf -1, so the whole string is used.
        String pictureId = storagePath.substring(storagePath.lastIndexOf("/") + 1, storagePath.length());
        File imageFile = new File(FileUtils.getPictureStoragePath(), pictureId);
        subsamlingScaleImageView.setImage(ImageSource.uri(imageFile.getAbsolutePath()));
        // Limits zoom to five times the image's scale.
        subsamlingScaleImageView.setMaxScale(5f);
        subsamlingScaleImageView.setOnClickListener(imageClickListener);

        return this.view;
    }

}
