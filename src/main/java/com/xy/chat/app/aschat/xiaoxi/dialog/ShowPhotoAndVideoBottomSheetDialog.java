/*
 * Save-or-cancel bottom sheet for a photo viewer. Save goes to whichever of two fragment types the
 * caller registered and then closes the sheet, while cancel only closes it.
 */
package com.xy.chat.app.aschat.xiaoxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.xiaoxi.fragment.ShowPhotoAndVideoFragment;
import com.xy.chat.app.aschat.xiaoxi.fragment.ShowPhotoFragment;

/**
 * Uses the same layout as ImageViewerBottomSheetDialog but saves through a ShowPhotoFragment or a
 * ShowPhotoAndVideoFragment.
 */
public class ShowPhotoAndVideoBottomSheetDialog extends MatchParentBottomSheetDialog {
    /**
     * Registered through the first overload; used for saving only when no
     * ShowPhotoAndVideoFragment is set.
     */
    private ShowPhotoFragment ShowPhotoFragment;
    private ShowPhotoAndVideoFragment showPhotoAndVideoFragment;
    public ShowPhotoAndVideoBottomSheetDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Both setters share one name; the compiler picks the overload by the static type of the
     * argument, so each call fills only its own field.
     */
    public void setShowPhotoAndVideoFragment(ShowPhotoFragment ShowPhotoFragment) {
        this.ShowPhotoFragment = ShowPhotoFragment;
    }

    public void setShowPhotoAndVideoFragment(ShowPhotoAndVideoFragment showPhotoAndVideoFragment) {
        this.showPhotoAndVideoFragment = showPhotoAndVideoFragment;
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
                // When both fragments are set, the ShowPhotoAndVideoFragment is the one that
                // saves.
                if (showPhotoAndVideoFragment != null) {
                    showPhotoAndVideoFragment.savePicture();
                } else {
                    ShowPhotoFragment.savePicture();
                }
                // Dismissal follows the save call in either branch.
                dismiss();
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
