/*
 * Reuses GroupFragment's list for groups of type 1, with its own title and adapter.
 */
package com.xy.chat.app.aschat.group.fragment;

import android.widget.BaseAdapter;

import com.xy.chat.app.aschat.R;

import java.util.List;

/**
 * 群发助手列表: the same list for the broadcast groups (type 1), which open QunfaActivity.
 */
public class QunfaFragment extends GroupFragment {

    /**
     * Hides the parent's field, which stays null here, so setGroupIds is overridden to use this
     * one.
     */
    private QunfaListAdapter adapter;

    @Override
    protected int getTitleRes() {
        return R.string.qunfa_list_title;
    }

    @Override
    protected int getGroupType() {
        return 1;
    }

    @Override
    protected BaseAdapter createAdapter() {
        adapter = new QunfaListAdapter(getActivity());
        return adapter;
    }

    @Override
    protected void setGroupIds(List<Long> groupIds) {
        adapter.setGroupIds(groupIds);
    }
}
