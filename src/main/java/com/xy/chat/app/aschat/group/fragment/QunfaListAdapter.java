/*
 * Lists group ids as rows, one per id, followed by a final row showing the count. Each row looks
 * up its `ChatGroup` by id when drawn, shows the nickname and keeps the group on the text view's
 * tag. Tapping a row starts `QunfaActivity` with that group's id and nickname.
 */
package com.xy.chat.app.aschat.group.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xy.chat.app.aschat.QunfaActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;

import java.util.ArrayList;
import java.util.List;

public class QunfaListAdapter extends BaseAdapter {
    private Activity context = null;
    /**
     * Owned copy; `setGroupIds` replaces its contents and requires a non-null list.
     */
    private List<Long> groupIds = new ArrayList<>();
    private ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();

    public QunfaListAdapter(Activity context) {
        this.context = context;
    }

    public void setGroupIds(List<Long> groupIds) {
        this.groupIds.clear();
        this.groupIds.addAll(groupIds);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        // One extra row holds the count: 2 ids give 3 rows, and position 2 shows "2" followed by
        // the fixed suffix.
        return this.groupIds.size()+1;
    }

    @Override
    public Object getItem(int i) {
        // The last position is the count row and has no id, so it returns null here and 0 from
        // `getItemId`.
        if(this.groupIds.size() == i){
            return null;
        }
        return this.groupIds.get(i);
    }

    @Override
    public long getItemId(int i) {
        if(this.groupIds.size() == i){
            return 0;
        }
        return this.groupIds.get(i);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = convertView;

        if (this.groupIds.size() == i) {
            view = inflater.inflate(R.layout.lianxiren_count, null);
            TextView textViewLianxirenCount = (TextView) view.findViewById(R.id.lianxirenCount);
            textViewLianxirenCount.setText(this.groupIds.size() + "个群发助手");
        } else {
            QunfaListAdapter.CacheHolder cacheHolder = null;

            // A recycled view lacking the nickname view, such as the count row, is replaced with a
            // fresh row layout.
            if (view == null || view.findViewById(R.id.viewGroupListNickname) == null) {
                cacheHolder = new QunfaListAdapter.CacheHolder();
                view = inflater.inflate(R.layout.qunfalist_row_layout, null);
                TextView textView = (TextView) view.findViewById(R.id.viewGroupListNickname);

                // Cache the views
                cacheHolder.textView = textView;

                view.setTag(cacheHolder);
            } else {
                cacheHolder = (QunfaListAdapter.CacheHolder) view.getTag();
            }

            long groupId = this.groupIds.get(i);
            // The text, tag and click listener are reset before the lookup, so a failed lookup
            // leaves a recycled row blank and inert instead of showing its previous group.
            cacheHolder.textView.setText("");
            cacheHolder.textView.setTag(null);
            view.setOnClickListener(null);
            try {
                ChatGroup chatGroup = chatGroupDao.findByGroupId(groupId);
                String nickname = chatGroup.getNickname();

                cacheHolder.textView.setText(nickname);
                // The group is kept on the text view, and the click handler reads it back from
                // there at click time.
                cacheHolder.textView.setTag(chatGroup);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView textView = (TextView) v.findViewById(R.id.viewGroupListNickname);
                        ChatGroup chatGroup = (ChatGroup) textView.getTag();
                        long groupId = chatGroup.getGroupId();
                        String nickname = chatGroup.getNickname();
                        Intent intent = new Intent();
                        /* 通过Bundle对象存储需要传递的数据 */
                        Bundle bundle = new Bundle();
                        bundle.putLong("groupId", groupId);
                        // The nickname goes in as a direct extra and the `groupId` through the
                        // bundle; `putExtras` merges both into the same extras.
                        intent.putExtra("nickname", nickname);
                        /*把bundle对象assign给Intent*/
                        intent.putExtras(bundle);
                        intent.setClass(context, QunfaActivity.class);
                        context.startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    class CacheHolder {
        public TextView textView;
    }
}
