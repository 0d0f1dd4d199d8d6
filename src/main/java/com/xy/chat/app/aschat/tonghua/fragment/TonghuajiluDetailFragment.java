/*
 * Lists the call records for one number in a full-screen dialog that supports paging. Its
 * arguments must carry "contact" and "virtualNumber". The title shows the contact when it is not
 * blank and the number otherwise. The number is passed to JinqitonghuaDetailAdapter along with the
 * root view and the refresh layout. Each onStart calls the adapter's firstPage(), and each
 * load-more gesture calls nextPage(). Pull-to-refresh fetches nothing; it only ends the refresh
 * animation after a delay.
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
import com.xy.chat.app.aschat.tonghua.adapter.JinqitonghuaDetailAdapter;

import org.apache.commons.lang.StringUtils;

public class TonghuajiluDetailFragment extends MatchParentDialogFragment {

    private View view;

    private String contact;

    private String virtualNumber;

    private ListView listView;

    private RefreshLayout refreshLayout;

    private JinqitonghuaDetailAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated against the container without attaching it, so the container's
        // layout params apply.
        view = inflater.inflate(R.layout.tonghua_jilu_detail,container,false);
        // initView must come first: initAdapter needs virtualNumber, and both initAdapter and
        // events need refreshLayout.
        initView();
        initAdapter();
        events();
        return view;
    }


    private void initView(){
        // getArguments() must be non-null, so the caller has to set a Bundle before showing this
        // dialog.
        Bundle bundle = getArguments();
        this.contact = bundle.getString("contact");
        this.virtualNumber = bundle.getString("virtualNumber");
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        ((TextView)view.findViewById(R.id.tv_title)).
                setText(!StringUtils.isBlank(contact)?contact:virtualNumber);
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
                // Ends the refresh animation after 2000 ms without asking the adapter for data;
                // the list reloads only through onStart.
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
        listView = (ListView) view.findViewById(R.id.lv_jinqitonghuaDetail);
        // The adapter gets the activity, the root view, the refresh layout and virtualNumber.
        adapter = new JinqitonghuaDetailAdapter(getActivity(),view,refreshLayout,virtualNumber);
        listView.setAdapter(adapter);
    }

    private void refresh(){
        adapter.firstPage();
    }

    /**
     * onStart runs on every show, so the list is reloaded from the first page each time the dialog
     * returns to view.
     */
    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
