/*
 * Shows a full-screen dialog listing virtual numbers, paged through VirtualNumberAdapter. The
 * fragment is registered on EventBus from onCreate to onDestroy. While registered, each
 * VirtualNumberEvent resets the load-more label and shows or hides it according to the adapter.
 * Tapping load more switches the label to a loading text and asks the adapter for the next page.
 * Closing the dialog posts PurchaseVirtualNumberEvent before unregistering.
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
import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.tonghua.adapter.VirtualNumberAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VirtualNumberFragment extends MatchParentDialogFragment {

    private VirtualNumberAdapter adapter;
    private View viewTemp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view exists, so isShow depends on viewTemp having been inflated by
        // the time an event arrives.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.viewTemp=inflater.inflate(R.layout.tonghua_haoma_list, null);
        // init must run before events, because the load-more listener calls methods on the adapter
        // that init creates.
        init();
        events();
        return this.viewTemp;
    }

    private void init(){
        ListView listView=(ListView)this.viewTemp.findViewById(R.id.lv_numbers);
        this.adapter=new VirtualNumberAdapter(getActivity());
        listView.setAdapter(this.adapter);

        // The first page is requested as soon as the adapter is attached to the list.
        this.adapter.firstPage();
    }

    private void events(){
        TextView textView=(TextView)this.viewTemp.findViewById(R.id.tv_back);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //返回键图标
        ImageView imageView=(ImageView) this.viewTemp.findViewById(R.id.iv_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        //加载更多事件
        final TextView gengduo=(TextView)this.viewTemp.findViewById(R.id.virtualNumberGengduo);
        gengduo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label stays on the loading text until a VirtualNumberEvent reaches isShow.
                gengduo.setText("加载中...");
                adapter.nextPage();
            }
        });
    }

    /**
     * Runs on the main thread because it changes views. The button is hidden first and made
     * visible again only if the adapter reports there is more to load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void isShow(VirtualNumberEvent virtualNumberEvent){
        final TextView gengduo=(TextView)this.viewTemp.findViewById(R.id.virtualNumberGengduo);
        gengduo.setText("加载更多");
        gengduo.setVisibility(View.GONE);
        if(adapter.isLoadMore()) {
            gengduo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posted before unregistering, so other subscribers learn the dialog has closed.
        EventBus.getDefault().post(new PurchaseVirtualNumberEvent());
        EventBus.getDefault().unregister(this);
    }

    /**
     * Carries no data: isShow reads the adapter's state instead.
     */
    public static class VirtualNumberEvent extends Event {

    }
}
