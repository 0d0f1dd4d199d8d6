/*
 * Adapts a group's member list to a grid, showing one cell per member followed by an add tile and
 * a remove tile. `addMembers` replaces the whole list. Tapping a member cell opens a friend or
 * user info dialog. The add tile opens a picker fed with the user's friend ids that are not yet
 * members. The remove tile works only for the group owner and opens a picker fed with member ids
 * minus the owner's own id. The pickers are shown first and then given their ids, so an empty
 * result closes the picker right after opening it.
 */
package com.xy.chat.app.aschat.group.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.xy.chat.app.aschat.util.BitmapBase64Until;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 群信息成员列表适配器
 */
public class QunfaInfoGridViewAdapter extends BaseAdapter {

    private static final String TAG = QunfaInfoGridViewAdapter.class.getSimpleName();

    /**
     * Owned by the adapter; `addMembers` copies elements into it instead of keeping the caller's
     * list.
     */
    private List<Lianxiren> members = new ArrayList<>();
    private long groupId;
    /**
     * An `Activity` rather than a plain `Context` because click handlers need its fragment manager
     * to show dialogs.
     */
    private Activity context;

    public QunfaInfoGridViewAdapter(Activity context, long groupId) {
        this.context = context;
        this.groupId = groupId;
    }

    public void addMembers(List<Lianxiren> members) {
        // Cleared first, so null or empty input leaves an empty grid that still shows the two
        // tiles.
        this.members.clear();
        if (members == null || members.size() <= 0) {
            this.notifyDataSetChanged();
            return;
        }
        this.members.addAll(members);
        this.notifyDataSetChanged();
    }

    /**
     * Matches by `equals`; if several items match, the last one found is removed. Null input or no
     * match returns without change.
     */
    public void remove(Lianxiren member) {
        if (member == null) {
            return;
        }
        Lianxiren result = null;
        for (Lianxiren item : members) {
            if (item.equals(member)) {
                result = item;
            }
        }
        if (result == null) {
            return;
        }
        this.members.remove(result);
    }

    @Override
    public int getCount() {
        // Two extra positions hold the add and remove tiles: with 3 members the grid has 5 cells,
        // and positions 3 and 4 are the tiles.
        return this.members.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // Tile positions have no member, so they return null here and 0 from `getItemId`.
        if (position > this.members.size() - 1) {
            return null;
        }
        return this.members.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position > this.members.size() - 1) {
            return 0;
        }
        return this.members.get(position).getLianxirenId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = convertView;

        final ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();

        // Position equal to the member count is the add tile; it is inflated fresh each time and
        // carries no `CacheHolder` tag.
        if (position == this.members.size()) {
            view = inflater.inflate(R.layout.group_info_gridview_item_add, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QunfaUserPickerFragment fragment = new QunfaUserPickerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isCreate", false);
                    bundle.putLong("groupId", groupId);
                    fragment.setArguments(bundle);
                    // The picker is shown before its ids are computed; `setUserIds` or a `dismiss`
                    // below settles its contents.
                    fragment.show(context.getFragmentManager(), QunfaUserPickerFragment.class.getSimpleName());
                    try {
                        long currentUserId = MySharedPreferences.getUserId(context);
                        LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
                        List<Long> userIds = lianxirenDao.queryFriendIds(currentUserId);

                        List<Long> groupMemberIds = chatGroupDao.queryMemberIdsByGroupId(groupId);
                        // Both queries answer null instead of an empty list.
                        if (userIds == null) userIds = new ArrayList<Long>();
                        if (groupMemberIds == null) groupMemberIds = new ArrayList<Long>();
                        // Removes existing members from the friend ids: friends [5, 7, 9] and
                        // members [7, 11] leave [5, 9]. Boxing to `Long` makes `remove` delete by
                        // value, not by index.
                        for (long memberId : groupMemberIds) {
                            if (userIds.contains(memberId)) {
                                userIds.remove(new Long(memberId));
                            }
                        }

                        // When every friend is already a member, a toast appears on the current
                        // activity and the just-shown picker is closed.
                        if (userIds.size() <= 0) {
                            Toast.makeText(ApplicationContext.getCurrentActivity(), "没有好友可邀请", Toast.LENGTH_LONG).show();
                            fragment.dismiss();
                            return;
                        }
                        fragment.setUserIds(userIds);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });
        } else if (position == this.members.size() + 1) {
            // The last position is the remove tile. Non-owners get it invisible, so the cell keeps
            // its grid slot but shows nothing and has no listener.
            view = inflater.inflate(R.layout.group_info_gridview_item_remove, null);

            try {
                ChatGroup group = chatGroupDao.findByGroupId(groupId);
                if (group.getUserId() == MySharedPreferences.getUserId(context)) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QunfaUserPickerFragment fragment = new QunfaUserPickerFragment();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isDelete", true);
                            bundle.putLong("groupId", groupId);
                            fragment.setArguments(bundle);
                            fragment.show(context.getFragmentManager(), QunfaUserPickerFragment.class.getSimpleName());
                            try {
                                ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();
                                // A null id list closes the picker; otherwise the owner's own id
                                // is dropped so the owner is not offered as someone to remove.
                                List<Long> userIds = chatGroupDao.queryMemberIdsByGroupId(groupId);
                                if (userIds == null) {
                                    fragment.dismiss();
                                    return;
                                }
                                long userId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
                                if (userIds.contains(userId)) {
                                    userIds.remove(new Long(userId));
                                }

                                fragment.setUserIds(userIds);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }
                    });
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            CacheHolder cacheHolder = null;
            // A recycled view is reused only if it carries a `CacheHolder`. The tiles never set
            // one, so a recycled tile is replaced by a freshly inflated member cell.
            if (convertView == null || !(convertView.getTag() instanceof CacheHolder)) {
                cacheHolder = new CacheHolder();

                view = inflater.inflate(R.layout.group_info_gridview_item, null);
                TextView textViewNickname = (TextView) view.findViewById(R.id.groupInfoViewNickname);
                ImageView imageView = (ImageView) view.findViewById(R.id.groupInfoGVImageView);

                cacheHolder.textViewNickname = textViewNickname;
                cacheHolder.imageView = imageView;
                view.setTag(cacheHolder);
            } else {
                cacheHolder = (CacheHolder) view.getTag();
            }

            Lianxiren member = this.members.get(position);
            // The holder stores the current member, so the click handler reads the member from the
            // view tag at click time instead of capturing the position.
            cacheHolder.lianxiren = member;
            String nickname = member.getLianxirenName();

            cacheHolder.textViewNickname.setText(nickname);

            LianxirenViewModel.getInstance(context).renderAvatarView(member, cacheHolder.imageView);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CacheHolder cacheHolder = (CacheHolder) v.getTag();
                    long mId = cacheHolder.lianxiren.getLianxirenId();
                    // Tapping your own cell does nothing.
                    if (mId == MySharedPreferences.getUserId(context)) {
                        return;
                    }

                    LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
                    Lianxiren lianxiren = null;
                    try {
                        lianxiren = lianxirenDao.getByLianxirenId(mId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The member is looked up again from the contact table; a lookup error or
                    // missing row means no dialog opens.
                    if (lianxiren == null) {
                        return;
                    }

                    // Friends open `HaoyouInfoFragment` with just the id. Anyone else opens
                    // `UserInfoFragment` with a JSON string holding nickname, `uniqueIdentifier`,
                    // id and avatar.
                    if (lianxiren.isFriend()) {
                        HaoyouInfoFragment createGroupDialogFragment = new HaoyouInfoFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("userId", mId);
                        createGroupDialogFragment.setArguments(bundle);
                        createGroupDialogFragment.show(context.getFragmentManager(), HaoyouInfoFragment.class.getSimpleName());
                    } else {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("nickname", lianxiren.getLianxirenName());
                            object.put("uniqueIdentifier", lianxiren.getUniqueIdentifier());
                            object.put("id", mId);

                            String avatarThumbnailPath = lianxiren.getAvatarThumbnailPath();
                            // The avatar is the Base64 of the decoded thumbnail file; an empty
                            // path or a file that fails to decode sends an empty string.
                            if (!TextUtils.isEmpty(avatarThumbnailPath)) {
                                Bitmap bitmap = BitmapFactory.decodeFile(avatarThumbnailPath);
                                if (bitmap != null) {
                                    object.put("avatar", BitmapBase64Until.bitmapToBase64(bitmap));
                                } else {
                                    object.put("avatar", "");
                                }
                            } else {
                                object.put("avatar", "");
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("data", object.toString());

                            UserInfoFragment fragment = new UserInfoFragment();
                            fragment.setArguments(bundle);
                            fragment.show(context.getFragmentManager(), UserInfoFragment.class.getSimpleName());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }

        return view;
    }

    /**
     * Caches the two views of a member cell and the member it currently shows.
     */
    class CacheHolder {
        public Lianxiren lianxiren;
        public ImageView imageView;
        public TextView textViewNickname;
    }
}
