/*
 * Forwards one stored message, identified by the int argument "id", to up to nine chosen friends
 * and group chats. Each entry is encoded as "id#type", with type 1 for a friend and 2 for a group.
 * The fragment builds these strings from the friend and group queries or from a search, and the
 * adapter and the send button both parse them back. The adapter owns the selection list. Because
 * setDataSource never clears that list, selections survive a change of search text. Send checks
 * the selection, reloads the message, posts one UploadFileToOssEvent per target and then closes
 * the dialog.
 */
package com.xy.chat.app.aschat.xiaoxi.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.constant.MessageTypeConstant;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.util.GroupAvatarUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.eventBus.UploadFileToOssEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 聊天消息转发选择器
 */
public class ForwardPickerFragment extends MatchParentDialogFragment {
    private final static String TAG = "ForwardPickerFragment";

    private View view;
    /**
     * After setDataSource the adapter holds this same list object, so clearing it here also
     * empties the adapter's data.
     */
    private List<String> userIdsAndGroupIdsList = new ArrayList<>();
    private int id;
    private LianxirenDao lianxirenDao;
    private ChatGroupDao chatGroupDao;
    /**
     * These are the type codes written after '#' in each entry string.
     */
    private final int typeFriend = 1, typeGroup = 2;
    private InternalAdapter adapter = null;

    public ForwardPickerFragment() {
        // The DAOs come from the singleton Manager when the fragment is constructed, before any
        // view exists.
        lianxirenDao = Manager.getInstance().getLianxirenDao();
        chatGroupDao = Manager.getInstance().getChatGroupDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.forward_picker, container, false);

        // The message id is read with Bundle.getInt, which gives 0 when the key is missing.
        id = getArguments().getInt("id");

        //给ListView绑定适配器
        ListView listView = (ListView) view.findViewById(R.id.forwardPickerListView);
        adapter = new InternalAdapter(getActivity());
        listView.setAdapter(adapter);

        events();
        //绑定列表数据源
        initDataSource();

        return view;
    }

    /**
     * 初始化好友与群聊列表数据源
     */
    private void initDataSource() {
        long userId = MySharedPreferences.getUserId(getActivity());
        try {
            userIdsAndGroupIdsList.clear();
            List<Long> friendIds = lianxirenDao.queryFriendIds2(userId); //所有好友的userId数据集合
            List<Long> groupIds = chatGroupDao.queryGroupIdsByType(0); //群聊Id列表
            for (long friendUserId : friendIds) {
                // Friends are added before groups, so friend rows come first. For example, friend
                // 42 becomes "42#1".
                userIdsAndGroupIdsList.add(friendUserId + "#" + typeFriend);
            }
            for (long groupId : groupIds) {
                userIdsAndGroupIdsList.add(groupId + "#" + typeGroup);
            }

            adapter.setDataSource(userIdsAndGroupIdsList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定事件
     */
    private void events() {
        TextView tvBack = (TextView) view.findViewById(R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭整个页面
                ForwardPickerFragment.this.dismiss();
            }
        });

        ImageView ivBack = (ImageView) view.findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭整个页面
                ForwardPickerFragment.this.dismiss();
            }
        });

        SearchView svSearchFriendOrGroup = (SearchView) view.findViewById(R.id.sv_searchFriendOrGroup);
        svSearchFriendOrGroup.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if(!StringUtils.isBlank(newText)) {
                    try {
                        List<Lianxiren> lianxirenList = lianxirenDao.queryContactsByNicknameOrUniqueIdentifier(newText);
                        // Both queries run before the clear, so if either one throws, the list
                        // shown before stays in place.
                        List<ChatGroup> groups = chatGroupDao.queryGroupByNickname(newText);
                        userIdsAndGroupIdsList.clear();
                        for(Lianxiren lianxiren: lianxirenList) {
                            long theFriendUserId = lianxiren.getLianxirenId();
                            userIdsAndGroupIdsList.add(theFriendUserId + "#" + typeFriend);
                        }
                        for(ChatGroup group: groups) {
                            long groupId = group.getGroupId();
                            userIdsAndGroupIdsList.add(groupId + "#" + typeGroup);
                        }
                        adapter.setDataSource(userIdsAndGroupIdsList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    initDataSource();
                }
                return true;
            }
        });

        //发送按钮
        TextView tvSend = (TextView) view.findViewById(R.id.tv_send);
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    //检查是否有选择好友与群聊
                    List<String> userIdsAndGroupIdsSelected = adapter.getUserIdsAndGroupIdsSelected();
                    // With nothing selected, a toast is shown and the dialog stays open.
                    if (userIdsAndGroupIdsSelected == null || userIdsAndGroupIdsSelected.size() <= 0) {
                        TipsUtils.showToast(getActivity(), "没有选择好友与群聊", Toast.LENGTH_SHORT);
                        return;
                    }

                    //检查消息是否被撤回
                    Message message = Manager.getInstance().getMessageDao().getById(id);
                    if(message == null) {
                        TipsUtils.showToast(getActivity(), "该消息已被撤回", Toast.LENGTH_SHORT);
                        ForwardPickerFragment.this.dismiss(); //关闭窗口
                        return;
                    };
                    int originType = message.getType();
                    message.getContent();

                    //逐个转发
                    for (String userIdAndGroupId : userIdsAndGroupIdsSelected) {
                        // For example, "15#2" parses to id 15 with type 2, so the event goes to
                        // group 15.
                        String[] parts = userIdAndGroupId.split("#");
                        long userIdOrGroupId = Long.parseLong(parts[0]); //好友userId或Group群聊Id
                        int typeUserIdOrGroup = Integer.parseInt(parts[1]); //1: 好友, 2: 群聊
                        UploadFileToOssEvent event = new UploadFileToOssEvent();
                        event.content = message.getContent();
                        event.filePath = message.getFilePath();
                        // hasOrigin is set when either flag is true. Otherwise it keeps the
                        // event's default value.
                        if (message.isOriginDownloaded() || message.isHasOrigin()) {
                            event.hasOrigin = true;
                        }
                        // For a friend, userIdTo is the target and groupId is 0. For a group, it
                        // is the other way round.
                        if (typeUserIdOrGroup == typeFriend) {
                            //好友
                            event.userIdTo = userIdOrGroupId;
                            event.groupId = 0;
                        } else {
                            //群聊
                            event.userIdTo = 0;
                            event.groupId = userIdOrGroupId;
                        }
                        // The event type comes from MessageTypeConstant.matchType, which combines
                        // the original message type with the target kind.
                        event.type = MessageTypeConstant.matchType(originType, typeUserIdOrGroup);
                        // Each target gets its own random receipt id, so the separate forwarded
                        // copies can be told apart.
                        String receiptId = UUID.randomUUID().toString();
                        event.receiptId = receiptId;

                        //发送事件
                        EventBus.getDefault().post(event);
                    }

                    // The dialog closes only after every event is posted. If an exception is
                    // thrown in the loop, it is printed, the dialog stays open, and events posted
                    // before it are not undone.
                    ForwardPickerFragment.this.dismiss(); //关闭窗口
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 消息转发内部Adapter
     */
    static class InternalAdapter extends BaseAdapter {
        private Context context = null;
        private List<String> userIdsAndGroupIdsList = new ArrayList<>();
        private LianxirenDao userDao = null;
        private ChatGroupDao chatGroupDao = null;
        /**
         * This is the shared bitmap cache. Group avatars are looked up under
         * GroupAvatarUtils.cacheKeyPrefix followed by the group id.
         */
        private LruCache<String, Bitmap> lruCache = com.xy.chat.app.aschat.cache.Manager.getInstance().getBitmapCache();
        /**
         * The selection holds the same "id#type" strings as the data source, which is why checked
         * state can be matched across filtered lists.
         */
        private List<String> userIdsAndGroupIdsSelected = new ArrayList<>();
        /**
         * Both click listeners stop a new selection once this many entries are selected.
         */
        private final int maxLimit = 9; //最多选中9个

        InternalAdapter(Context context) {
            this.context = context;
            userDao = Manager.getInstance().getLianxirenDao();
            chatGroupDao = Manager.getInstance().getChatGroupDao();
        }


        /**
         * 绑定好友列表数据源
         */
        public void setDataSource(List<String> userIdsAndGroupIdsList) {
            this.userIdsAndGroupIdsList = userIdsAndGroupIdsList == null ? new ArrayList<String>() : userIdsAndGroupIdsList;
            this.notifyDataSetChanged();
        }

        /**
         * 返回被选中的好友与群聊
         */
        public List<String> getUserIdsAndGroupIdsSelected() {
            return userIdsAndGroupIdsSelected;
        }

        @Override
        public int getCount() {
            return userIdsAndGroupIdsList.size();
        }

        @Override
        public Object getItem(int position) {
            return userIdsAndGroupIdsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder is stored as the row's tag, so a recycled view skips the findViewById
            // lookups.
            CacheHolder cacheHolder = null;
            if (convertView == null) {
                cacheHolder = new CacheHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.forward_picker_item, null);

                cacheHolder.checkBox = (CheckBox) convertView.findViewById(R.id.forwardPickerRowCheckbox);
                cacheHolder.viewNickname = (TextView) convertView.findViewById(R.id.forwardPickerRowNickname);
                cacheHolder.imageView = (ImageView) convertView.findViewById(R.id.forwardPickerImageView);
                convertView.setTag(cacheHolder);
            } else {
                cacheHolder = (CacheHolder) convertView.getTag();
            }
            CheckBox checkBox = cacheHolder.checkBox;
            TextView viewNickname = cacheHolder.viewNickname;
            ImageView imageView = cacheHolder.imageView;

            try {
                String userIdAndGroupId = userIdsAndGroupIdsList.get(position);
                String[] parts = userIdAndGroupId.split("#");
                long userId = Long.parseLong(parts[0]); //好友userId或群聊Id
                int userType = Integer.parseInt(parts[1]); //类型，1: 好友, 2: 群聊

                Lianxiren menber = null;
                ChatGroup chatGroup = null;
                // The literal 1 matches typeFriend. Any other type is looked up as a group.
                if (userType == 1) {
                    //好友
                    menber = userDao.getByLianxirenId(userId);
                } else {
                    //群聊
                    chatGroup = chatGroupDao.findByGroupId(userId);
                }
                //设置名称及头像
                String nickname = null;
                // If neither lookup finds a record, the name is set to null and the avatar view is
                // left unchanged.
                if (menber != null) {
                    nickname = menber.getLianxirenName();
                    LianxirenViewModel lianxirenViewModel = LianxirenViewModel.getInstance(ApplicationContext.getCurrentActivity());
                    lianxirenViewModel.renderAvatarView(menber, imageView); //好友头像
                } else if (chatGroup != null) {
                    nickname = chatGroup.getNickname();
                    Bitmap bitmap = lruCache.get(GroupAvatarUtils.cacheKeyPrefix + userId);
                    // On a cache hit the cached bitmap is shown. On a miss,
                    // cacheGroupAvatarByGroupId is called with the group id and the view.
                    if(bitmap != null) {
                        //缓存中能够获取到群聊头像
                        GroupAvatarUtils.loadGroupAvatar(userId, imageView, bitmap);
                    } else {
                        //缓存中没有群聊的头像
                        GroupAvatarUtils.cacheGroupAvatarByGroupId(userId, imageView);
                    }
                }
                viewNickname.setText(nickname);

                //设置显示是否被勾选
                if (userIdsAndGroupIdsSelected.contains(userIdAndGroupId)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                // Both listeners read the entry string from this tag, so it must be refreshed on
                // every bind.
                checkBox.setTag(userIdAndGroupId); //CheckBox中保存好友与群聊的ID与类型值
                checkBox.setOnClickListener(checkBoxClickListener);

                convertView.setOnClickListener(viewClickListener); //注册列表项的点击事件
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            return convertView;
        }

        /**
         * ListView列表行的点击事件处理
         */
        private View.OnClickListener viewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.forwardPickerRowCheckbox); //复选框
                // At this point the CheckBox has not yet changed, so an unchecked box means the
                // tap would add an entry. Adding is refused when 9 are already selected, but
                // removing is always allowed.
                if (!checkBox.isChecked() && userIdsAndGroupIdsSelected.size() == maxLimit) {
                    //如果没有被勾选中且已选中的个数等于最大限制值
                    Toast.makeText(context, "最多选择九个好友与群聊", Toast.LENGTH_SHORT).show();
                } else {
                    String userIdAndGroupId = (String) checkBox.getTag(); //好友或群聊的ID与类型值
                    if (checkBox.isChecked()) {
                        //变成未勾选
                        checkBox.setChecked(false);
                        userIdsAndGroupIdsSelected.remove(userIdAndGroupId); //从选中的列表中去掉
                    } else {
                        //变成已勾选
                        checkBox.setChecked(true);
                        userIdsAndGroupIdsSelected.add(userIdAndGroupId); //选中勾选项
                    }
                }
            }
        };

        /**
         * CheckBox复选框的点击事件
         */
        private View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                // A CheckBox toggles itself before onClick runs, so isChecked here is the new
                // state. For example, with 9 selected, tapping an empty box checks it; this branch
                // shows the toast and unchecks it again.
                if (checkBox.isChecked() && userIdsAndGroupIdsSelected.size() == maxLimit) {
                    Toast.makeText(context, "最多选择九个好友与群聊", Toast.LENGTH_SHORT).show();
                    checkBox.setChecked(false);
                    return;
                }
                // The selection list is kept in step with the box's new state by adding or
                // removing this entry string.
                String userIdAndGroupId = (String) view.getTag(); //getTag()方法中保存着好友或群聊的ID与类型值
                if (checkBox.isChecked()) {
                    userIdsAndGroupIdsSelected.add(userIdAndGroupId);
                } else {
                    userIdsAndGroupIdsSelected.remove(userIdAndGroupId);
                }
            }
        };

        /**
         * This holder stores a row's child views, which are looked up once when the row is
         * inflated.
         */
        class CacheHolder {
            public ImageView imageView;
            public TextView viewNickname;
            public CheckBox checkBox;
        }
    }
}
