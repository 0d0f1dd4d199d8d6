/*
 * Bottom sheet for an image viewer with two buttons. Save delegates to an
 * ImageViewerDialogFragment, and cancel only dismisses. The fragment must be supplied through its
 * setter before save is tapped.
 */
package com.xy.chat.app.aschat.xiaoxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.xiaoxi.fragment.ImageViewerDialogFragment;

public class ImageViewerBottomSheetDialog extends MatchParentBottomSheetDialog {
    private static final String Tag = ImageViewerBottomSheetDialog.class.getSimpleName();
    /**
     * Set by the caller; the save button calls savePicture on it.
     */
    private ImageViewerDialogFragment imageViewerDialogFragment;
    public ImageViewerBottomSheetDialog(@NonNull Context context) {
        super(context);
    }

    public void setImageViewerDialogFragment(ImageViewerDialogFragment imageViewerDialogFragment) {
        this.imageViewerDialogFragment = imageViewerDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageviewer_bottomsheet_dialog);
        initBindEvents();
    }


    private void initBindEvents() {
        // 保存图片
        ((Button) findViewById(R.id.buttonsave_bottomsheetdialog)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss comes after savePicture inside the try, so when saving throws, the error
                // is logged and the sheet stays open.
                try {
                    imageViewerDialogFragment.savePicture();
                    dismiss();
                } catch (Exception ex) {
                    Log.e(Tag, ex.getMessage(), ex);
                }
            }
        });

        //取消
        ((Button) findViewById(R.id.buttoncancel_bottomsheetdialog)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
