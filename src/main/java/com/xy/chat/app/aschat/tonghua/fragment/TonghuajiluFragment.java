/*
 * Lists recent call records in a full-screen dialog that supports paging. onCreateView inflates
 * the layout, finds the refresh layout, builds JinqitonghuaAdapter with it and wires the
 * listeners. Each onStart calls the adapter's firstPage(), and each load-more gesture calls
 * nextPage(). Pull-to-refresh fetches nothing; it only ends the refresh animation after a delay.
 * The back controls dismiss the dialog.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.tonghua.adapter.JinqitonghuaAdapter;

public class TonghuajiluFragment extends MatchParentDialogFragment {

    private View view;

    private ListView listView;

    private RefreshLayout refreshLayout;

    private JinqitonghuaAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tonghua_jilu,container,false);
        // refreshLayout must be found before initAdapter and events, because both use it.
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        initAdapter();
        events();
        return view;
    }


    private void events(){
        ((TextView)view.findViewById(R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((ImageView)view.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Ends the refresh animation after 2000 ms without reloading data; the list
                // reloads only through onStart.
                refreshlayout.finishRefresh(2000);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Paging state is kept in the adapter, which got refreshLayout in its constructor.
                adapter.nextPage();
            }
        });
    }

    public void initAdapter(){
        listView = (ListView) view.findViewById(R.id.lv_jinqitonghua);
        // The adapter gets the activity, the root view and the refresh layout.
        adapter = new JinqitonghuaAdapter(getActivity(),view,refreshLayout);
        listView.setAdapter(adapter);
    }

    private void refresh(){
        adapter.firstPage();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every show, so reopening the dialog starts again from the first page.
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
