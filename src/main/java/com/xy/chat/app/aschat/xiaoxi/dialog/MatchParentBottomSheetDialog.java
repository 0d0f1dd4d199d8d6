/*
 * Base bottom sheet whose window is stretched to fill the screen in both dimensions once shown;
 * the other sheets here extend it and call super.onCreate before setting their content.
 */
package com.xy.chat.app.aschat.xiaoxi.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.view.ViewGroup;

public class MatchParentBottomSheetDialog extends BottomSheetDialog {

    public MatchParentBottomSheetDialog(@NonNull Context context) {
        super(context);
    }


    @Override
    @NonNull
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Applied on show, once the window is attached; a later setOnShowListener call
                // would replace this listener and drop the resize.
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });

    }
}
