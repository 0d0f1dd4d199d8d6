/*
 * Shows a full-screen dialog listing work orders, backed by ExceptionListAdapter with
 * pull-to-refresh and load-more. onCreateView inflates the layout, finds the refresh layout,
 * builds the adapter and binds the clicks. onStart then asks the adapter for the first page, and
 * each load-more gesture asks it for the next one. A button opens the feedback dialog for creating
 * a new work order.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.wo.adapter.ExceptionListAdapter;

/**
 * 工单列表Fragment
 */
public class ExceptionListFragment extends MatchParentDialogFragment {

    private View view;

    private RefreshLayout refreshLayout;

    private ExceptionListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.wo_exception, container, false);

        // The refresh layout must be found before init runs, because the adapter is constructed
        // with it.
        refreshLayout = view.findViewById(R.id.refreshLayout);

        init();

        events();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs on every start, so the list goes back to its first page each time the dialog
        // becomes visible again, not only on first creation.
        page();
    }

    private void init(){
        ListView exceptionListView = view.findViewById(R.id.exceptionList);
        adapter = new ExceptionListAdapter(getActivity(), refreshLayout);
        exceptionListView.setAdapter(adapter);


    }

    /**
     * Public so that callers holding the fragment can reload from the first page. It needs
     * onCreateView to have built the adapter first, or adapter is still null.
     */
    public void page(){
        adapter.firstPage();
    }

    private void events(){

        // 绑定返回事件
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExceptionListFragment.this.dismiss();
            }
        });
        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExceptionListFragment.this.dismiss();
            }
        });

        // 绑定新建工单事件
        view.findViewById(R.id.workOrderCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExceptionFeedbackFragment fragment = new ExceptionFeedbackFragment();
                // The tag is the feedback class's simple name, which is how
                // ExceptionUploadImageFragment finds this dialog again to hand it the selected
                // pictures.
                fragment.show(ApplicationContext.getCurrentActivity().getFragmentManager(), ExceptionFeedbackFragment.class.getSimpleName());
            }
        });

        // 下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // This only ends the refresh animation after a 2000 ms delay; nothing is reloaded
                // from the adapter on pull-down.
                refreshLayout.finishRefresh(2000);
            }
        });

        //上拉加载
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Each pull-up asks the adapter for the following page; the adapter was also given
                // the refresh layout when it was built.
                adapter.nextPage();
            }
        });
    }
}
