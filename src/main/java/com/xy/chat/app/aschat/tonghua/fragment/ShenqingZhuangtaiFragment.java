/*
 * Full-screen dialog that lists entries through a ShenqingZhuangtaiAdapter. onCreateView only
 * inflates the layout, and onStart binds the adapter, starts its loading and wires the two back
 * controls, both of which dismiss the dialog.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.tonghua.adapter.ShenqingZhuangtaiAdapter;

public class ShenqingZhuangtaiFragment extends MatchParentDialogFragment {
    private View viewTemp;
    private ShenqingZhuangtaiAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        viewTemp = inflater.inflate(R.layout.tonghua_haoma_zhuangtai, null);
        return viewTemp;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, not once, so each time the dialog comes back to the foreground
        // a new adapter is built and its data is loaded again.
        initAdapter();
        events();
    }

    private void initAdapter() {
        ListView lv_shenqingzhuangtai = (ListView) viewTemp.findViewById(R.id.lv_shenqingzhuangtai);
        adapter = new ShenqingZhuangtaiAdapter(getActivity(), viewTemp);
        lv_shenqingzhuangtai.setAdapter(adapter);
        adapter.loadData();

    }

    private void events() {
        // The text back button and the arrow image both call dismiss, so either one closes the
        // dialog.
        TextView back = (TextView) viewTemp.findViewById(R.id.tv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShenqingZhuangtaiFragment.this.dismiss();
            }
        });

        ImageView ivbackj = (ImageView) viewTemp.findViewById(R.id.iv_back);
        ivbackj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShenqingZhuangtaiFragment.this.dismiss();
            }
        });
    }
}
