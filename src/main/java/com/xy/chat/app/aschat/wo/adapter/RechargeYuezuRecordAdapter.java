/*
 * Loads the user's payment records page by page and lists them with a status label. nextPage posts
 * page and a page size of 20. On success it copies the server's page counters and turns each
 * record into a map. On the UI thread it then appends the maps via addData and posts a
 * RechargeYuezuRecordFragment.RechargeRecordEvent on the default EventBus. isLoadMore compares the
 * same counters so a caller can decide whether to call nextPage again. Rows with status 0 get a
 * click listener that opens an ExceptionHandleFragment from the row's map, which is held as the
 * view tag.
 */
package com.xy.chat.app.aschat.wo.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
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
import com.xy.chat.app.aschat.wo.fragment.ExceptionHandleFragment;
import com.xy.chat.app.aschat.wo.fragment.RechargeYuezuRecordFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeYuezuRecordAdapter extends BaseAdapter {
    private Activity activity;
    private List<Map<String,Object>> datasource = new ArrayList<>();

    /**
     * Page counters copied from the last successful response; currentPage is also advanced locally
     * before each request.
     */
    private int total = 0;
    private int currentPage = 0;
    private int totalPage = 0;

    public RechargeYuezuRecordAdapter(Activity activity){
        this.activity = activity;
    }

    /**
     * Resetting to zero makes the next request ask for page 1.
     */
    public void firstPage(){
        currentPage = 0;
        nextPage();
    }

    public void nextPage(){
        GatewayManager manager = GatewayManager.getInstance();
        String url = manager.getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
        url += "/api/v1/user/pay/list";
        RestClient rest = RestClient.getInstance();
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        // Advanced before the call and decremented again by the failure callback.
        currentPage += 1;
        Map<String,Object> map = new HashMap<>();
        map.put("page",currentPage);
        map.put("pageSize",20);
        rest.postAsyn(url, map, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject data) throws Exception {
                // The three counters must be present; a missing one throws before any row is
                // added, and no event is posted.
                int total = data.getInt("totalRecord");
                int totalPage = data.getInt("totalPage");
                int currentPage = data.getInt("pageNum");
                RechargeYuezuRecordAdapter.this.total = total;
                RechargeYuezuRecordAdapter.this.currentPage = currentPage;
                RechargeYuezuRecordAdapter.this.totalPage = totalPage;
                JSONArray array = data.getJSONArray("data");
                final List<Map<String,Object>> listTemp = new ArrayList<>();
                // An empty or missing array still falls through to the UI-thread block, so the
                // adapter is notified and the event is posted with no new rows.
                if(array != null && array.length() > 0) {
                    for(int i = 0; i < array.length(); i++){
                        Map<String,Object> map = new HashMap<>();
                        double money = array.getJSONObject(i).getDouble("money");
                        String createTime = array.getJSONObject(i).getString("createTime");
                        // The status is read as an int and stored as an Integer under "status",
                        // which getView unboxes.
                        int jinzhuBuyAmount = array.getJSONObject(i).getInt("status");
                        String projectName = array.getJSONObject(i).getString("projectName");
                        String transactionId = array.getJSONObject(i).getString("transactionId");
                        map.put("projectName",projectName);
                        map.put("createTime",createTime);
                        map.put("status",jinzhuBuyAmount);
                        map.put("money",money);
                        map.put("transactionId",transactionId);
                        listTemp.add(map);
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addData(listTemp);
                        // Posted after addData, so subscribers find the new rows already in the
                        // adapter.
                        EventBus.getDefault().post(new RechargeYuezuRecordFragment.RechargeRecordEvent());
                    }
                });
            }
        }, new CallbackFail() {
            @Override
            public void callback(Exception e) {
                // Undoes the increment so the next call repeats the failed page; the user gets no
                // message.
                RechargeYuezuRecordAdapter.this.currentPage -= 1;
            }
        });
    }

    /**
     * Does not switch threads, so callers must call it on the UI thread; nextPage does this
     * through runOnUiThread.
     */
    public void addData(List<Map<String,Object>> list){
        if(list != null && list.size() > 0){
            datasource.addAll(list);
        }
        RechargeYuezuRecordAdapter.this.notifyDataSetChanged();
    }

    /**
     * 是否还能请求更多数据
     * @return 是/否
     */
    public boolean isLoadMore(){
        // For example, after page 2 of 3 this returns true, and after page 3 of 3 it returns
        // false. Before any response both counters are 0, so it returns false.
        if(currentPage < totalPage)return true;
        return false;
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
        final Map<String,Object> map = datasource.get(position);
        if(convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.wo_chongzhi_yuezu_jilu_item,null);
        }

        TextView content = (TextView)convertView.findViewById(R.id.content);
        TextView createTime = (TextView)convertView.findViewById(R.id.createTime);
        TextView textViewStatus = (TextView) convertView.findViewById(R.id.status);
        TextView tvMoeny = (TextView) convertView.findViewById(R.id.money);

        String sContent = (String)map.get("projectName");
        String sCreateTime = (String)map.get("createTime");
        double money = (Double)map.get("money");

        int status = (Integer)map.get("status");

        // Cleared first because rows are recycled; otherwise a row reused for a finished record
        // could keep the pay listener and another record's map.
        textViewStatus.setOnClickListener(null);
        textViewStatus.setTag(null);
        // Only status 0 is clickable and carries its map as the tag for handleStatusListener; 1,
        // -1 and -2 show fixed labels.
        if(status == 0){
            textViewStatus.setText("去支付");
            textViewStatus.setOnClickListener(handleStatusListener);
            textViewStatus.setTag(map);
        }else if(status == 1){
            textViewStatus.setText("已完成");
        }else if(status == -1){
            textViewStatus.setText("支付失败");
        }else if(status == -2){
            textViewStatus.setText("已取消");
        }

        content.setText(sContent);
        createTime.setText(sCreateTime);
        // For example, 12.5 shows as ¥12.5 and 3 shows as ¥3.0.
        tvMoeny.setText("¥"+money);
        return convertView;
    }

    /**
     * Reads "id" and "status" from the tag map into a Bundle, then shows ExceptionHandleFragment
     * on the current activity's FragmentManager, tagged with the fragment's simple class name.
     */
    View.OnClickListener handleStatusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Map<String,Object> map = (Map<String,Object>)v.getTag();
            long transactionId = (long)map.get("id");
            int status = (int)map.get("status");
            ExceptionHandleFragment fragment = new ExceptionHandleFragment();
            Bundle b = new Bundle();
            b.putLong("id", transactionId);
            b.putInt("status",status);
            fragment.setArguments(b);
            FragmentManager fm = ApplicationContext.getCurrentActivity().getFragmentManager();
            fragment.show(fm, ExceptionHandleFragment.class.getSimpleName());
        }
    };
}
