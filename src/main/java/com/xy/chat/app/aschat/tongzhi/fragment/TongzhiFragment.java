/*
 * Notification tab that supplies its icons and title, inflates the list screen, wires a
 * TongzhiAdapter to the ListView and refresh layout, and starts loading the first page. It listens
 * on EventBus from onCreate until onDestroy. ReloadTongZhi restarts loading from the first page
 * and passes on isNewAddRequest, and TongzhiNotifyDataSetChangedEvent redraws the list. The
 * iv_gonggao icon opens TongzhiSystemFragment, and load-more gestures fetch further pages.
 */
package com.xy.chat.app.aschat.tongzhi.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.AbstractTabFragment;
import com.xy.chat.app.aschat.tongzhi.adapter.TongzhiAdapter;
import com.xy.chat.app.aschat.tongzhi.eventBus.ReloadTongZhi;
import com.xy.chat.app.aschat.tongzhi.eventBus.TongzhiNotifyDataSetChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TongzhiFragment extends AbstractTabFragment {

    /**
     * Holds the view inflated by this instance.
     */
    private View viewTemp;
    private TongzhiAdapter tongzhiAdapter;
    private RefreshLayout refreshLayout;

    @Override
    protected int getIconUnselected() {
        return R.drawable.tabbar_icon_noti_default;
    }

    @Override
    protected int getIconSelected() {
        return R.drawable.tabbar_icon_noti_pressed;
    }

    @Override
    protected String getTitle() {
        return "通知";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration in onCreate and removal in onDestroy cover the whole fragment lifetime,
        // which is longer than the life of its view.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        viewTemp = inflater.inflate(R.layout.tongzhi, container, false);
        // refreshLayout has to be found before initAdapter and events, because the adapter
        // constructor receives it and events() sets listeners on it.
        refreshLayout = (RefreshLayout)viewTemp.findViewById(R.id.refreshLayout);
        initAdapter();
        events();
        return viewTemp;
    }

    private void initAdapter() {
        try {
            ListView lv = (ListView) viewTemp.findViewById(R.id.lv_tongzhi);
            tongzhiAdapter = new TongzhiAdapter(getActivity(), refreshLayout);
            lv.setAdapter(tongzhiAdapter);
            refresh();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void refresh() {
        tongzhiAdapter.firstPage();
    }


    private void events() {


        viewTemp.findViewById(R.id.iv_gonggao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TongzhiSystemFragment tongzhiSystemFragment = new TongzhiSystemFragment();
                // Shown through the activity's framework FragmentManager, tagged with the class's
                // simple name.
                tongzhiSystemFragment.show(getActivity().getFragmentManager(),TongzhiSystemFragment.class.getSimpleName());
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Pull-to-refresh does not reload anything; finishRefresh(2000) ends the indicator
                // after 2000 ms.
                refreshlayout.finishRefresh(2000);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                tongzhiAdapter.nextPage();
            }
        });
    }

    /**
     * Delivered on the main thread. tongzhiAdapter is set only in onCreateView, so both handlers
     * need the view to have been created.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on1(ReloadTongZhi reloadTongZhi) {
        refresh();
        // refresh() runs before the flag is copied from the event, so the adapter gets the new
        // value only after firstPage() has been called.
        tongzhiAdapter.isNewAddRequest = reloadTongZhi.isNewAddRequest;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void tongzhiNotifyDataSetChangedEvent(TongzhiNotifyDataSetChangedEvent tongzhiNotifyDataSetChangedEvent){
        tongzhiAdapter.notifyDataSetChanged();
    }
}
