/*
 * Lists the chat messages that matched a search, one row per message, with the matching text
 * highlighted and the peer's or group's name and avatar. getView works out who each row is about,
 * looks up names through the two DAOs and tags the row with its Message. onClick reads that tag
 * back, resolves the peer again and starts either the group-send screen or the normal chat screen.
 * A row whose binding throws gets no click listener and no tag, so it cannot be opened.
 */
package com.xy.chat.app.aschat.xiaoxi.adapter;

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

import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.QunfaActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.util.GroupAvatarUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.time.DateFormatUtils;

// 搜索聊天记录适配器
public class SearchChatRecordAdapter extends BaseAdapter implements View.OnClickListener {

    private List<Message> dataSource = new ArrayList<>();
    private ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();
    private LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
    private LruCache<String, Bitmap> lruCache = com.xy.chat.app.aschat.cache.Manager.getInstance().getBitmapCache();
    private Activity activity;
    private String searchContent;

    public SearchChatRecordAdapter(Activity activity, String searchContent) {
        this.activity = activity;
        this.searchContent = searchContent;
    }

    /**
     * A null or empty input empties the list without calling notifyDataSetChanged.
     */
    public void addDataSource(List<Message> messages) {
        dataSource.clear();
        if(messages != null && messages.size() > 0) {
            dataSource.addAll(messages);

            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Object getItem(int i) {
        return dataSource.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rootView = view;
        // Rows are reused as given, and no holder is kept, so views are looked up again on each
        // bind.
        if (view == null) {
            rootView = LayoutInflater.from(activity).inflate(R.layout.search_liaotianjilu_item, null);
        }

        TextView textViewNickname = rootView.findViewById(R.id.nickname);
        TextView textViewContent = rootView.findViewById(R.id.content);
        TextView textViewCreateTime = rootView.findViewById(R.id.createTime);
        ImageView imageView = rootView.findViewById(R.id.userAvatar);


        Message message = dataSource.get(i);
        long userIdFrom = message.getUserIdFrom();
        long userId = userIdFrom;

        String nickname = null;
        long groupId = message.getGroupId();
        // In a one-to-one chat the row is about the other party, so if the current user sent the
        // message, the recipient is used. Example: with current user 5, a message from 5 to 9
        // looks up contact 9; a message from 9 to 5 keeps 9.
        if(groupId <= 0 && message.getUserIdFrom() == MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity())) {
            userId = message.getUserIdTo();
        }


        try {
            Lianxiren lianxiren = lianxirenDao.getByLianxirenId(userId);
            if(lianxiren != null) {
                nickname = lianxiren.getLianxirenName();
            }

            // For a group message, the group nickname replaces any contact name found above.
            if(groupId > 0) {
                ChatGroup chatGroup = chatGroupDao.findByGroupId(groupId);
                nickname = chatGroup.getNickname();

                // 类型1为群发
                if (chatGroup.getType() == 1) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(ApplicationContext.getCurrentActivity(), R.drawable.qunfa2));
                }else {
                    // A cached bitmap under the group's key is drawn directly; otherwise
                    // GroupAvatarUtils builds one and caches it for the view.
                    Bitmap bitmap = lruCache.get(GroupAvatarUtils.cacheKeyPrefix + groupId);
                    if(bitmap != null) {
                        GroupAvatarUtils.loadGroupAvatar(groupId, imageView, bitmap);
                    }else {
                        GroupAvatarUtils.cacheGroupAvatarByGroupId(groupId, imageView);
                    }
                }
            } else {
                LianxirenViewModel lianxirenViewModel = LianxirenViewModel.getInstance(activity);
                lianxirenViewModel.renderAvatarView(lianxiren, imageView);
            }

            // Message content is JSON, and its contentText holds the text. The search term is
            // wrapped literally and case-sensitively in a font tag, then rendered with
            // Html.fromHtml. Example: "see you" with the search "you" becomes "see <font
            // color=green>you</font>".
            JSONObject jsonObject = JSONObject.parseObject(message.getContent());
            String content = jsonObject.getString("contentText");
            String replacement = content.replace(searchContent, "<font color=green>" + searchContent + "</font>");

            textViewNickname.setText(nickname);
            textViewContent.setText(Html.fromHtml(replacement));
            textViewCreateTime.setText(DateFormatUtils.format(message.getCreateTime(), "MM-dd HH:mm:ss"));
            rootView.setOnClickListener(this);
            rootView.setTag(message);
        }catch (Exception e) {
            e.printStackTrace();
            textViewNickname.setText(nickname);
            textViewContent.setText("");
            textViewCreateTime.setText("");
            rootView.setOnClickListener(null);
            rootView.setTag(null);
        }

        return rootView;
    }


    @Override
    public void onClick(View view) {
        Message message = (Message) view.getTag();

        long groupId = message.getGroupId();

        // The friend is whichever of sender and recipient is not the current user.
        long userId = MySharedPreferences.getUserId(activity);
        long friendUserId = 0;
        if(message.getUserIdFrom() == userId) {
            friendUserId = message.getUserIdTo();
        }else {
            friendUserId = message.getUserIdFrom();
        }


        String nickname = null;
        int chatGroupType = 0;

        // A SQLException leaves nickname null and chatGroupType 0, so the normal chat screen opens
        // without a name.
        try {
            if(groupId > 0) {
                ChatGroup chatGroup = chatGroupDao.findByGroupId(groupId);
                nickname = chatGroup.getNickname();
                chatGroupType = chatGroup.getType();
            }else {
                nickname = lianxirenDao.getByLianxirenId(friendUserId).getLianxirenName();
            }

        }catch (SQLException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // For groups, friendUserId is sent as 0, leaving groupId as the only id set.
        bundle.putLong("friendUserId", groupId > 0 ? 0 : friendUserId);
        bundle.putLong("groupId", groupId);
        intent.putExtra("nickname", nickname);
        intent.putExtras(bundle);

        // Group type 1 is the same group-send type that getView draws with the fixed icon.
        if(chatGroupType == 1) {
            intent.setClass(ApplicationContext.getCurrentActivity(), QunfaActivity.class);
        }else {
            intent.setClass(ApplicationContext.getCurrentActivity(), XiaoxiActivity.class);
        }

        ApplicationContext.getCurrentActivity().startActivity(intent);
    }
}
