/*
 * Full-screen dialog fragment that lists system notices. onCreateView inflates the layout, builds
 * a TongzhiSystemAdapter with the root view and the refresh layout, and starts loading the first
 * page. Load-more gestures request the following pages, while pull-to-refresh only ends its
 * indicator. The back icon and the back text both dismiss the dialog.
 */
package com.xy.chat.app.aschat.tongzhi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.tongzhi.adapter.TongzhiSystemAdapter;

public class TongzhiSystemFragment extends MatchParentDialogFragment {

    private View view;
    private TongzhiSystemAdapter adapter;
    private RefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tongzhi_system, container, false);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        init();
        events();
        return view;
    }

    private void init() {
        ListView listView = (ListView) view.findViewById(R.id.lv_tongzhiSystem);
        // The root view is passed so the adapter can find layout_nothing and tv_nothing for the
        // empty state. refreshLayout must already be set here, because the adapter keeps that
        // reference.
        adapter = new TongzhiSystemAdapter(getActivity(),view,refreshLayout);
        listView.setAdapter(adapter);
        adapter.firstPage();
    }


    private void events() {
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TongzhiSystemFragment.this.dismiss();
            }
        });
        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TongzhiSystemFragment.this.dismiss();
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // finishRefresh(2000) ends the refresh indicator after 2000 ms without requesting
                // any data.
                refreshlayout.finishRefresh(2000);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Each load-more calls nextPage, which asks for the page after the last one the
                // server reported.
                adapter.nextPage();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
