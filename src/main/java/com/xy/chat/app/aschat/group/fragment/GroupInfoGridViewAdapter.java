/*
 * Grid adapter for a group's members: it shows one cell per member followed by an "add" cell and a
 * "remove" cell. GroupInfoFragment fills it through addMembers. getView picks the cell type by
 * position: member cells reuse a CacheHolder, and the two action cells are inflated each time. The
 * action cells open a UserPickerFragment with candidate ids built from the friend and membership
 * DAO queries. A member cell opens a friend or non-friend profile dialog, depending on the stored
 * contact.
 */
package com.xy.chat.app.aschat.group.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.fragment.HaoyouInfoFragment;
import com.xy.chat.app.aschat.lianxiren.fragment.UserInfoFragment;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupInfoGridViewAdapter extends BaseAdapter {

    private static final String TAG = GroupInfoGridViewAdapter.class.getSimpleName();

    private Activity context;
    /**
     * Owned list; addMembers copies into it, so the caller's list is never kept.
     */
    private List<Lianxiren> members;
    private long groupId;

    public GroupInfoGridViewAdapter(Activity context, long groupId){
        this.members = new ArrayList<Lianxiren>();
        this.context = context;
        this.groupId = groupId;
    }

    /**
     * Replaces all current members with the given ones and redraws the grid.
     */
    public void addMembers(List<Lianxiren> members){
        this.members.clear();
        this.members.addAll(members);

        notifyDataSetChanged();
    }

    /**
     * Finds the last element equal to the argument, then removes an equal element from the list.
     * It does not call notifyDataSetChanged, so callers must do that to refresh the grid.
     */
    public void remove(Lianxiren lianxiren){
        if(lianxiren == null){
            return;
        }
        Lianxiren beRemove = null;
        for (Lianxiren l: this.members) {
            if(l.equals(lianxiren)){
                beRemove = l;
            }
        }
        if(beRemove !=null){
            this.members.remove(beRemove);
        }
    }

    //控制gridview显示图片的数量
    @Override
    public int getCount() {
        // Adds the add and remove cells after the members, e.g. 3 members give 5 cells: positions
        // 0 to 2 are members, 3 is add and 4 is remove.
        return members.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the last member are the two action cells, which have no item; getItemId
        // answers 0 for them.
        if(position > members.size() - 1){
            return null;
        }
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        if(position > members.size() - 1){
            return 0;
        }
        return members.get(position).getLianxirenId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        CacheHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        final ChatGroupDao groupDao = Manager.getInstance().getChatGroupDao();

        // The add cell is inflated fresh every time and never taken from convertView.
        if(position == members.size()){
            view = inflater.inflate(R.layout.group_info_gridview_item_add, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserPickerFragment userPickerFragment = new UserPickerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isCreate", false);
                    bundle.putLong("groupId", groupId);

                    userPickerFragment.setArguments(bundle);
                    userPickerFragment.show(context.getFragmentManager(), UserPickerFragment.class.getSimpleName());

                    // Builds the invite list as the user's friends minus the current members. For
                    // example, friends [5, 7, 9] and members [7, 12] leave [5, 9]. The picker is
                    // already shown, so an empty result dismisses it after a toast.
                    try{
                        long userId = MySharedPreferences.getUserId(context);
                        List<Long> friendIds = Manager.getInstance().getLianxirenDao().queryFriendIds(userId);
                        List<Long> memberIds = groupDao.queryMemberIdsByGroupId(groupId);
                        // Both queries answer null instead of an empty list.
                        if (friendIds == null) friendIds = new ArrayList<Long>();
                        if (memberIds == null) memberIds = new ArrayList<Long>();
                        for (long memberId: memberIds) {
                            if(friendIds.contains(memberId)){
                                // Boxing with new Long selects List.remove(Object), which removes
                                // by value; a plain long would be taken as an index.
                                friendIds.remove(new Long(memberId));
                            }
                        }
                        if(friendIds.size() <= 0){
                            Toast.makeText(ApplicationContext.getCurrentActivity(), "没有好友可邀请", Toast.LENGTH_LONG).show();
                            userPickerFragment.dismiss();
                        }else {
                            userPickerFragment.setUserIds(friendIds);
                        }
                    }catch (Exception e){
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });
        }else if(position == members.size() + 1){
            view = inflater.inflate(R.layout.group_info_gridview_item_remove, null);
            try {
                ChatGroup group = groupDao.findByGroupId(this.groupId);
                if(group.getUserId() == MySharedPreferences.getUserId(this.context)){
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserPickerFragment userPickerFragment = new UserPickerFragment();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isDelete", true);
                            bundle.putLong("groupId", groupId);

                            userPickerFragment.setArguments(bundle);
                            userPickerFragment.show(context.getFragmentManager(), UserPickerFragment.class.getSimpleName());

                            // Offers every member except the current user for removal. For
                            // example, members [3, 8, 11] with user 8 give [3, 11]. A null member
                            // list closes the picker straight away.
                            try{
                                List<Long> memberIds = Manager.getInstance().getChatGroupDao().queryMemberIdsByGroupId(groupId);
                                if (memberIds == null) {
                                    userPickerFragment.dismiss();
                                    return;
                                }
                                long userId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
                                if(memberIds.contains(userId)){
                                    memberIds.remove(new Long(userId));
                                }
                                userPickerFragment.setUserIds(memberIds);
                            }catch (Exception e){
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }
                    });
                }else{
                    view.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }else{

            // Action cells carry no CacheHolder tag, so a recycled view is reused only when it was
            // a member cell.
            if(convertView == null || !(convertView.getTag() instanceof CacheHolder)){
                holder = new CacheHolder();
                view = inflater.inflate(R.layout.group_info_gridview_item, null);
                TextView textViewNickname = (TextView)view.findViewById(R.id.groupInfoViewNickname);
                ImageView imageView = (ImageView)view.findViewById(R.id.groupInfoGVImageView);
                holder.imageView = imageView;
                holder.textViewNickname = textViewNickname;
                view.setTag(holder);
            }else{
                holder = (CacheHolder)convertView.getTag();
                view = convertView;
            }



            Lianxiren l = members.get(position);
            // The holder is re-pointed at this member on each bind, so the click handler always
            // reads the member the recycled view now shows.
            holder.lianxiren = l;

            String nickName = l.getLianxirenName();
            TextView textView = holder.textViewNickname;
            textView.setText(nickName);

            LianxirenViewModel.getInstance(this.context).renderAvatarView(l, holder.imageView);

            // Clicking your own cell does nothing. For any other member the stored contact is
            // loaded: a friend opens HaoyouInfoFragment with the user id, and anyone else opens
            // UserInfoFragment with a JSON string of nickname, uniqueIdentifier, id and avatar. If
            // the lookup fails or finds nothing, nothing opens.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CacheHolder holder = (CacheHolder)v.getTag();
                    long userId =  holder.lianxiren.getLianxirenId();
                    if(userId == MySharedPreferences.getUserId(context)){
                        return;
                    }

                    LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
                    Lianxiren lianxiren = null;
                    try {
                        lianxiren = lianxirenDao.getByLianxirenId(userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(lianxiren == null){
                        return;
                    }
                    if(lianxiren.isFriend()){
                        HaoyouInfoFragment dialogFragment = new HaoyouInfoFragment();

                        Bundle args = new Bundle();
                        args.putLong("userId", userId);
                        dialogFragment.setArguments(args);

                        dialogFragment.show(context.getFragmentManager(), HaoyouInfoFragment.class.getSimpleName());
                    }else{

                        try{

                            JSONObject data = new JSONObject();
                            data.put("nickname", lianxiren.getLianxirenName());
                            data.put("uniqueIdentifier", lianxiren.getUniqueIdentifier());
                            data.put("id", userId);
                            String avatar = lianxiren.getAvatarThumbnailPath();
                            if(!TextUtils.isEmpty(avatar)){
                                data.put("avatar", avatar);
                            }else {
                                // An empty string is stored when there is no thumbnail path, so
                                // the avatar key is always present in the JSON.
                                data.put("avatar", "");
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("data", data.toString());

                            UserInfoFragment userInfoFragment = new UserInfoFragment();
                            userInfoFragment.setArguments(bundle);

                            userInfoFragment.show(context.getFragmentManager(), UserInfoFragment.class.getSimpleName());

                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                }
            });
        }

        return view;
    }

    /**
     * Per-view cache for member cells: the two views are set once when the cell is inflated, and
     * lianxiren is reassigned on every bind.
     */
    class CacheHolder{
        public ImageView imageView;
        public TextView textViewNickname;
        public Lianxiren lianxiren;
    }
}
