/*
 * Backs a list of chat groups that holds only group ids. Each row looks its group up in the
 * chat-group DAO when it is drawn, then shows the group's name and avatar. One extra footer row
 * after the last group shows how many groups there are. setGroupIds replaces the whole id list and
 * refreshes, and tapping a row opens the chat screen for that group.
 */
package com.xy.chat.app.aschat.group.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;

import java.util.ArrayList;
import java.util.List;

public class GroupListAdapter extends BaseAdapter {

    private static final String TAG = "GroupListAdapter";

    /**
     * Used both to inflate rows and to start the chat activity from a row click.
     */
    private Activity context = null;

    /**
     * Only ids are kept here; names and details are read from the DAO each time a row is drawn.
     */
    private List<Long> groupIds = new ArrayList<>();

    private ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();

    private LruCache<String, Bitmap> lruCache = com.xy.chat.app.aschat.cache.Manager.getInstance().getBitmapCache();

    public GroupListAdapter(Activity context) {
        this.context = context;
    }

    /**
     * Copies the ids into the adapter's own list, so later changes to the caller's list do not
     * alter the rows.
     */
    public void setGroupIds(List<Long> groupIdList) {
        this.groupIds.clear();
        this.groupIds.addAll(groupIdList);
        this.notifyDataSetChanged();
    }

    public void removeGroup(long groupId) {
        // Stays 0 when no match is found, and only values above 0 are removed, so an id of 0 or
        // below is never removed.
        long groupId2 = 0;
        for(long id : this.groupIds) {
            if(groupId == id) {
                groupId2 = id;
                break;
            }
        }
        if(groupId2 > 0) {
            // The long is boxed, so this removes the first element equal to that id, not the
            // element at an index.
            this.groupIds.remove(groupId2);
        }
    }

    @Override
    public int getCount() {
        // One more than the number of groups to make room for the footer, so an empty list still
        // yields a single count row.
        return this.groupIds.size() + 1;
    }

    @Override
    public Object getItem(int position) {

        // The position equal to the list size is the footer, which has no item and, below, id 0.
        if(groupIds.size() == position) {
            return null;
        }

        return groupIds.get(position);
    }

    @Override
    public long getItemId(int position) {

        if(groupIds.size() == position) {
            return 0;
        }

        return groupIds.get(position);
    }

    class CacheHolder {
        public TextView textView;
        public ImageView imageView;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        LayoutInflater mInflater = LayoutInflater.from(context);
        View view;

        // The footer is inflated fresh every time and never reuses convertView.
        if(groupIds.size() == position) {
            view = mInflater.inflate(R.layout.lianxiren_count, null);
            TextView lianxirenCount = (TextView)view.findViewById(R.id.lianxirenCount);
            lianxirenCount.setText(groupIds.size() + "个群聊");
        } else {

            CacheHolder cacheHolder = null;
            // A recycled footer has no nickname view, so it cannot serve as a group row and a new
            // row is inflated instead.
            if(convertView == null || convertView.findViewById(R.id.viewGroupListNickname) == null) {
                cacheHolder = new CacheHolder();
                view = mInflater.inflate(R.layout.grouplist_row_layout, null);
                final TextView nickname = (TextView) view.findViewById(R.id.viewGroupListNickname);
                ImageView imageView = (ImageView) view.findViewById(R.id.groupAvatar);
                cacheHolder.imageView = imageView;
                cacheHolder.textView = nickname;
                view.setTag(cacheHolder);
            } else {
                view = convertView;
                cacheHolder = (CacheHolder)convertView.getTag();
            }

            long groupAvatarGroupId = groupIds.get(position);
            // For example, group 42 is looked up under the prefix followed by "42".
            String groupAvatarCacheKey = com.xy.chat.app.aschat.util.GroupAvatarUtils.cacheKeyPrefix + groupAvatarGroupId;
            Bitmap groupAvatarBitmap = lruCache.get(groupAvatarCacheKey);
            // On a cache hit the bitmap is applied directly; otherwise the id and view are handed
            // to cacheGroupAvatarByGroupId.
            if(groupAvatarBitmap != null) {
                com.xy.chat.app.aschat.util.GroupAvatarUtils.loadGroupAvatar(groupAvatarGroupId, cacheHolder.imageView, groupAvatarBitmap);
            } else {
                com.xy.chat.app.aschat.util.GroupAvatarUtils.cacheGroupAvatarByGroupId(groupAvatarGroupId, cacheHolder.imageView);
            }

            // Any failure here is printed, and the row's name, tag and click listener are cleared.
            try {
                long groupId = groupIds.get(position);
                // If no group is found and this returns null, getNickname throws and the catch
                // below clears the row.
                ChatGroup chatGroup = chatGroupDao.findByGroupId(groupId);
                String nickname = chatGroup.getNickname();
                cacheHolder.textView.setText(nickname);
                // Stores the ChatGroup on the name view so the click handler can read it back from
                // whichever row was tapped.
                cacheHolder.textView.setTag(chatGroup);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Reads the group from the tapped row's own name view instead of capturing
                        // the position, so a recycled row opens the group it currently shows.
                        TextView nickname = (TextView)v.findViewById(R.id.viewGroupListNickname);
                        ChatGroup chatGroup = (ChatGroup)nickname.getTag();
                        long groupId = chatGroup.getGroupId();
                        String nicknameText = chatGroup.getNickname();
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putLong("groupId", groupId);
                        intent.putExtra("nickname", nicknameText);
                        intent.putExtras(bundle);
                        bundle.putLong("friendUserId", 0);
                        intent.setClass(context, XiaoxiActivity.class);
                        context.startActivity(intent);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                cacheHolder.textView.setText("");
                cacheHolder.textView.setTag(null);
                view.setOnClickListener(null);
            }
        }

        return view;
    }
}
