/*
 * A full-screen dialog listing the stored group ids of one type; subclasses swap the title, type
 * and adapter through the protected hooks. It is subscribed on the default EventBus from onCreate
 * to onDestroy. Each of its four events reloads the list from the database on the main thread.
 */
package com.xy.chat.app.aschat.group.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 群聊列表: the stored groups of type 0, reloaded when a group is created, renamed or left.
 */
public class GroupFragment extends MatchParentDialogFragment {
    private static final String TAG = GroupFragment.class.getSimpleName();

    /**
     * Set by createAdapter in onCreateView; null before that.
     */
    private GroupListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.core_list_dialog, container, false);
        ((TextView) view.findViewById(R.id.tv_core_title)).setText(getTitleRes());
        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((ListView) view.findViewById(R.id.lv_core_list)).setAdapter(createAdapter());
        // Runs after createAdapter, since setGroupIds writes into the adapter it made.
        reload();
        return view;
    }

    protected int getTitleRes() {
        return R.string.group_list_title;
    }

    protected int getGroupType() {
        return 0;
    }

    /**
     * An override must keep its own reference to the adapter it returns, because setGroupIds uses
     * that reference.
     */
    protected BaseAdapter createAdapter() {
        adapter = new GroupListAdapter(getActivity());
        return adapter;
    }

    protected void setGroupIds(List<Long> groupIds) {
        adapter.setGroupIds(groupIds);
    }

    private void reload() {
        try {
            // On a query failure the error is only logged, and the list keeps what it showed.
            setGroupIds(Manager.getInstance().getChatGroupDao().queryGroupIdsByType(getGroupType()));
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * MAIN delivery because reload updates the list adapter, which must happen on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGroupCreatedEvent(OnGroupCreatedEvent event) {
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuitGroupEvent(OnQuitGroupEvent event) {
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateGroupNameEvent(OnUpdateGroupNameEvent event) {
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReloadGroupListEvent(OnReloadGroupListEvent event) {
        reload();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, so the bus drops its reference and no event reaches
        // a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
