/*
 * A tab fragment that holds the recent-conversations list, backed by the shared ChatRecordAdapter,
 * plus a title and a multi-device banner. It listens on the default EventBus from onCreate to
 * onDestroy. A LoadChatRecordEvent triggers a reload on a background thread, while pull, websocket
 * and mute events update the title or the banner on the main thread. onCreateView posts the first
 * LoadChatRecordEvent itself, so the list is filled each time the view is built.
 */
package com.xy.chat.app.aschat.xiaoxi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rallarix.sdk.websocket.constv.ClientDeviceType;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.event.WsNotifyClientConnectedEvent;
import com.xy.chat.app.aschat.event.WsNotifyClientDisconnectedEvent;
import com.xy.chat.app.aschat.fragment.AbstractTabFragment;
import com.xy.chat.app.aschat.fragment.MultiDeviceStatusManagerFragment;
import com.xy.chat.app.aschat.manager.SharedPreferencesManager;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatRecordAdapter;
import com.xy.chat.app.aschat.xiaoxi.eventBus.AppMuteSettingEvent;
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
    private TextView textViewMultiDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the view exists, so the handlers that touch views check those fields
        // for null.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xiaoxi_model_fragment, container, false);
        textViewTitle = view.findViewById(R.id.tv_xiaoxi_title);
        textViewMultiDevice = view.findViewById(R.id.tv_multi_device);
        textViewMultiDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown through the activity's platform FragmentManager, tagged with the class's
                // simple name.
                new MultiDeviceStatusManagerFragment().show(getActivity().getFragmentManager(), MultiDeviceStatusManagerFragment.class.getSimpleName());
            }
        });
        ListView listView = view.findViewById(R.id.lv_chat_record);
        // The empty view shows while the adapter has no rows, e.g. before the first reload has
        // posted its list.
        listView.setEmptyView(view.findViewById(R.id.tv_chat_record_empty));
        // Any other caller of getInstance gets this same adapter, so a reload started from
        // anywhere updates this list.
        listView.setAdapter(ChatRecordAdapter.getInstance());

        // Loads the list, and the unread badge of the tab with it.
        EventBus.getDefault().post(new LoadChatRecordEvent());
        return view;
    }

    /**
     * BACKGROUND keeps reload's database queries off the main thread; when the event is posted
     * from a background thread, EventBus runs this directly on that thread.
     */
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
            // isPull chooses between the pulling title and the plain one.
            textViewTitle.setText(event.isPull ? R.string.xiaoxi_title_pulling : R.string.xiaoxi_title);
        }
    }

    /**
     * While the web client of the same account is online, a banner under the title tells so and
     * opens its settings (phone mute, log the web client out).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWsNotifyClientConnectedEvent(WsNotifyClientConnectedEvent event) {
        // The web client counts as online if it is the client that just connected or is already in
        // the online list; a null list counts as empty.
        boolean web = event.clientDeviceTypeConnect == ClientDeviceType.Web
                || (event.clientDeviceTypeOnlineList != null && event.clientDeviceTypeOnlineList.contains(ClientDeviceType.Web));
        if (textViewMultiDevice != null) {
            textViewMultiDevice.setVisibility(web ? View.VISIBLE : View.GONE);
            // Called with null to refresh the banner text right away; that handler never reads its
            // event argument.
            onAppMuteSettingEvent(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWsNotifyClientDisconnectedEvent(WsNotifyClientDisconnectedEvent event) {
        // Only a web disconnect hides the banner; other device types leave it as it is.
        if (textViewMultiDevice != null && event.clientDeviceTypeDisconnect == ClientDeviceType.Web) {
            textViewMultiDevice.setVisibility(View.GONE);
        }
    }

    /**
     * The banner tells whether the phone's notifications are muted while the web client is online.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppMuteSettingEvent(AppMuteSettingEvent event) {
        if (textViewMultiDevice != null) {
            String muteValue = SharedPreferencesManager.getInstance().getString("appMuteValue", "appMuteValue" + MySharedPreferences.getUserId(getActivity()));
            // Only the string 1 selects the muted text; any other stored value shows the plain
            // banner text.
            textViewMultiDevice.setText("1".equals(muteValue) ? R.string.multi_device_web_muted : R.string.multi_device_web);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, so events stop reaching the fragment as it is
        // destroyed.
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
