/*
 * Loads balance-change records page by page from the API gateway and shows each one as a row in a
 * list. firstPage clears the rows and restarts at page 1, and nextPage asks for the next 20-record
 * page. When a reply arrives, its rows are appended on the UI thread and a YueHistoryEvent is
 * posted. That event is also posted on failure, so a listener hears back either way. The server's
 * paging figures replace the local counters, and isLoadMore compares them to tell whether another
 * nextPage call has anything left to fetch.
 */
package com.xy.chat.app.aschat.wo.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.wo.fragment.YueHistoryFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class YueHistoryAdapter extends BaseAdapter {
    private List<Map<String , Object>> datasource = new ArrayList<>();
    private Activity activity;

    /**
     * After each successful reply, total, currentPage and totalPage hold the server's totalRecord,
     * pageNum and totalPage; currentPage is also raised before each request and lowered again on
     * failure.
     */
    private int total = 0 , currentPage = 0 , totalPage = 0;

    public YueHistoryAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The page counter is reset and rows already in datasource are cleared, and nextPage then
     * asks for page 1.
     */
    public void firstPage(){
        // Notifying here empties the visible list at once, before the reply for the first page
        // arrives.
        datasource.clear();
        notifyDataSetChanged();
        currentPage = 0;
        nextPage();
    }

    public void nextPage(){
        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/balance/log/list";
        RestClient restClient = RestClient.getInstance();
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        // The counter is raised before the request is sent, so after firstPage the request asks
        // for page 1 with 20 records per page.
        currentPage = currentPage + 1;
        Map<String, Object> params = new HashMap<>();
        params.put("page", currentPage);
        params.put("pageSize", 20);

        restClient.postAsyn(url, params, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject data) throws Exception {
                int totalRecord = data.getInt("totalRecord");
                int totalPage = data.getInt("totalPage");
                int pageNum = data.getInt("pageNum");

                YueHistoryAdapter.this.total = totalRecord;
                // The server's pageNum overwrites the counter that was raised locally, so the next
                // nextPage call continues from the page the server reports.
                YueHistoryAdapter.this.currentPage = pageNum;
                YueHistoryAdapter.this.totalPage = totalPage;

                JSONArray array = data.getJSONArray("data");
                final List<Map<String , Object>> listTemp = new ArrayList<>();

                // An empty or missing array still reaches addData as an empty list, which appends
                // nothing but still refreshes the view and fires the event.
                if(array != null && array.length() > 0){
                    for(int i = 0 ; i < array.length() ; ++i){
                        Map<String , Object> item = new HashMap<>();

                        double amount = array.getJSONObject(i).getDouble("amount");
                        double currentBalance = array.getJSONObject(i).getDouble("currentBalance");
                        String createTime = array.getJSONObject(i).getString("createTime");
                        String remark = array.getJSONObject(i).getString("remark");

                        item.put("amount" , amount);
                        item.put("currentBalance" , currentBalance);
                        item.put("remark" , remark);
                        item.put("createTime" , createTime);

                        listTemp.add(item);
                    }
                }

                // Rows are appended and the adapter is notified only inside runOnUiThread, so the
                // list behind the view changes on the UI thread whichever thread runs this
                // callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        YueHistoryAdapter.this.addData(listTemp);
                        EventBus.getDefault().post(new YueHistoryFragment.YueHistoryEvent());
                    }
                });
            }
        }, new CallbackFail() {
            @Override
            public void callback(Exception exception) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Undoing the increment lets a retry ask for the same page: if the request
                        // for page 2 fails, currentPage goes back to 1 and the next nextPage asks
                        // for page 2 again.
                        YueHistoryAdapter.this.currentPage = YueHistoryAdapter.this.currentPage - 1;
                        EventBus.getDefault().post(new YueHistoryFragment.YueHistoryEvent());
                    }
                });
            }
        });
    }

    public void addData(List<Map<String , Object>> list){
        if(list != null && list.size() > 0){
            datasource.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * With totalPage 3, this returns true after pages 1 and 2 and false once page 3 has loaded;
     * before the first reply totalPage is 0, so it returns false.
     */
    public boolean isLoadMore(){
        return currentPage < totalPage;
    }

    @Override
    public int getCount() {
        return datasource.size();
    }

    @Override
    public Object getItem(int position) {
        return datasource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String , Object> item = datasource.get(position);

        // Only a null convertView is inflated; a recycled row is reused, and all four fields are
        // overwritten below, so no text from its earlier row remains.
        if(convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.wo_yue_mingxi_item , null);
        }

        TextView recharge_amount = (TextView) convertView.findViewById(R.id.recharge_amount);
        TextView current_balance = (TextView) convertView.findViewById(R.id.current_balance);
        TextView remark = (TextView) convertView.findViewById(R.id.remark);
        TextView createTime = (TextView) convertView.findViewById(R.id.createTime);

        // The casts rely on nextPage having stored amount and currentBalance as doubles; a value
        // of 12.5 is shown as "12.5元" and 10 as "10.0元".
        double amount = (double) item.get("amount");
        double balance = (double) item.get("currentBalance");
        String remarkStr = (String) item.get("remark");
        String createTimeStr = (String) item.get("createTime");

        recharge_amount.setText(amount + "元");
        current_balance.setText(balance + "元");
        remark.setText(remarkStr);
        createTime.setText(createTimeStr);

        return convertView;
    }
}
