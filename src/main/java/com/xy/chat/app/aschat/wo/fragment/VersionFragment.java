/*
 * Shows a full-screen dialog with the running app version and a control that asks ApkVersionUtils
 * to check for a newer build. Both back controls only dismiss the dialog.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.util.ApkVersionUtils;

public class VersionFragment extends MatchParentDialogFragment {

    private final static String TAG = "VersionFragment";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with a null root, so the layout is not attached here and the dialog fragment
        // adds it.
        View view = inflater.inflate(R.layout.wo_version,null);

        initView(view);
        events(view);

        return view;
    }

    private void initView(View view){

        TextView t = (TextView)view.findViewById(R.id.wo_versionTitle);
        // No separator is added, so the title reads Version followed directly by the returned
        // version text.
        t.setText("Version" + ApkVersionUtils.getCurrentVersion());
    }

    private void events(View view){
        ImageView cBack = (ImageView)view.findViewById(R.id.iv_back);
        cBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView back = (TextView)view.findViewById(R.id.tv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

         // The update check runs entirely inside ApkVersionUtils. The dialog is not dismissed when
         // the check starts.
         view.findViewById(R.id.wo_veriosnGengxing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApkVersionUtils.checkRenew();
            }
        });
    }

}
