/*
 * Shows the balance change records as a list paged by BalanceChangeRecordAdapter, which receives
 * the root view and the refresh layout. onCreateView inflates the layout, wires the back,
 * long-press, refresh and load-more handlers, then loads page 1. Each load swaps in a fresh
 * adapter. The fragment stays registered on EventBus from onCreate to onDestroy, so a
 * BalanceChangeRecordReloadEvent delivered on the main thread reloads the list from the start.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.wo.adapter.BalanceChangeRecordAdapter;
import com.xy.chat.app.aschat.wo.dialog.BalanceChangeRecordDialog;
import com.xy.chat.app.aschat.wo.evenBus.BalanceChangeRecordReloadEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *   余额变动记录列表: paged; a long press on a record offers to delete it.
 */
public class BalanceChangeRecordFragment extends MatchParentDialogFragment {

    private View view;
    //下拉刷新布局
    private RefreshLayout refreshLayout;
    private ListView listView;
    //记录列表适配器
    private BalanceChangeRecordAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscriber calls load, which uses view and listView, so it relies on onCreateView
        // having already run.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.wo_yue_biandong_jilu, container, false);
        ((TextView) view.findViewById(R.id.tv_core_title)).setText(R.string.balance_change_record_title);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        listView = (ListView) view.findViewById(R.id.lv_balance_change_record);
        events();
        load();
        return view;
    }

    /**
     * A new adapter starts again at page 1 with no rows.
     */
    private void load() {
        view.findViewById(R.id.layout_nothing).setVisibility(View.GONE);
        adapter = new BalanceChangeRecordAdapter(getActivity(), view, refreshLayout);
        listView.setAdapter(adapter);
        adapter.firstPage();
    }

    private void events() {
        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //长按删除记录
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                // The row's tag must hold the record id as a Long; the dialog gets that id, not
                // the list position.
                new BalanceChangeRecordDialog(getActivity(), (Long) row.getTag()).show();
                return true;
            }
        });

        //下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh only closes the header after 2000 ms; it does not reload the
                // records.
                refreshLayout.finishRefresh(2000);
            }
        });

        //下一页
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Load-more asks whichever adapter is current for its next page; after a reload,
                // that is the new adapter set by load.
                adapter.nextPage();
            }
        });
    }

    /**
     * A record was deleted: the list is loaded again from page 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBalanceChangeRecordReloadEvent(BalanceChangeRecordReloadEvent event) {
        // ThreadMode MAIN delivers this on the main thread, so load can touch the views.
        load();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
