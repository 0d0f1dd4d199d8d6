/*
 * A single, process-wide ListView adapter for the recent conversations. Callers record a message
 * through updateUnreadMessage or selfSendUpdateToFriend, which write the conversation's summary
 * row and then call reload. reload queries all summaries and their messages on the caller's
 * thread, then swaps the result in through a main-looper Handler, so dataSource is changed only on
 * the main thread. getView looks up each row's name, avatar and unread count in the DAOs, and
 * onClick opens the conversation in one of two activities chosen by the group type.
 */
package com.xy.chat.app.aschat.xiaoxi.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.QunfaActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.constant.MessageTypeConstant;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.util.GroupAvatarUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageSummary;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 最近聊天列表: one row per friend or group, showing its newest message (the one its
 * MessageSummary points at), newest conversation first, with the unread count.
 */
public class ChatRecordAdapter extends BaseAdapter implements View.OnClickListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatRecordAdapter.class);

    /**
     * Lazily created by getInstance; every list that uses this adapter shares it and its
     * dataSource.
     */
    private static ChatRecordAdapter instance;

    /**
     * Changed only inside Runnables posted to handler, which keeps the mutation and
     * notifyDataSetChanged on the UI thread.
     */
    private final List<Message> dataSource = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private ChatRecordAdapter() {
    }

    /**
     * synchronized so that two first calls from different threads still create a single instance.
     */
    public static synchronized ChatRecordAdapter getInstance() {
        if (instance == null) {
            instance = new ChatRecordAdapter();
        }
        return instance;
    }

    /**
     * Empties the list, e.g. after the chat records were cleared.
     */
    public static void cleanDataSource() {
        final ChatRecordAdapter adapter = getInstance();
        // Posted rather than run directly because callers may be on any thread.
        adapter.handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.dataSource.clear();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A message was received and stored (msgRowId is its local id): it becomes the summary of its
     * conversation. May run on any thread.
     */
    public void updateUnreadMessage(long msgRowId, long friendId, long groupId, int type) {
        // Same path as a sent message: both only repoint the summary and reload; the unread badge
        // is recounted in getView through countUnread.
        saveSummary(msgRowId, friendId, groupId);
    }

    /**
     * The user sent msgRowId to userIdTo, or to groupId when that is above 0.
     */
    public void selfSendUpdateToFriend(long msgRowId, long userIdTo, long groupId) {
        saveSummary(msgRowId, userIdTo, groupId);
    }

    /**
     * A failed save is only logged, and reload still runs, so the list then shows the summaries
     * that already exist.
     */
    private void saveSummary(long msgRowId, long friendId, long groupId) {
        try {
            Manager.getInstance().getMessageSummaryDao().save(friendId, groupId, msgRowId);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        reload();
    }

    /**
     * Reads the conversations, newest first, from the database on the calling thread and shows
     * them on the main thread.
     */
    public void reload() {
        // Built off the main thread and handed over whole, so the visible list never holds a
        // half-built state.
        final List<Message> messages = new ArrayList<>();
        try {
            // queryAll sorts by messageId descending, so the conversation whose latest message has
            // the highest local row id comes first.
            for (MessageSummary messageSummary : Manager.getInstance().getMessageSummaryDao().queryAll()) {
                // A summary whose message row no longer exists yields null and is skipped, so that
                // conversation drops out of the list while its summary row remains.
                Message message = Manager.getInstance().getMessageDao().getById(messageSummary.getMessageId());
                if (message != null) {
                    messages.add(message);
                }
            }
        } catch (Exception e) {
            // An exception ends the loop, but the messages gathered up to that point are still
            // posted.
            LOGGER.error(e.getMessage(), e);
        }
        // Each Runnable captures its own finished list, and posts run in order, so the last reload
        // posted decides what is shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dataSource.clear();
                dataSource.addAll(messages);
                notifyDataSetChanged();
            }
        });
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
        // The message's local row id serves as the item id.
        return dataSource.get(i).getId();
    }

    /**
     * For a one-to-one message the other side: the recipient when the current user sent it.
     */
    private static long friendIdOf(Message message) {
        // A group message has no single counterpart; 0 marks that, and getView and onClick then
        // key on groupId.
        if (message.getGroupId() > 0) {
            return 0;
        }
        // Compared with the logged-in user's id: with user 5, both a message 5→9 and a message 9→5
        // yield 9, so both directions map to one conversation.
        long userId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
        return message.getUserIdFrom() == userId ? message.getUserIdTo() : message.getUserIdFrom();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rootView = view;
        // Recycled rows are reused, so each field below must be set on every call to avoid showing
        // a previous row's values.
        if (rootView == null) {
            rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.xiaoxi_chat_record_item, viewGroup, false);
        }
        TextView textViewNickname = rootView.findViewById(R.id.tv_chat_record_nickname);
        TextView textViewContent = rootView.findViewById(R.id.tv_chat_record_content);
        TextView textViewTime = rootView.findViewById(R.id.tv_chat_record_time);
        TextView textViewUnread = rootView.findViewById(R.id.tv_chat_record_unread);
        ImageView imageView = rootView.findViewById(R.id.iv_chat_record_avatar);

        Message message = dataSource.get(i);
        long groupId = message.getGroupId();
        long friendId = friendIdOf(message);
        Activity activity = ApplicationContext.getCurrentActivity();
        // The row's message goes into the tag so that the shared onClick can tell which
        // conversation was tapped.
        rootView.setTag(message);
        rootView.setOnClickListener(this);

        try {
            if (groupId > 0) {
                ChatGroup chatGroup = Manager.getInstance().getChatGroupDao().findByGroupId(groupId);
                // Falls back to the numeric group id when no ChatGroup row is stored for it.
                textViewNickname.setText(chatGroup == null ? String.valueOf(groupId) : chatGroup.getNickname());
                // 类型1为群发
                if (chatGroup != null && chatGroup.getType() == 1) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.qunfa2));
                } else {
                    // A bitmap cached under the prefix plus the group id is drawn directly;
                    // otherwise GroupAvatarUtils is asked to build and cache one for this view.
                    Bitmap bitmap = com.xy.chat.app.aschat.cache.Manager.getInstance().getBitmapCache().get(GroupAvatarUtils.cacheKeyPrefix + groupId);
                    if (bitmap != null) {
                        GroupAvatarUtils.loadGroupAvatar(groupId, imageView, bitmap);
                    } else {
                        GroupAvatarUtils.cacheGroupAvatarByGroupId(groupId, imageView);
                    }
                }
            } else {
                Lianxiren lianxiren = Manager.getInstance().getLianxirenDao().getByLianxirenId(friendId);
                if (lianxiren == null) {
                    // A contact not stored locally shows its numeric id and the default user icon.
                    textViewNickname.setText(String.valueOf(friendId));
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_user));
                } else {
                    textViewNickname.setText(lianxiren.getLianxirenName());
                    LianxirenViewModel.getInstance(activity).renderAvatarView(lianxiren, imageView);
                }
            }

            // Recounted on every bind, for the friend or for the group depending on groupId.
            int unread = Manager.getInstance().getMessageDao().countUnread(friendId, groupId);
            textViewUnread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            // The text is capped, so 150 shows as 99+; a count of 0 hides the badge.
            textViewUnread.setText(unread > 99 ? "99+" : String.valueOf(unread));
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }

        try {
            // Any failure in converting the type and content leaves an empty preview instead of
            // breaking the row.
            textViewContent.setText(MessageTypeConstant.notifyTypeConversion(message.getType(), message.getContent()));
        } catch (Exception e) {
            textViewContent.setText("");
        }
        Date createTime = message.getCreateTime();
        // Today's messages show the time, older ones the date.
        textViewTime.setText(DateFormatUtils.format(createTime, DateUtils.isSameDay(createTime, new Date()) ? "HH:mm" : "MM-dd"));

        return rootView;
    }

    /**
     * Opens the conversation of the tapped row.
     */
    @Override
    public void onClick(View view) {
        // The message comes from the tag set in getView.
        Message message = (Message) view.getTag();
        long groupId = message.getGroupId();
        long friendUserId = friendIdOf(message);
        String nickname = null;
        // Stays 0 for one-to-one chats, which always open XiaoxiActivity.
        int chatGroupType = 0;
        try {
            if (groupId > 0) {
                ChatGroup chatGroup = Manager.getInstance().getChatGroupDao().findByGroupId(groupId);
                nickname = chatGroup.getNickname();
                chatGroupType = chatGroup.getType();
            } else {
                nickname = Manager.getInstance().getLianxirenDao().getByLianxirenId(friendUserId).getLianxirenName();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        Activity activity = ApplicationContext.getCurrentActivity();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Both ids travel in the extras: friendUserId is 0 for a group, and groupId is the
        // message's own value, not above 0, for a friend.
        bundle.putLong("friendUserId", friendUserId);
        bundle.putLong("groupId", groupId);
        intent.putExtra("nickname", nickname);
        intent.putExtras(bundle);
        // Group type 1 opens QunfaActivity; every other type and every one-to-one chat opens
        // XiaoxiActivity.
        intent.setClass(activity, chatGroupType == 1 ? QunfaActivity.class : XiaoxiActivity.class);
        activity.startActivity(intent);
    }
}
