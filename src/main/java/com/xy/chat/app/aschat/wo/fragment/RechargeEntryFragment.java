/*
 * Shows a full-screen menu dialog with two back controls and three entries. Each entry opens a new
 * instance of another dialog fragment: RechargeYuezuFragment, RechargeYueFragment or
 * ChangeYuezuFragment. That dialog opens on top of this one, and this one stays open beneath it.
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

public class RechargeEntryFragment extends MatchParentDialogFragment{

    /**
     * The inflated root is kept in a field so events() can find its children after onCreateView
     * has returned.
     */
    private View view;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view =inflater.inflate(R.layout.wo_chongzhi_entry, container,false);
        events();
        return view;
    }

    private void events(){
        // The local variable named view shadows the field, so the field is reached through
        // this.view for the rest of the method.
        ImageView view=this.view.findViewById(R.id.iv_back);
        TextView backView=this.view.findViewById(R.id.tv_back);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        this.view.findViewById(R.id.fun_yuezu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap creates a fresh fragment on the activity's framework FragmentManager,
                // tagged with its simple class name. Repeated taps can stack several instances.
                new RechargeYuezuFragment().show(getActivity().getFragmentManager(), RechargeYuezuFragment.class.getSimpleName());
            }
        });

        this.view.findViewById(R.id.fun_yue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RechargeYueFragment().show(getActivity().getFragmentManager(), RechargeYueFragment.class.getSimpleName());
            }
        });

        this.view.findViewById(R.id.changeYuezu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ChangeYuezuFragment().show(getActivity().getFragmentManager(), ChangeYuezuFragment.class.getSimpleName());
            }
        });
    }

}
