package com.xy.chat.app.aschat.xiaoxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.AbstractTabFragment;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatRecordAdapter;
import com.xy.chat.app.aschat.xiaoxi.eventBus.LoadChatRecordEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.PullMessageLoadingEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 消息 tab: the recent conversations (ChatRecordAdapter), reloaded on every LoadChatRecordEvent.
 */
public class XiaoxiModelFragment extends AbstractTabFragment {

    private TextView textViewTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xiaoxi_model_fragment, container, false);
        textViewTitle = view.findViewById(R.id.tv_xiaoxi_title);
        ListView listView = view.findViewById(R.id.lv_chat_record);
        listView.setEmptyView(view.findViewById(R.id.tv_chat_record_empty));
        listView.setAdapter(ChatRecordAdapter.getInstance());

        // Loads the list, and the unread badge of the tab with it.
        EventBus.getDefault().post(new LoadChatRecordEvent());
        return view;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onLoadChatRecordEvent(LoadChatRecordEvent event) {
        ChatRecordAdapter.getInstance().reload();
    }

    /**
     * The title tells while the messages missed since the last start are being pulled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPullMessageLoadingEvent(PullMessageLoadingEvent event) {
        if (textViewTitle != null) {
            textViewTitle.setText(event.isPull ? R.string.xiaoxi_title_pulling : R.string.xiaoxi_title);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected int getIconUnselected() {
        return R.drawable.tabbar_icon_msg_default;
    }

    @Override
    protected int getIconSelected() {
        return R.drawable.tabbar_icon_msg_pressed;
    }

    @Override
    protected String getTitle() {
        return "消息";
    }
}
