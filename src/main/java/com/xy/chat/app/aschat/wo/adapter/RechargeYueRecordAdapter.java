/*
 * Loads the user's balance records page by page from the API gateway and shows them as list rows.
 * nextPage posts the page number and a page size of 20. Its success callback turns each returned
 * record into a map, which addData appends on the UI thread, and getView renders one map per row.
 * currentPage is shared by the request and both callbacks: it is advanced before the call,
 * replaced by the server's pageNum on success and rolled back on failure. Both callbacks close the
 * loading dialog and the refresh layout's load-more state from the UI thread.
 */
package com.xy.chat.app.aschat.wo.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeYueRecordAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Root view that holds the empty-state layout; it is shown only when a request returns no rows
     * and nothing has been loaded yet.
     */
    private View viewTemp;
    private RefreshLayout refreshLayout;
    /**
     * Rows in display order; each map holds cause, createTime, status, amount (as Double) and
     * transactionId as read from the response.
     */
    private List<Map<String,Object>> datasource = new ArrayList<>();

    /**
     * Last page requested, or last page confirmed by the server; zero means the next request asks
     * for page 1.
     */
    private int currentPage = 0;
    private int totalPage = 0;

    public RechargeYueRecordAdapter(Activity activity,View viewTemp,RefreshLayout refreshLayout){
        this.activity = activity;
        this.viewTemp = viewTemp;
        this.refreshLayout = refreshLayout;
    }

    /**
     * Resetting to zero makes nextPage request page 1.
     */
    public void firstPage(){
        currentPage = 0;
        nextPage();
    }

    public void nextPage(){
        TipsUtils.dialogLoadingShow(activity,null,false);
        GatewayManager manager = GatewayManager.getInstance();
        String url = manager.getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
        url += "/api/v1/user/balance/list";
        RestClient rest = RestClient.getInstance();
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        // Incremented before sending so pages count from 1; requestedPage keeps this value for the
        // failure callback, e.g. with currentPage at 2 the request asks for page 3.
        currentPage += 1;
        final int requestedPage = currentPage;
        Map<String,Object> map = new HashMap<>();
        map.put("page",currentPage);
        map.put("pageSize",20);
        rest.postAsyn(url, map, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject data) throws Exception {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipsUtils.dialogLoadingClose();
                        // Passing a number ends the refresh layout's load-more state after that
                        // many milliseconds.
                        refreshLayout.finishLoadMore(2000);
                    }
                });
                data.getInt("totalRecord");
                int totalPage = data.getInt("totalPage");
                System.out.println("1qaz>>>totalPage:"+totalPage);
                // The server's pageNum replaces the local counter, so the next request continues
                // from what the server reports.
                int currentPage = data.getInt("pageNum");
                RechargeYueRecordAdapter.this.currentPage = currentPage;
                RechargeYueRecordAdapter.this.totalPage = totalPage;
                JSONArray array = data.getJSONArray("data");
                List<Map<String,Object>> listTemp = new ArrayList<>();
                // A non-empty array is converted field by field; a record missing any of the five
                // fields makes its getter throw, which ends the callback before addData runs.
                if(array != null && array.length() > 0) {
                    for(int i = 0; i < array.length(); i++){
                        Map<String,Object> map = new HashMap<>();
                        double amount = array.getJSONObject(i).getDouble("amount");
                        String createTime = array.getJSONObject(i).getString("createTime");
                        String status = array.getJSONObject(i).getString("status");
                        String cause = array.getJSONObject(i).getString("cause");

                        String transactionId = array.getJSONObject(i).getString("transactionId");
                        map.put("cause",cause);
                        map.put("createTime",createTime);
                        map.put("status",status);
                        map.put("amount",amount);
                        map.put("transactionId",transactionId);
                        listTemp.add(map);
                    }
                    addData(listTemp);
                }else{
                    // The empty-state text appears only when no rows have been shown; an empty
                    // later page leaves the existing list as it is.
                    if(datasource == null || datasource.size() == 0){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewTemp.findViewById(R.id.layout_nothing).setVisibility(View.VISIBLE);
                                TextView tvNothing = (TextView) viewTemp.findViewById(R.id.tv_nothing);
                                tvNothing.setText("没有任何记录");
                            }
                        });
                    }
                }
            }
        }, new CallbackFail() {
            @Override
            public void callback(Exception e) {
                // Rolling back to one below the requested page makes the next nextPage call ask
                // for the same page, e.g. a failed request for page 3 leaves currentPage at 2.
                currentPage = requestedPage - 1;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,e.getMessage(),Toast.LENGTH_LONG).show();
                        TipsUtils.dialogLoadingClose();
                        // false tells the refresh layout that the load did not succeed.
                        refreshLayout.finishLoadMore(false);
                    }
                });


            }
        });
    }

    /**
     * Rows are appended and notifyDataSetChanged is called on the UI thread.
     */
    public void addData(final List<Map<String,Object>> list){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty list appends nothing, but the adapter is still notified.
                if(list != null && list.size() > 0){
                    datasource.addAll(list);
                }
                RechargeYueRecordAdapter.this.notifyDataSetChanged();
            }
        });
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
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Map<String,Object> map = datasource.get(position);
        if(convertView == null){
            // Inflated with no parent; a recycled row keeps its earlier layout, and only its
            // texts, color and cause visibility are set again below.
            convertView = activity.getLayoutInflater().inflate(R.layout.wo_chongzhi_yue_jilu_item,null);
        }

        TextView createTime = (TextView)convertView.findViewById(R.id.createTime);
        TextView textViewStatus = (TextView) convertView.findViewById(R.id.status);
        TextView tvMoeny = (TextView) convertView.findViewById(R.id.money);
        TextView tvCause = (TextView) convertView.findViewById(R.id.cause);

        String cause = (String) map.get("cause");
        String sCreateTime = (String)map.get("createTime");
        final double money = (Double)map.get("amount");

        String status = (String) map.get("status");

        // Hidden first so that a recycled row which showed a FAILED record does not keep its cause
        // line; only FAILED turns it back on.
        tvCause.setVisibility(View.GONE);
        if(status.equals("PENDING")){
            textViewStatus.setText("待审核");
            // Colors are read from the current activity's resources, not from the adapter's own
            // activity.
            textViewStatus.setTextColor(ApplicationContext.getCurrentActivity().getResources().getColor(R.color.blueText));
        }else if(status.equals("SUCCEED")){
            textViewStatus.setText("充值成功");
            textViewStatus.setTextColor(ApplicationContext.getCurrentActivity().getResources().getColor(R.color.greenonion));
        }else if(status.equals("FAILED")){
            textViewStatus.setText("充值失败");
            textViewStatus.setTextColor(ApplicationContext.getCurrentActivity().getResources().getColor(R.color.delText));
            tvCause.setVisibility(View.VISIBLE);
            tvCause.setText("原因:"+cause);
        }

        createTime.setText(sCreateTime);
        // The double is concatenated as Java prints it, so an amount of 100 shows as 100.0 after
        // the label.
        tvMoeny.setText("充值金额 "+money);
        return convertView;
    }
}
