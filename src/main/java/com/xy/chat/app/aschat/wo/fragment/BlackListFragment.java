/*
 * Full-screen dialog that lists blocked users. When the view is created, init binds a ListView to
 * a BlackListAdapter and posts a queryBlackList request with the stored token. On success, each
 * JSON entry's id and nickname are copied into a map, and the resulting list goes to the adapter.
 * On failure, a toast is shown on the UI thread if the fragment still has an activity. Both back
 * controls only dismiss the dialog.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.wo.adapter.BlackListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlackListFragment extends MatchParentDialogFragment{

    private View view;
    private BlackListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's returned view is discarded; this fragment returns its own inflated
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.wo_heimingdan, container, false);
        // The view field must be assigned before init and events, because both look up children
        // through it.
        init();
        events();
        return view;
    }

    private void init(){
        ListView listView = (ListView) view.findViewById(R.id.listview_blackList);
        adapter = new BlackListAdapter(getActivity());
        listView.setAdapter(adapter);
        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/extend/queryBlackList";
        RestClient restClient = RestClient.getInstance();
        Map<String, Object> map = new HashMap<>();
        // The request asks for page 1 with a page size of 0, and whatever the data array holds is
        // shown, with no further paging.
        map.put("page", 1);
        map.put("pageSize", 0);
        String token = MySharedPreferences.getToken(getActivity());
        restClient.postAsyn(url, map, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject responseObject) throws Exception {
                // If the data key is missing, getJSONArray throws out of the callback, and the
                // adapter is left unchanged.
                JSONArray array = responseObject.getJSONArray("data");
                // An empty array skips setData, so the list keeps its current contents, which
                // start out empty from the new adapter.
                if(null != array && array.length() > 0){
                    List<Map<String, Object>> data = new ArrayList<>();
                    for(int i = 0 ; i < array.length(); i++){
                        // Each entry becomes a map keyed "id" (long) and "nickname"; for example,
                        // {"id":7,"nickname":"a"} yields {id=7, nickname="a"}.
                        Map<String, Object> map = new HashMap<>();
                        JSONObject json = (JSONObject) array.get(i);
                        // A missing id or nickname in any entry throws and aborts the whole list,
                        // not just that row.
                        long id = json.getLong("id");
                        String nickname = json.getString("nickname");
                        map.put("id", id);
                        map.put("nickname", nickname);
                        data.add(map);
                    }
                    adapter.setData(data);
                }
            }
        }, new CallbackFail() {
            @Override
            public void callback(Exception exception) {
                // A failed request prints the message, tells the user and leaves the list as it was.
                System.out.println(exception.getMessage());
                // The fragment may be detached by the time the request fails, so a null activity
                // skips the toast.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "获取黑名单失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    private void events(){
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
