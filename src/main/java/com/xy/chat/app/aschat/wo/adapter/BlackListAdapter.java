/*
 * Shows blocked users from a list of maps supplied by the caller, each with an id and a nickname.
 * For each row, getView looks up the matching local contact through LianxirenDao to draw the
 * avatar and falls back to a default icon. Tapping a row opens HaoyouInfoFragment for that user's
 * id. The DAO is created in setData, so setData must run before any row is drawn.
 */
package com.xy.chat.app.aschat.wo.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.fragment.HaoyouInfoFragment;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.util.MultipleClickUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BlackListAdapter extends BaseAdapter {
    private Activity activity;
    private List<Map<String, Object>> datasource = new ArrayList<Map<String, Object>>();
    private LianxirenDao lianxirenDao;


    public BlackListAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setData(List<Map<String, Object>> data) {
        // getView uses this DAO, so it is not set until setData has been called.
        lianxirenDao = new LianxirenDao();
        // The old list is emptied, and then the adapter keeps the caller's list itself as its data
        // source rather than a copy.
        if (this.datasource != null && this.datasource.size() > 0) {
            this.datasource.clear();
        }


        this.datasource = data;

        // The change notice is posted to the UI thread of whichever activity ApplicationContext
        // reports as current.
        ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BlackListAdapter.this.notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getCount() {
        return datasource.size();
    }

    @Override
    public Object getItem(int i) {
        return datasource.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Map<String, Object> dataItem = datasource.get(i);
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.wo_heimingdan_item, null);
        }

        ImageView imageView_black_list_avatar = (ImageView) view.findViewById(R.id.imageView_blackListAvatar);
        TextView textView_black_list_nickname = (TextView) view.findViewById(R.id.textView_blackListNickname);

        // The id must be stored as a Long, or this unboxing cast throws.
        long userId = (long) dataItem.get("id");
        Lianxiren lianxiren = null;
        // A SQLException is only printed; with no local contact the default avatar shows.
        try {
            lianxiren = this.lianxirenDao.getByLianxirenId(userId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (lianxiren == null) {
            imageView_black_list_avatar.setImageResource(R.drawable.ic_user);
        } else {
            LianxirenViewModel.getInstance(activity).renderAvatarView(lianxiren, imageView_black_list_avatar);
        }
        textView_black_list_nickname.setText(dataItem.get("nickname").toString());
        // The whole map is stored as the tag so the click listener can read the user id from the
        // clicked view.
        view.setTag(dataItem);

        view.setOnClickListener(itemCLickListener);

        return view;
    }

    View.OnClickListener itemCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click is handled only when MultipleClickUtils.isMultiple() returns true.
            if (!MultipleClickUtils.isMultiple()) {
                return;
            }
            Map<String, Object> dataItem = (Map<String, Object>) v.getTag();
            long userId = (long) dataItem.get("id");

            HaoyouInfoFragment dialogFragment = new HaoyouInfoFragment();
            Bundle bundle = new Bundle();
            // The fragment gets the user id under the key "userId".
            bundle.putLong("userId", userId);
            dialogFragment.setArguments(bundle);
            dialogFragment.show(activity.getFragmentManager(), HaoyouInfoFragment.class.getSimpleName());
        }
    };
}
