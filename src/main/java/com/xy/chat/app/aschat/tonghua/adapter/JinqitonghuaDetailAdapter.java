/*
 * Shows a paged list of call records for one virtual number and lets the user redial or delete a
 * record. firstPage empties the list and resets the page counter, then nextPage posts the next
 * page number with a page size of 20 to the cdr list endpoint. The success callback takes
 * currentPage and totalPage from the response, builds one map per record and passes the maps to
 * addData, which appends them on the UI thread. getView reads the same map keys that nextPage
 * writes, so the two must stay in step. Each row carries its record map as a tag, and the click
 * and long-click listeners read the number or id from that tag.
 */
package com.xy.chat.app.aschat.tonghua.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.NetworkStatusManager;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.service.PhoneBroadcastReceiver;
import com.xy.chat.app.aschat.tonghua.fragment.CallerActivity;
import com.xy.chat.app.aschat.util.MultipleClickUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.PermissionUtils;
import com.xy.chat.app.aschat.util.TanchuangUtils;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JinqitonghuaDetailAdapter extends BaseAdapter {

    private Activity activity;
    private List<Map<String, Object>> dataResource = new ArrayList<Map<String, Object>>();
    private String virtualNumber;
    private RefreshLayout refreshLayout;
    /**
     * Pages already requested; 0 means none, and nextPage increments it before sending, so the
     * first request asks for page 1.
     */
    private int currentPage = 0;				//当前显示页号
    private int totalPage = 0;					//总页数
    /**
     * Container holding layout_nothing and tv_nothing, which nextPage and addData show or hide as
     * the empty-list placeholder.
     */
    private View viewTemp;

    /**
     * Only stores references; no data loads until firstPage or nextPage is called.
     */
    public JinqitonghuaDetailAdapter(Activity activity, View viewTemp, RefreshLayout refreshLayout, String virtualNumber){
        this.activity = activity;
        this.viewTemp = viewTemp;
        this.refreshLayout = refreshLayout;
        this.virtualNumber = virtualNumber;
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
    public View getView(int index, View convertView, ViewGroup viewGroup) {
        LayoutInflater inflater = activity.getLayoutInflater();
        Map<String, Object> map = dataResource.get(index);

        // A recycled row is reused, so every field below is reset on each bind rather than only
        // when the row is new.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.jinqitonghua_detail_item, null);
        }

        TextView tvPhone = (TextView) convertView.findViewById(R.id.tv_phone);
        TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time);
        ImageView ivDirection = (ImageView) convertView.findViewById(R.id.iv_dahuojie);
        TextView tvDuration = (TextView) convertView.findViewById(R.id.tv_shichang);

        String virtualNumber = (String) map.get("virtualNumber");
        String direction = (String) map.get("direction");
        String endTime = (String) map.get("endTime");
        String duration = (String) map.get("duration");
        String status = (String) map.get("status");

        tvPhone.setText(virtualNumber);
        tvTime.setText(endTime);
        tvDuration.setText(duration);

        // direction and status must be non-null strings; nextPage fills them with getString, which
        // returns a string or throws. A direction matching none of the three labels leaves the
        // icon from the row's previous use.
        if(direction.equals("呼出")){
            ivDirection.setImageResource(R.drawable.ic_outgoing_call);
        }else if(direction.equals("呼入")){
            ivDirection.setImageResource(R.drawable.ic_incoming_call);
        }else if(direction.equals("呼叫转移")){
            ivDirection.setImageResource(R.drawable.hujiaozhuanyi);
        }

        // Resets the number color on every bind so a recycled row that showed a missed call does
        // not keep the delText color.
        tvPhone.setTextColor(activity.getResources().getColor(R.color.basicFontColor));
        // For BUSY, NO_ANSWER and CANCELED, a record that is not outgoing gets the weijie icon and
        // the delText color, while an outgoing one keeps its icon and gets the not-connected text
        // as its duration. Only BUSY on a non-outgoing record also replaces the duration. Example:
        // NO_ANSWER on an incoming record gives the weijie icon and a red number, and keeps the
        // server's duration text.
        if(status.equals("BUSY")){
            if(!direction.equals("呼出")){
                ivDirection.setImageResource(R.drawable.weijie);
                tvPhone.setTextColor(activity.getResources().getColor(R.color.delText));
                tvDuration.setText("拒接");
            }else{
                tvDuration.setText("未接通");
            }
        }else if(status.equals("NO_ANSWER")){
            if(!direction.equals("呼出")){
                ivDirection.setImageResource(R.drawable.weijie);
                tvPhone.setTextColor(activity.getResources().getColor(R.color.delText));
            }else{
                tvDuration.setText("未接通");
            }
        }else if(status.equals("CANCELED")){
            if(!direction.equals("呼出")){
                ivDirection.setImageResource(R.drawable.weijie);
                tvPhone.setTextColor(activity.getResources().getColor(R.color.delText));
            }else{
                tvDuration.setText("未接通");
            }
        }


        // Both listeners find the record through this tag; because rows are recycled, the tag is
        // reset on every bind.
        convertView.setTag(map);
        convertView.setOnClickListener(callListener);
        convertView.setOnLongClickListener(deleteListener);
        return convertView;
    }

    View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Checks run in this order and each returns early: network flag, repeat-click guard,
            // record permission, an ongoing SIP or system phone call, and a release less than 200
            // ms ago. Only then does it dial.
            if (!NetworkStatusManager.connected) {
                TanchuangUtils.tipsWindow("提示", "当前网络不可用，请检查你的网络设置");
                return;
            }

            if (!MultipleClickUtils.isMultiple()) {
                return;
            }

            if(PermissionUtils.permissionRecord(ApplicationContext.getCurrentActivity()) == false){
                return;
            }

            try {
                if (CallManager.getInstance().inCalling() || PhoneBroadcastReceiver.isPhoneOnCalling) {
                    Toast.makeText(ApplicationContext.getCurrentActivity(), "通话中,稍后再试", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // 上次通话刚结束时忽略点击
                    if (CallerActivity.lastCallReleaseTime != null) {
                        // Example: release at time t and a click at t+150 ms gives a difference of
                        // 150, which is not more than 200, so the click is dropped; a click at
                        // t+250 ms dials.
                        if (new Date().getTime() - CallerActivity.lastCallReleaseTime.getTime() <= 200) {
                            return;
                        }
                    }
                    Map<String, Object> mapTemp = (Map<String, Object>) view.getTag();
                    String virtualNumber = (String)mapTemp.get("virtualNumber");
                    // Dials the number stored in the record, not this adapter's virtualNumber
                    // field. An exception from any step inside the try shows the failure toast
                    // instead.
                    CallManager.getInstance().make(virtualNumber);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ApplicationContext.getCurrentActivity(), "拨打失败", Toast.LENGTH_LONG).show();
            }

        }
    };

    //删除监听器
    View.OnLongClickListener deleteListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // nextPage stores id as a Long, so this cast unboxes it; a map without an id entry
            // would fail here.
            final Map<String, Object> mapTemp = (Map<String, Object>) view.getTag();
            final long recordId = (long)mapTemp.get("id");
            // The confirm branch posts the id to the cdr delete endpoint. The row is removed only
            // after the server succeeds; on failure the dialog just closes and the list stays
            // unchanged.
            TipsUtils.tips(true, null, null, null, "是否删除该记录?", new TipsListener() {

                @Override
                public void define() {
                    RestClient restClient = RestClient.getInstance();
                    String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/cdr/del";
                    String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("id", recordId);
                    restClient.postAsyn(url, map, token, new CallbackSuccess() {
                        @Override
                        public void callback(JSONObject resp) {
                            // The removal and refresh are posted to the UI thread so that the
                            // adapter's data changes only there.
                            ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TipsUtils.destroy();
                                    dataResource.remove(mapTemp);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }, new CallbackFail() {
                        @Override
                        public void callback(Exception e) {
                            ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TipsUtils.destroy();
                                }
                            });
                        }
                    });
                }

                @Override
                public void cancel() {
                    TipsUtils.destroy();
                }
            });
            // Returning true consumes the long press, so the click listener does not also dial
            // after a delete prompt.
            return true;
        }
    };


    /**
     * 重载第一页
     */
    public void firstPage(){
        // Clears and refreshes before the reload so old rows vanish while the request is still
        // running; currentPage drops to 0 so nextPage asks for page 1.
        if(dataResource != null && dataResource.size() > 0){
            dataResource.clear();
            notifyDataSetChanged();
        }
        currentPage = 0;
        nextPage();
    }

    /**
     * 加载数据
     * 加载下一页
     */
    public void nextPage(){
        // The loading dialog is closed in both the success and failure callbacks.
        TipsUtils.dialogLoadingShow(activity, null, false);
        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/cdr/list";
        RestClient restClient = RestClient.getInstance();
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());

        // Incremented before the request so the body carries the page being fetched; the failure
        // callback decrements it, so a retry asks for the same page. Example: 2 becomes 3 for the
        // request, and a failure brings it back to 2.
        currentPage ++;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("page", currentPage);
        map.put("pageSize", 20);
        map.put("virtualNumber", virtualNumber);
        restClient.postAsyn(url, map, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject response) throws Exception {
                // Posted before parsing, so the loader stops even if a missing field below makes
                // the callback throw.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipsUtils.dialogLoadingClose();
                        refreshLayout.finishLoadMore(2000);
                    }
                });
                int totalPage = response.getInt("totalPage");
                int pageNum = response.getInt("pageNum");
                // The server's pageNum replaces the local count, so the next call continues from
                // the page the server reports.
                currentPage = pageNum;
                JinqitonghuaDetailAdapter.this.totalPage = totalPage;
                JSONArray jsonArray = response.getJSONArray("data");
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                // addData is reached only for a non-empty page; if any record lacks a field,
                // getString throws and none of that page is added.
                if(jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        long id = jsonArray.getJSONObject(i).getLong("id");
                        String virtualNumber = jsonArray.getJSONObject(i).getString("virtualNumber");
                        String endTime = jsonArray.getJSONObject(i).getString("endTime");
                        String duration = jsonArray.getJSONObject(i).getString("duration");
                        String direction = jsonArray.getJSONObject(i).getString("direction");
                        String status = jsonArray.getJSONObject(i).getString("status");

                        map.put("id", id);
                        map.put("virtualNumber", virtualNumber);
                        map.put("endTime", endTime);
                        map.put("duration", duration);
                        map.put("direction", direction);
                        map.put("status", status);

                        list.add(map);
                    }

                    addData(list);
                }else{
                    // The placeholder appears only when nothing is loaded yet. Example: if page 1
                    // held 20 rows and page 2 comes back empty, the 20 rows stay and no
                    // placeholder shows.
                    if(dataResource == null || dataResource.size() == 0) {
                        //没有数据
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
            public void callback(Exception exception) {
                // Undoes the increment made before the request, since that page was not loaded.
                currentPage--;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
                        TipsUtils.dialogLoadingClose();
                        refreshLayout.finishLoadMore(false);
                    }
                });
            }
        });
    }

    /**
     * 给适配器中添加数据
     * @param list
     */
    public void addData(List<Map<String, Object>> list){
        // Appends on the UI thread because nextPage calls this from its network callback. A
        // non-empty list also hides the placeholder; an empty or null list only triggers a
        // refresh.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(list != null && list.size() > 0){
                    dataResource.addAll(list);
                    viewTemp.findViewById(R.id.layout_nothing).setVisibility(View.GONE);
                }
                JinqitonghuaDetailAdapter.this.notifyDataSetChanged();
            }
        });
    }
}
