/*
 * Full-screen dialog in which the user picks pictures from a grid and hands the chosen paths back
 * to the work-order dialog that is open. The adapter is built with this fragment and initialised
 * only after it is attached to the grid. On confirm, its pathList is passed to the open feedback
 * or answer dialog, found by tag, and this dialog closes.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.wo.adapter.ExceptionUploadImageAdapter;

import java.util.List;

public class ExceptionUploadImageFragment extends MatchParentDialogFragment{
    private final static String TAG = "ExceptionUploadImageFragment";

    private ExceptionUploadImageAdapter exceptionUploadImageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wo_exception_upload_image, container);

        GridView imagesView = (GridView) view.findViewById(R.id.gridViewTupianxuanzeqiyouFuxuankuang);

        // The adapter receives the fragment itself, and init is called only after setAdapter, so
        // the grid already holds the adapter when it loads.
        exceptionUploadImageAdapter = new ExceptionUploadImageAdapter(this);

        imagesView.setAdapter(exceptionUploadImageAdapter);

        exceptionUploadImageAdapter.init();

        initBinds(view);

        return view;
    }

    public void initBinds(final View view){

        ((TextView) view.findViewById(R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExceptionUploadImageFragment.this.dismiss();
            }
        });

        ((ImageView) view.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExceptionUploadImageFragment.this.dismiss();
            }
        });

        ((TextView) view.findViewById(R.id.selectedPicture)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's current selection is read at click time, so it reflects whatever
                // was ticked in the grid up to that moment.
                List<String> pathList = exceptionUploadImageAdapter.pathList;
                FragmentManager fragmentManager = ApplicationContext.getCurrentActivity().getFragmentManager();

                // Tags are the dialogs' simple class names. The feedback dialog is checked first,
                // so if both are open, the answer dialog receives nothing.
                Fragment fragment = fragmentManager.findFragmentByTag(ExceptionFeedbackFragment.class.getSimpleName());
                if(fragment instanceof ExceptionFeedbackFragment){
                    ((ExceptionFeedbackFragment)fragment).loadPicture(pathList);
                }else if( (fragment = fragmentManager.findFragmentByTag(ExceptionAnswerFragment.class.getSimpleName())) instanceof ExceptionAnswerFragment){
                    ((ExceptionAnswerFragment)fragment).loadPicture(pathList);
                }

                // This dismisses even when neither dialog was found, and in that case the
                // selection is dropped.
                ExceptionUploadImageFragment.this.dismiss();
            }
        });
    }
}
