/*
 * Shows the device contacts in a full-screen dialog and filters them by name as the user types.
 * initAdapter attaches a TongxunluAdapter and hands it the full result of
 * ContactsUtils.getContacts(). On each change in the search text, the contacts are read again. The
 * adapter then gets either the full list, when the query is empty, or only the entries whose
 * "name" contains the query. Submitting the query does nothing more. The back controls dismiss the
 * dialog.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.tonghua.adapter.TongxunluAdapter;
import com.xy.chat.app.aschat.util.ContactsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TongxunluFragment extends MatchParentDialogFragment {

    private View viewTemp;

    private TongxunluAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initAdapter and events both look up their views inside viewTemp, so it is set first.
        viewTemp = inflater.inflate(R.layout.tonghua_tongxunlu, null);
        initAdapter();
        events();
        return viewTemp;
    }

    private void initAdapter(){
        ListView listView = (ListView) viewTemp.findViewById(R.id.lv_tongxunlu);
        adapter = new TongxunluAdapter(getActivity());
        listView.setAdapter(adapter);
        // The first fill is the full contact list, with no filtering.
        adapter.addData(ContactsUtils.getContacts());
    }

    private void events(){
        ((TextView)viewTemp.findViewById(R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ((ImageView)viewTemp.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((SearchView)viewTemp.findViewById(R.id.sv_searchTongxunlu)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled; filtering already happens as the
                // text changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query, such as after the box is cleared, gives the adapter the full
                // list again.
                if(TextUtils.isEmpty(newText)){
                    adapter.addData(ContactsUtils.getContacts());
                } else {
                    // The contacts are read fresh on each keystroke, not kept from the first load.
                    List<Map<String,Object>> list = ContactsUtils.getContacts();
                    List<Map<String,Object>> target = new ArrayList<>();
                    // A null or empty contact list leaves target empty, so the adapter is given an
                    // empty list.
                    if(list != null && list.size() > 0){
                        for(int i = 0;i < list.size();i++){
                            Map<String,Object> map = list.get(i);
                            // This is a case-sensitive substring match on the "name" value: the
                            // query "an" matches "Zhang" but not "AN".
                            if(((String) map.get("name")).indexOf(newText)>=0){
                                target.add(map);
                            }
                        }
                    }
                    // The adapter gets only the matches, in the order getContacts returned them.
                    adapter.addData(target);
                }
                return true;
            }
        });
    }


}
