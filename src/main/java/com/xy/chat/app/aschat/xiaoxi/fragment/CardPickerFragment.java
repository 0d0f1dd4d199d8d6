/*
 * Shows the current user's friends in a full-screen dialog so one of them can be picked and
 * recommended to a chat. onCreateView reads friendUserId and groupId from the arguments, then
 * calls init, events and initDataSource in that order. init must come first because the other two
 * use the list view, the adapter and the DAO it creates. The fragment fills userIdsList, either
 * from the friend query or from a search, and hands it to InternalAdapter. Tapping a row closes
 * the dialog and posts a RecommendFriendEvent built from both argument ids and the chosen row's
 * contact.
 */
package com.xy.chat.app.aschat.xiaoxi.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.eventBus.RecommendFriendEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 卡片选择器
 */
public class CardPickerFragment extends MatchParentDialogFragment {
    private final static String TAG = "CardPickerFragment";

    private View view;
    /**
     * friendUserId is the card holder, who is left out of every list only when it is above 0.
     * groupId is never read here and is only copied into the posted event.
     */
    private long friendUserId, groupId;
    private ListView listView;
    /**
     * After the first setDataSource the adapter holds this same list object, so clearing and
     * refilling it changes the adapter's rows as well.
     */
    private List<Long> userIdsList;
    private LianxirenDao lianxirenDao;
    private InternalAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.card_picker, container, false);

        // Bundle.getLong returns 0 for a missing key, which turns off the exclusion below.
        // getArguments must not be null.
        friendUserId = getArguments().getLong("friendUserId");
        groupId = getArguments().getLong("groupId");

        init();
        events();
        initDataSource();

        return view;
    }

    /**
     * 初始化数据
     */
    private void init() {
        userIdsList = new ArrayList<>();
        lianxirenDao = Manager.getInstance().getLianxirenDao();

        listView = (ListView) view.findViewById(R.id.cardPickerListView);
        adapter = new InternalAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    /**
     * 初始化好友列表数据源
     */
    private void initDataSource() {
        long userId = MySharedPreferences.getUserId(getActivity());
        try {
            // Clearing before refilling stops a repeated call, such as clearing the search box,
            // from appending the friends twice.
            userIdsList.clear();
            List<Long> friendIds = lianxirenDao.queryFriendIds2(userId);
            for(long theFriendUserId: friendIds) {
                // For example, with friendUserId 5 and friend ids [3, 5, 7] the list becomes [3,
                // 7]. With friendUserId 0, all three are kept.
                if(friendUserId > 0) {
                    if(theFriendUserId == friendUserId) {
                        //排除掉原卡片持有人的userId
                        continue;
                    }
                }
                userIdsList.add(theFriendUserId);
            }
            // This call is what refreshes the ListView, because it runs notifyDataSetChanged.
            adapter.setDataSource(userIdsList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 事件处理
     */
    private void events() {
        TextView tvBack = (TextView) view.findViewById(R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭整个页面
                CardPickerFragment.this.dismiss();
            }
        });

        ImageView ivBack = (ImageView) view.findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭整个页面
                CardPickerFragment.this.dismiss();
            }
        });

        SearchView svSearchFriend = (SearchView) view.findViewById(R.id.sv_searchFriend);
        svSearchFriend.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // StringUtils.isBlank is true for null, empty or whitespace-only text, and that
                // case falls back to the full friend list.
                if(!StringUtils.isBlank(newText)) {
                    try {
                        // The query's results replace the list, with the same card-holder
                        // exclusion as initDataSource.
                        List<Lianxiren> lianxirenList = lianxirenDao.queryContactsByNicknameOrUniqueIdentifier(newText);
                        userIdsList.clear();
                        for(Lianxiren lianxiren: lianxirenList) {
                            long theFriendUserId = lianxiren.getLianxirenId();
                            if(friendUserId > 0) {
                                if(theFriendUserId == friendUserId) {
                                    //排除掉原卡片持有人的userId
                                    continue;
                                }
                            }
                            userIdsList.add(theFriendUserId);
                        }
                        adapter.setDataSource(userIdsList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    initDataSource();
                }
                // Returning true marks the text change as handled. Returning false on submit
                // leaves the SearchView's default submit behaviour in place.
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //选中某个卡片
                CardPickerFragment.this.dismiss(); //关闭整个页面

                // The row's tag is the Lianxiren that getView stored on this view while binding
                // it.
                Lianxiren lianxiren = (Lianxiren) view.getTag();
                RecommendFriendEvent event = new RecommendFriendEvent();
                event.friendUserId = friendUserId;
                event.groupId = groupId;
                event.recommendFriendId = lianxiren.getLianxirenId(); //准备推荐的好友Id
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * 好友列表内部Adapter
     */
    static class InternalAdapter extends BaseAdapter {
        /**
         * Rows are looked up and rendered through the adapter's own LianxirenDao from the
         * singleton Manager.
         */
        private Activity context;
        private List<Long> userIdsList;
        private LianxirenDao userDao;

        InternalAdapter(Activity context) {
            this.context = context;
            userIdsList = new ArrayList<>();
            userDao = Manager.getInstance().getLianxirenDao();
        }


        /**
         * 绑定好友列表数据源
         */
        public void setDataSource(List<Long> userIdsList) {
            // A null list becomes an empty one. Any other list is stored by reference and not
            // copied.
            this.userIdsList = userIdsList == null ? new ArrayList<Long>() : userIdsList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return userIdsList.size();
        }

        @Override
        public Object getItem(int position) {
            return userIdsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled view is reused as is. A new view is inflated without attaching it to
                // a parent.
                convertView = LayoutInflater.from(context).inflate(R.layout.card_picker_item, null);
            }

            TextView viewNickname = (TextView) convertView.findViewById(R.id.cardPickerRowNickname);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.cardPickerImageView);
            try {
                long userId = userIdsList.get(position);
                // Each bind looks the contact up by id. If an exception occurs it is logged, and
                // the row keeps whatever it showed before.
                Lianxiren lianxiren = userDao.getByLianxirenId(userId);
                viewNickname.setText(lianxiren.getLianxirenName());

                LianxirenViewModel lianxirenViewModel = LianxirenViewModel.getInstance(context);
                lianxirenViewModel.renderAvatarView(lianxiren, imageView); //好友头像

                // The contact is stored as the row tag so the item click listener can read its id.
                convertView.setTag(lianxiren);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            return convertView;
        }
    }
}
