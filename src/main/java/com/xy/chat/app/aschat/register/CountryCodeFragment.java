/*
 * Full-screen dialog listing country names with their dialling codes; tapping a row posts that
 * row's code on the default EventBus through postCode and closes the dialog. The list pairs two
 * string arrays by index, so they must be in the same order and there must be at least as many
 * codes as names. A subclass changes only postCode to post a different event for the same pick.
 */
package com.xy.chat.app.aschat.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.event.GetCountryCodeEvent;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * 选择国家码: lists the countries and posts the picked code (e.g. "+86") in a
 * GetCountryCodeEvent, then closes.
 */
public class CountryCodeFragment extends MatchParentDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.core_list_dialog, container, false);
        ((TextView) view.findViewById(R.id.tv_core_title)).setText(R.string.country_code_title);
        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        String[] names = getResources().getStringArray(R.array.country_code_names);
        final String[] codes = getResources().getStringArray(R.array.country_code_values);
        // Each row is name, two spaces, code; for example name X with code "+86" shows as "X
        // +86".
        String[] rows = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            rows[i] = names[i] + "  " + codes[i];
        }

        ListView listView = view.findViewById(R.id.lv_core_list);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes rows, which follow codes one to one, so codes[position] is the
                // picked code.
                postCode(codes[position]);
                dismiss();
            }
        });
        return view;
    }

    /**
     * Overridable, so a subclass can post its own event type for the same pick.
     */
    protected void postCode(String code) {
        GetCountryCodeEvent event = new GetCountryCodeEvent();
        event.code = code;
        EventBus.getDefault().post(event);
    }
}
