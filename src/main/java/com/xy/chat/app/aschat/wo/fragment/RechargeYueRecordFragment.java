/*
 * Displays a paged list of balance recharge records inside a SmartRefresh RefreshLayout.
 * onCreateView only inflates the layout and finds the refresh layout. The adapter, the first-page
 * load and the listeners are set up in onStart. Loading more pages is delegated to the adapter.
 * Pull-to-refresh reloads nothing and only closes its indicator.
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
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.wo.adapter.RechargeYueRecordAdapter;

/**
 *   余额充值记录列表
 */
public class RechargeYueRecordFragment extends MatchParentDialogFragment {

    private View view;
    //下拉刷新布局
    private RefreshLayout refreshLayout;
    //记录列表适配器
    private RechargeYueRecordAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is discarded and this layout is returned in its place.
        super.onCreateView(inflater,container,savedInstanceState);
        view =inflater.inflate(R.layout.wo_chongzhi_yue_jilu, container,false);
        //下拉刷新
        refreshLayout=(RefreshLayout)view.findViewById(R.id.refreshLayout);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run more than once, for example on return from the background. Each run
        // builds a new adapter, reloads the first page and reattaches the listeners, so the list
        // restarts from page one.
        init();
        events();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void init(){
        ListView listView=(ListView)view.findViewById(R.id.rechargeYueList);
        //初始化记录适配器
        adapter=new RechargeYueRecordAdapter(this.getActivity(),view,refreshLayout);
        listView.setAdapter(adapter);
        //首页
        adapter.firstPage();
    }

    private void events(){
        //关闭弹层
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        //下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            // The adapter is never called here, so the records already shown stay as they were
            // loaded.
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                //2秒后结束刷新
                refreshLayout.finishRefresh(2000);
            }
        });

        //下一页
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // This only forwards the request; the adapter keeps track of which page comes
                // next.
                adapter.nextPage();
            }
        });
    }
}
