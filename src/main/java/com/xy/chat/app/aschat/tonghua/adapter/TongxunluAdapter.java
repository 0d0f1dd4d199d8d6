/*
 * Shows contact names. Tapping a row posts a CallContactsEvent with that row's name and number on
 * the default EventBus, and whatever subscriber is registered handles it. addData replaces the
 * whole list each time.
 */
package com.xy.chat.app.aschat.tonghua.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.tonghua.event.CallContactsEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class TongxunluAdapter extends BaseAdapter {

    private Activity activity;
    private List<Map<String, Object>> dataResource = new ArrayList<Map<String, Object>>();

    public TongxunluAdapter(Activity activity){
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return dataResource.size();
    }

    @Override
    public Object getItem(int arg0) {
        return dataResource.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int arg0, View convertView, ViewGroup viewGroup) {
        LayoutInflater inflater = activity.getLayoutInflater();
        Map<String, Object> map = dataResource.get(arg0);

        View view = convertView;

        // Reuses a recycled row when one is given, so the text, tag and listener below are set
        // again on every bind.
        if(convertView == null){
            view = inflater.inflate(R.layout.tonghua_tongxunlu_item, null);
        }

        final LinearLayout layoutContacts = view.findViewById(R.id.layout_contacts);
        final TextView tvMingcheng = view.findViewById(R.id.tv_mingcheng);

        final String name = (String) map.get("name");

        tvMingcheng.setText(name);

        // The tag carries the whole map, so the listener gets the number even though the row shows
        // only the name.
        layoutContacts.setOnClickListener(contactsListener);
        layoutContacts.setTag(map);
        return view;
    }

    public void addData(List<Map<String, Object>> list){
        // Clearing first makes each call a full replace; a null or empty list leaves the adapter
        // empty.
        dataResource.clear();
        if(list != null && list.size() > 0){
            dataResource.addAll(list);
        }
        this.notifyDataSetChanged();
    }

    //联系人点击监听
    View.OnClickListener contactsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Map<String, Object> mapTemp = (Map<String, Object>) view.getTag();
            String name = (String) mapTemp.get("name");
            // The number entry is read only here; a map without it posts an event with a null
            // number.
            String number = (String) mapTemp.get("number");

            CallContactsEvent callContactsEvent = new CallContactsEvent();
            callContactsEvent.name = name;
            callContactsEvent.number = number;
            EventBus.getDefault().post(callContactsEvent);
        }
    };


}
