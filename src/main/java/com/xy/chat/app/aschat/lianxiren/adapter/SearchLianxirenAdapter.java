/*
 * Shows contact search results: each row has the contact's name and unique identifier, with every
 * occurrence of the search text wrapped in green, plus an avatar drawn by the LianxirenViewModel
 * singleton. Each row is tagged with its contact, and the adapter, as click listener, reads it
 * back to open XiaoxiActivity with that contact's id and name.
 */
package com.xy.chat.app.aschat.lianxiren.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;

import java.util.ArrayList;
import java.util.List;

public class SearchLianxirenAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Fixed for the adapter's lifetime and matched case-sensitively as a literal substring.
     */
    private String searchContent;

    private List<Lianxiren> dataSource = new ArrayList<Lianxiren>();
    private Activity activity;
    public SearchLianxirenAdapter(Activity activity, String searchContent) {
        this.activity = activity;
        this.searchContent = searchContent;
    }

    public void addDataSource(List<Lianxiren> data) {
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
        // Row ids are positions, not contact ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            View target = LayoutInflater.from(activity).inflate(R.layout.search_lianxiren_item, null);
            convertView = target;
        }
        final Lianxiren lianxiren = dataSource.get(position);
        TextView textView = (TextView) convertView.findViewById(R.id.nickname);
        TextView uniqueIdentifierView = (TextView) convertView.findViewById(R.id.uniqueIdentifier);
        String nickname = lianxiren.getLianxirenName();
        String uniqueIdentifier = lianxiren.getUniqueIdentifier();
        // E.g. name "Lily" with search "Li" becomes "<font color=green>Li</font>ly", which
        // Html.fromHtml renders below.
        if (nickname.contains(searchContent)) {
            nickname = nickname.replace(searchContent, "<font color=green>" + searchContent + "</font>");
        }
        if (uniqueIdentifier.contains(searchContent)) {
            uniqueIdentifier = uniqueIdentifier.replace(searchContent, "<font color=green>" + searchContent + "</font>");
        }
        textView.setText(Html.fromHtml(nickname));
        // The identifier follows a fixed label inside the same HTML string.
        uniqueIdentifierView.setText(Html.fromHtml("Azp号：" + uniqueIdentifier));
        ImageView imageView = (ImageView) convertView.findViewById(R.id.friendAvatar);
        // Avatar drawing is handed to the view model singleton for the adapter's activity.
        LianxirenViewModel.getInstance(this.activity).renderAvatarView(lianxiren, imageView);
        convertView.setOnClickListener(this);
        // onClick reads the contact back from this tag.
        convertView.setTag(lianxiren);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        Lianxiren lianxiren = (Lianxiren) v.getTag();
        long userId = lianxiren.getLianxirenId();
        String nickname = lianxiren.getLianxirenName();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // friendUserId carries the contact id. putExtras then merges this bundle with the nickname
        // extra already on the intent.
        bundle.putLong("friendUserId", userId);
        intent.putExtra("nickname", nickname);
        intent.putExtras(bundle);
        intent.setClass(ApplicationContext.getCurrentActivity(), XiaoxiActivity.class);
        // Launched from the application's current activity, not the adapter's activity.
        ApplicationContext.getCurrentActivity().startActivity(intent);
    }
}
