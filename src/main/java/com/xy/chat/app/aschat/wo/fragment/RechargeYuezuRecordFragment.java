/*
 * Shows a full-screen dialog that lists records page by page through RechargeYuezuRecordAdapter,
 * driven by the pull gestures of a SmartRefresh layout. onCreateView builds the list, attaches the
 * back and refresh listeners, then asks the adapter for the first page. Each load-more gesture
 * requests the next page, and the load-more indicator is closed when a RechargeRecordEvent arrives
 * on the main thread. The fragment listens on the default EventBus from onCreate until onDestroy.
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
import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.wo.adapter.RechargeYuezuRecordAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *   月租订单记录列表: paged; the adapter posts RechargeRecordEvent after each page it adds.
 */
public class RechargeYuezuRecordFragment extends MatchParentDialogFragment {

    private View view;
    //下拉刷新布局
    private RefreshLayout refreshLayout;
    //记录列表适配器
    private RechargeYuezuRecordAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; registering the same object twice on one
        // EventBus throws, so this must run once per instance.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.wo_chongzhi_yuezu_jilu, container, false);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        ListView listView = (ListView) view.findViewById(R.id.rechargeYuezuList);
        adapter = new RechargeYuezuRecordAdapter(getActivity());
        listView.setAdapter(adapter);
        // events() needs view and refreshLayout assigned above, and adapter must exist before any
        // load-more callback can fire.
        events();
        // The first page is requested only after the listeners are attached.
        adapter.firstPage();
        return view;
    }

    private void events() {
        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        // Both back controls share one listener, and each one closes the dialog.
        view.findViewById(R.id.iv_back).setOnClickListener(back);
        view.findViewById(R.id.tv_back).setOnClickListener(back);

        //下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-down reloads nothing here; it only closes the refresh indicator after 2000
                // ms.
                refreshLayout.finishRefresh(2000);
            }
        });

        //下一页: only while the server has more pages
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                if (adapter.isLoadMore()) {
                    adapter.nextPage();
                } else {
                    // With no further page, no adapter event will follow, so the indicator is
                    // closed here at once.
                    refreshLayout.finishLoadMore(true);
                }
            }
        });
    }

    /**
     * A page has been added to the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRechargeRecordEvent(RechargeRecordEvent event) {
        // Closes the indicator that onLoadMore left open; ThreadMode.MAIN puts this call on the UI
        // thread whatever thread posted the event.
        refreshLayout.finishLoadMore(true);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, so events stop reaching the fragment as it is torn
        // down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * An empty marker: EventBus matches subscribers by class, so the poster must use this exact
     * nested type.
     */
    public static class RechargeRecordEvent extends Event {
    }
}
