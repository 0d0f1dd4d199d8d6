/*
 * Lets the user pick up to nine friends and groups and forwards one saved item to each of them.
 * Candidates are held as strings of the form id#kind, where kind 1 is a friend and 2 a group;
 * initDataSource fills them from the contact and group DAOs, the search box replaces them with
 * matches, and both hand the same list object to InternalAdapter. The adapter resolves each string
 * to a name and avatar per row and keeps the chosen strings in its own selection list, which is
 * not cleared when searching changes the rows. The send button turns each selected string into an
 * UploadFileToOssEvent built from the fragment's type and content arguments and posts it on the
 * default EventBus.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.app.Activity;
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

import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.constant.MessageTypeConstant;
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
import com.xy.chat.app.aschat.xiaoxi.eventBus.UploadFileToOssEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 转发选择器
 */
public class ShoucangPickerFragment extends MatchParentDialogFragment {

    private static final String TAG = "ShoucangPickerFragment";

    private View view;
    private ListView listView;

    /**
     * Set from the arguments; passed to MessageTypeConstant.matchType and checked for 3 or 6 when
     * sending.
     */
    private int type;
    private String content;
    /**
     * Appended after the '#' of each candidate string and parsed back out in the adapter and on
     * send.
     */
    private final int typeFriend = 1;
    private final int typeGroup = 2;

    /**
     * Handed to the adapter by reference, so this list and the adapter's data are the same object.
     */
    private List<String> userIdsAndGroupIdsList = new ArrayList<String>();
    private InternalAdapter adapter = null;

    private LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
    private ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();

    public ShoucangPickerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.wo_shoucang_picker, container,
                false);

        // Both arguments are required; a missing "type" reads as 0 from the Bundle.
        this.type = getArguments().getInt("type");
        this.content = getArguments().getString("content");

        this.listView = (ListView) this.view
                .findViewById(R.id.listView_lianxiren);

        this.adapter = new InternalAdapter(getActivity());
        this.listView.setAdapter(adapter);

        events(); // 绑定事件
        initDataSource(); // 初始化数据源

        return this.view;
    }

    private void initDataSource() {
        long loginId = MySharedPreferences.getUserId(getActivity());

        try {
            // Clearing also empties the adapter's data, since setDataSource stored this same list;
            // if a query below throws, the adapter is left showing an empty list.
            userIdsAndGroupIdsList.clear();

            List<Long> friendIdList = this.lianxirenDao.queryFriendIds2(loginId);
            // Only groups whose type is 0 are offered.
            List<Long> groupIdsList = this.chatGroupDao.queryGroupIdsByType(0);

            // Friends are added before groups, so e.g. friends 15 and 16 and group 7 give "15#1",
            // "16#1", "7#2" in that order.
            for (long friendId : friendIdList) {
                userIdsAndGroupIdsList.add(friendId + "#" + typeFriend);
            }
            for (long groupId : groupIdsList) {
                userIdsAndGroupIdsList.add(groupId + "#" + typeGroup);
            }

            adapter.setDataSource(userIdsAndGroupIdsList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void events() {
        TextView back = (TextView) view.findViewById(R.id.tv_back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShoucangPickerFragment.this.dismiss();
            }
        });
        ImageView back2 = (ImageView) view.findViewById(R.id.iv_back);
        back2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShoucangPickerFragment.this.dismiss();
            }
        });

        SearchView searchView = (SearchView) view.findViewById(R.id.sv_searchFriendOrGroup);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // happens on every text change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Whitespace-only text counts as blank and restores the full list.
                if (!StringUtils.isBlank(newText)) {
                    try {
                        List<Lianxiren> lianxirenList = lianxirenDao.queryContactsByNicknameOrUniqueIdentifier(newText);
                        List<ChatGroup> chatGroupList = chatGroupDao.queryGroupByNickname(newText);

                        // Cleared only after both queries return, so a query that throws leaves
                        // the previous rows in place.
                        userIdsAndGroupIdsList.clear();
                        for (Lianxiren lianxiren : lianxirenList) {
                            long lianxirenId = lianxiren.getLianxirenId();
                            userIdsAndGroupIdsList.add(lianxirenId + "#" + typeFriend);
                        }
                        for (ChatGroup chatGroup : chatGroupList) {
                            long groupId = chatGroup.getGroupId();
                            userIdsAndGroupIdsList.add(groupId + "#" + typeGroup);
                        }
                        adapter.setDataSource(userIdsAndGroupIdsList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else { // 查询文字为空，则还原为初始化
                    initDataSource();
                }
                // Returning true marks the change as handled by this listener.
                return true;
            }
        });

        TextView textView_send = view.findViewById(R.id.textView_send);
        textView_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    List<String> userIdsAndGroupIdsSelected = adapter.getUserIdsAndGroupIdsSelected();

                    // The adapter's selection list is never null, but an empty selection shows a
                    // toast and keeps the dialog open.
                    if (userIdsAndGroupIdsSelected == null || userIdsAndGroupIdsSelected.size() <= 0) {
                        TipsUtils.showToast(getActivity(), "没有选择好友与群聊", Toast.LENGTH_SHORT);
                        return;
                    }

                    // E.g. selection "15#1", "7#2" posts two events: one with userIdTo 15 and
                    // groupId 0, one with userIdTo 0 and groupId 7.
                    for (String userIdAndGroupId : userIdsAndGroupIdsSelected) {
                        String[] strings = userIdAndGroupId.split("#");
                        long userIdOrGroupId = Long.parseLong(strings[0]);
                        int typeFriendOrGroup = Integer.parseInt(strings[1]);

                        UploadFileToOssEvent uploadFileToOssEvent = new UploadFileToOssEvent();
                        uploadFileToOssEvent.content = ShoucangPickerFragment.this.content;
                        if (typeFriendOrGroup == typeFriend) { // 朋友
                            uploadFileToOssEvent.userIdTo = userIdOrGroupId;
                            uploadFileToOssEvent.groupId = 0;
                        } else { // 群组
                            uploadFileToOssEvent.userIdTo = 0;
                            uploadFileToOssEvent.groupId = userIdOrGroupId;
                        }
                        // The posted message type depends on both the saved item's type and
                        // whether the target is a friend or a group.
                        int matchType = MessageTypeConstant.matchType(ShoucangPickerFragment.this.type, typeFriendOrGroup);
                        uploadFileToOssEvent.type = matchType;
                        // A fresh UUID per recipient, so each forwarded copy gets its own receipt
                        // id.
                        uploadFileToOssEvent.receiptId = UUID.randomUUID().toString();

                        // For these two types the content must be JSON text; hasOrigin is only set
                        // when the isOriginal key is present, otherwise the event keeps its
                        // default.
                        if (ShoucangPickerFragment.this.type == 3 ||
                                ShoucangPickerFragment.this.type == 6) {
                            JSONObject jsonObject = JSONObject.parseObject(ShoucangPickerFragment.this.content);
                            if (jsonObject.containsKey("isOriginal")) {
                                boolean isOriginal = jsonObject.getBoolean("isOriginal");
                                uploadFileToOssEvent.hasOrigin = isOriginal;
                            }
                        }
                        EventBus.getDefault().post(uploadFileToOssEvent);
                    }

                    // Reached only after every event is posted; an exception part-way stops later
                    // recipients, keeps the events already posted, and leaves the dialog open.
                    ShoucangPickerFragment.this.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Renders candidate strings as checkable rows with a name and avatar, and owns the selection
     * that the send button reads.
     */
    static class InternalAdapter extends BaseAdapter {

        private Activity context = null;
        private List<String> userIdsAndGroupIdsList = new ArrayList<String>();
        private LianxirenDao userDao = null;
        private ChatGroupDao chatGroupDao = null;
        /**
         * Shared bitmap cache from the cache Manager; group avatars are looked up in it by
         * GroupAvatarUtils.cacheKeyPrefix plus the group id.
         */
        private LruCache<String, Bitmap> lruCache = com.xy.chat.app.aschat.cache.Manager.getInstance().getBitmapCache();

        /**
         * Holds the same id#kind strings as the data list, so a selection made before a search is
         * still found by contains after it.
         */
        private List<String> userIdsAndGroupIdsSelected = new ArrayList<>();
        private final int maxLimit = 9;  // 最多可选择9个好友与群聊

        InternalAdapter(Activity context) {
            this.context = context;
            this.userDao = Manager.getInstance().getLianxirenDao();
            this.chatGroupDao = Manager.getInstance().getChatGroupDao();
        }

        public void setDataSource(List<String> userIdsAndGroupIdsList) {
            if (userIdsAndGroupIdsList != null) {
                // Keeps the caller's list itself; a null argument becomes an empty list, so
                // getCount never sees null.
                this.userIdsAndGroupIdsList = userIdsAndGroupIdsList;
            } else {
                this.userIdsAndGroupIdsList = new ArrayList<String>();
            }

            notifyDataSetChanged();
        }

        public List<String> getUserIdsAndGroupIdsSelected() {
            return userIdsAndGroupIdsSelected;
        }

        @Override
        public int getCount() {
            int count = this.userIdsAndGroupIdsList.size();
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object object = this.userIdsAndGroupIdsList.get(position);
            return object;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids; rows have no stable id of their own.
            long id = position;
            return id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CheckBox checkBox = null;
            TextView viewNickname = null;
            ImageView imageView = null;

            View view = convertView;
            CacheHolder cacheHolder = null;

            // A new row gets its subviews stored in a CacheHolder tag; a recycled row reads them
            // back instead of searching again.
            if (view == null) {
                cacheHolder = new CacheHolder();

                LayoutInflater inflater = LayoutInflater.from(this.context);
                view = inflater.inflate(R.layout.wo_shoucang_picker_item, null);

                checkBox = (CheckBox) view.findViewById(R.id.checkbox1);
                viewNickname = (TextView) view
                        .findViewById(R.id.forwardPickerRowNickname);
                imageView = (ImageView) view
                        .findViewById(R.id.forwardPickerImageView);

                cacheHolder.checkBox = checkBox;
                cacheHolder.viewNickname = viewNickname;
                cacheHolder.imageView = imageView;

                view.setTag(cacheHolder);
            } else {
                cacheHolder = (CacheHolder) view.getTag();

                checkBox = cacheHolder.checkBox;
                viewNickname = cacheHolder.viewNickname;
                imageView = cacheHolder.imageView;
            }

            final CheckBox cb = checkBox;

            try {
                String userIdAndGroupId = (String) this.userIdsAndGroupIdsList.get(position);
                String[] strings = userIdAndGroupId.split("#");
                long userIdOrGroupId = Long.parseLong(strings[0]);
                int typeFriendOrGroup = Integer.parseInt(strings[1]);

                String nickname = null;
                Lianxiren uf = null;
                ChatGroup cg = null;

                // The literal 1 is the same code as the outer typeFriend; any other code is
                // treated as a group.
                if (typeFriendOrGroup == 1) { // 朋友
                    uf = userDao.getByLianxirenId(userIdOrGroupId);
                } else { // 群组
                    cg = chatGroupDao.findByGroupId(userIdOrGroupId);
                }

                // If neither lookup finds a record, the name is set to null, which shows empty
                // text, and the image view keeps whatever it held before.
                if (uf != null) {
                    nickname = uf.getLianxirenName();
                    LianxirenViewModel.getInstance(context).renderAvatarView(uf, imageView);
                } else if (cg != null) {
                    nickname = cg.getNickname();

                    // On a cache hit the bitmap is drawn directly; on a miss
                    // cacheGroupAvatarByGroupId is called with the image view.
                    Bitmap bitmap = lruCache.get(GroupAvatarUtils.cacheKeyPrefix + userIdOrGroupId);
                    if (bitmap != null) {
                        GroupAvatarUtils.loadGroupAvatar(userIdOrGroupId, imageView, bitmap);
                    } else {
                        GroupAvatarUtils.cacheGroupAvatarByGroupId(userIdOrGroupId, imageView);
                    }
                }

                viewNickname.setText(nickname);

                // Recycled rows carry the checked state of their previous item, so it is always
                // reset from the selection list.
                if (this.userIdsAndGroupIdsSelected.contains(userIdAndGroupId)) {
                    cb.setChecked(true);
                } else {
                    cb.setChecked(false);
                }

                // The tag carries this row's id#kind string, which both click listeners use as the
                // selection key.
                cb.setTag(userIdAndGroupId);
                cb.setOnClickListener(checkBoxClickListener);

                view.setOnClickListener(viewClickListener);
            } catch (Exception ex) {
                // A bad string or lookup failure is logged and the row is returned with whatever
                // content it already had.
                Log.e(TAG, ex.getMessage(), ex);
            }

            return view;
        }

        /**
         * Subviews of one row, kept as the row's tag.
         */
        class CacheHolder {

            public CheckBox checkBox;
            public TextView viewNickname;
            public ImageView imageView;

        }
        /**
         * Row taps do not toggle the checkbox themselves, so isChecked here is the state before
         * the tap and this listener flips it.
         */
        private View.OnClickListener viewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox1);

                // E.g. with nine already chosen, tapping an unchecked row shows the toast and
                // changes nothing; tapping a checked row still unchecks it.
                if (!cb.isChecked() && userIdsAndGroupIdsSelected.size() == maxLimit) {
                    Toast.makeText(context, "最多选择九个好友与群聊", Toast.LENGTH_SHORT).show();
                    return;
                }

                String userIdAndGroupId = (String) cb.getTag();

                if (cb.isChecked()) {
                    cb.setChecked(false);
                    userIdsAndGroupIdsSelected.remove(userIdAndGroupId);
                } else {
                    cb.setChecked(true);
                    userIdsAndGroupIdsSelected.add(userIdAndGroupId);
                }
            }
        };
        /**
         * The checkbox has already toggled itself before onClick runs, so isChecked here is the
         * new state.
         */
        private View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;

                // E.g. with nine chosen, ticking a tenth box sees checked and size 9, shows the
                // toast and reverts the tick without adding to the selection.
                if (cb.isChecked() && userIdsAndGroupIdsSelected.size() == maxLimit) {
                    Toast.makeText(context, "最多选择九个好友与群聊", Toast.LENGTH_SHORT).show();
                    cb.setChecked(false);

                    return;
                }

                String userIdAndGroupId = (String) v.getTag();

                if (cb.isChecked()) {
                    userIdsAndGroupIdsSelected.add(userIdAndGroupId);
                } else {
                    userIdsAndGroupIdsSelected.remove(userIdAndGroupId);
                }
            }
        };

    }
}
