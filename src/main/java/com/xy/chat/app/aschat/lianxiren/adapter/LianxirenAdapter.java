/*
 * Feeds a contact list view. loadData fills the list from PinYinKit.filledData and refreshes it,
 * and getView draws one row per contact plus a trailing row with the contact count. Each contact
 * row shows the name, an avatar drawn by the LianxirenViewModel singleton and, when the contact is
 * flagged, a sort-letter header. The contact id is kept as the tag of the row's nickname view, and
 * the adapter, as each row's click listener, reads it back to open a HaoyouInfoFragment dialog.
 */
package com.xy.chat.app.aschat.lianxiren.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.fragment.HaoyouInfoFragment;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.util.PinYinKit;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class LianxirenAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Holds the converted contacts; every position below its size maps to an entry, and position
     * == size is the count row.
     */
    private List<Lianxiren> dataSource = new ArrayList<Lianxiren>();
    /**
     * Keeps a contact row's two views, stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    class CacheHolder {
        public TextView lianxirenItemNickname;
        public ImageView imageView;
    }
    private Activity activity;
    public LianxirenAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the list. If the pinyin conversion throws, the list stays empty.
     */
    public void loadData(List<Lianxiren> data) {
        dataSource.clear();
        if (data != null && data.size() > 0) {
            try {
                dataSource.addAll(PinYinKit.filledData(data));
            } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
                badHanyuPinyinOutputFormatCombination.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }

    // one extra row at the end shows the contact count
    @Override
    public int getCount() {
        // An empty list still gives 1, so the view shows the count row with 0.
        return dataSource.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position == dataSource.size())
            return null;
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Contact rows report their contact id, and the count row reports 0.
        if (position == dataSource.size())
            return 0;
        return dataSource.get(position).getLianxirenId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View target = null;
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // The count row is inflated anew on each call and never reuses convertView.
        if (position == dataSource.size()) {
            target = layoutInflater.inflate(R.layout.lianxiren_count, null);
            TextView textView = (TextView) target.findViewById(R.id.lianxirenCount);
            textView.setText(dataSource.size() + "位联系人");
        } else {
            CacheHolder cacheHolder = null;
            // The adapter reports one view type, so a recycled convertView may be the count row.
            // Checking for the nickname view tells the two layouts apart, and only a contact row
            // is reused with its holder.
            if (convertView != null && convertView.findViewById(R.id.lianxirenItemNickname) != null) {
                cacheHolder = (CacheHolder) convertView.getTag();
                target = convertView;
            } else {
                cacheHolder = new CacheHolder();
                target = layoutInflater.inflate(R.layout.lianxiren_listview_item, null);
                TextView textView = (TextView) target.findViewById(R.id.lianxirenItemNickname);
                ImageView imageView = (ImageView) target.findViewById(R.id.lianxirenItemAvatar);
                cacheHolder.imageView = imageView;
                cacheHolder.lianxirenItemNickname = textView;
                target.setTag(cacheHolder);
            }
            final Lianxiren lianxiren = dataSource.get(position);
            cacheHolder.lianxirenItemNickname.setText(lianxiren == null ? "" : lianxiren.getLianxirenName());
            if (lianxiren != null) {
                LianxirenViewModel.getInstance(activity).renderAvatarView(lianxiren, cacheHolder.imageView);
            }
            // Runs on every bind, so a recycled row has its letter header reset for the new
            // contact.
            convert(target, lianxiren);
            target.setOnClickListener(this);
            // The id is stored as a Long tag here, and onClick reads it back from this view.
            cacheHolder.lianxirenItemNickname.setTag(lianxiren.getLianxirenId());
        }

        return target;
    }

    @Override
    public void onClick(View v) {
        TextView tvNickname = (TextView) v.findViewById(R.id.lianxirenItemNickname);
        long userId = (long) tvNickname.getTag();
        HaoyouInfoFragment fragment = new HaoyouInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("userId", userId);
        fragment.setArguments(bundle);
        // The contact id goes under the key userId, and the dialog is tagged with the fragment
        // class's simple name.
        fragment.show(activity.getFragmentManager(), HaoyouInfoFragment.class.getSimpleName());
    }

    /**
     * A contact whose getLetter() is true shows the getSortLetters() header and the divider.
     * Otherwise both are set to GONE, so they take no space and a recycled row drops a header it
     * had before.
     */
    public void convert(View view, Lianxiren lianxiren) {
        TextView tvLetter = (TextView) view.findViewById(R.id.tv_letter);
        View divider = (View) view.findViewById(R.id.view);
        if (lianxiren.getLetter()) {
            tvLetter.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            tvLetter.setText(lianxiren.getSortLetters());
        } else {
            tvLetter.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }
}
