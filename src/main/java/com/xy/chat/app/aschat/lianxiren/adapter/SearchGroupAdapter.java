/*
 * Shows group search results, each row being a map with nickname, groupMember and groupId entries.
 * getView wraps every occurrence of the search text in the name and member lines in green. It also
 * picks the avatar by the group's type from ChatGroupDao: type 1 gets a fixed drawable, and other
 * types get a bitmap from the shared cache or, on a miss, one loaded through GroupAvatarUtils.
 * Each row is tagged with its map, and a click uses the map to open QunfaActivity for type 1
 * groups and XiaoxiActivity for all others.
 */
package com.xy.chat.app.aschat.lianxiren.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.QunfaActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.cache.Manager;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.util.GroupAvatarUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SearchGroupAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Each map needs a String nickname and a Long groupId; groupMember may be missing or blank.
     */
    private List<Map<String, Object>> dataSource = new ArrayList<Map<String, Object>>();
    private Activity activity;
    /**
     * Fixed for the adapter's lifetime and matched case-sensitively as a literal substring.
     */
    private String searchContent;

    public SearchGroupAdapter(Activity activity, String searchContent) {
        this.activity = activity;
        this.searchContent = searchContent;
    }

    public void addDataSource(List<Map<String, Object>> data) {
        dataSource.clear();
        if (data != null && data.size() > 0) {
            dataSource.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, not group ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            View target = LayoutInflater.from(activity).inflate(R.layout.search_group_item, null);
            convertView = target;
        }
        final Map<String, Object> dataMap = dataSource.get(position);
        TextView textView = (TextView) convertView.findViewById(R.id.nickname);
        String nickname = (String) dataMap.get("nickname");
        // String.replace substitutes every occurrence, e.g. nickname "abab" with search "ab"
        // becomes two green "ab" spans, which Html.fromHtml then renders.
        String highlightText = nickname.replace(searchContent, "<font color=green>" + searchContent + "</font>");
        textView.setText(Html.fromHtml(highlightText));
        textView = (TextView) convertView.findViewById(R.id.groupMember);
        String includeMember = (String) dataMap.get("groupMember");
        // The member line is filled only when the map holds non-blank member text, otherwise cleared.
        if (!StringUtils.isBlank(includeMember)) {
            String includeMemberText = includeMember.replace(searchContent, "<font color=green>" + searchContent + "</font>");
            textView.setText(Html.fromHtml("包含:" + includeMemberText));
        } else {
            textView.setText("");
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.avatar);
        // The Object is cast to long, so the groupId entry must be stored as a Long.
        final long groupId = (long) dataMap.get("groupId");
        ChatGroup chatGroup = null;
        try {
            chatGroup = chatGroupDao.findByGroupId(groupId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (chatGroup.getType() == 1) {
            imageView.setImageDrawable(ContextCompat.getDrawable(ApplicationContext.getCurrentActivity(), R.drawable.qunfa2));
        } else {
            // Cache keys are GroupAvatarUtils.cacheKeyPrefix followed by the id, e.g. the prefix
            // then 42 for group 42.
            Bitmap bitmap = lruCache.get(GroupAvatarUtils.cacheKeyPrefix + groupId);
            if (bitmap != null) {
                GroupAvatarUtils.loadGroupAvatar(groupId, imageView, bitmap);
            } else {
                // On a cache miss, GroupAvatarUtils gets the id and the view and fills in the
                // avatar itself.
                GroupAvatarUtils.cacheGroupAvatarByGroupId(groupId, imageView);
            }
        }
        convertView.setOnClickListener(this);
        convertView.setTag(dataMap);
        return convertView;
    }
    /**
     * Field initializers run at construction, before the constructor body. The bitmap cache comes
     * from the cache Manager, and the DAO comes from a separate dao Manager.
     */
    private LruCache<String, Bitmap> lruCache = Manager.getInstance().getBitmapCache();
    private ChatGroupDao chatGroupDao = com.xy.chat.app.aschat.dao.Manager.getInstance().getChatGroupDao();
    @Override
    public void onClick(View v) {
        Map<String, Object> dataMap = (Map<String, Object>) v.getTag();
        long groupId = (long) dataMap.get("groupId");
        String nickname = (String) dataMap.get("nickname");
        Bundle bundle = new Bundle();
        // A group chat carries friendUserId 0 together with the group id and name.
        bundle.putLong("friendUserId", 0);
        bundle.putLong("groupId", groupId);
        bundle.putString("nickname", nickname);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // type stays 0 when groupId is not positive or the lookup throws, and the click then goes
        // to XiaoxiActivity.
        int type = 0;
        if (groupId > 0) {
            try {
                type = chatGroupDao.findByGroupId(groupId).getType();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (type == 1) {
            intent.setClass(ApplicationContext.getCurrentActivity(), QunfaActivity.class);
        } else {
            intent.setClass(ApplicationContext.getCurrentActivity(), XiaoxiActivity.class);
        }
        // Started from the application's current activity, not the adapter's activity.
        ApplicationContext.getCurrentActivity().startActivity(intent);
    }
}
