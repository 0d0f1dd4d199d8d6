/*
 * Lists the user's virtual-number applications with their review status. loadData posts an empty
 * body to the virtualnumber list endpoint and turns each data entry into a map of five string
 * fields. addData appends those maps on the UI thread; an empty response shows the placeholder in
 * viewTemp instead. getView turns each status into a label, a color and a choice of detail block.
 * Each loadData call appends the returned list to whatever is already held.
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
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TanchuangUtils;
import com.xy.chat.app.aschat.util.TipsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShenqingZhuangtaiAdapter extends BaseAdapter {

    private Activity activity;
    private List<Map<String, Object>> dataResource = new ArrayList<Map<String, Object>>();
    private View viewTemp;

    public ShenqingZhuangtaiAdapter(Activity activity, View viewTemp){
        this.activity = activity;
        this.viewTemp = viewTemp;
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
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        LayoutInflater inflater = activity.getLayoutInflater();
        Map<String, Object> map = dataResource.get(i);

        View view = convertView;


        // The row may be recycled, so both detail blocks are hidden below before one is shown
        // again.
        if(view == null){
            view = inflater.inflate(R.layout.shenqingzhuangtai_item, null);
        }

        LinearLayout layoutSuccess = (LinearLayout) view.findViewById(R.id.layout_success);
        LinearLayout layoutFail = (LinearLayout) view.findViewById(R.id.layout_fail);
        TextView tvShenqingshijian = (TextView) view.findViewById(R.id.tv_shenqingshijian);
        TextView tvDangqianzhuangtai = (TextView) view.findViewById(R.id.tv_dangqianzhuangtai);
        TextView tvShenheshijian = (TextView) view.findViewById(R.id.tv_shenheshijian);
        TextView tvShenheshijian_fail = view.findViewById(R.id.tv_shenheshijian_fail);
        TextView tvShibaiyuanyin = view.findViewById(R.id.tv_shibaiyuanyin);
        TextView tvXunihaoma = view.findViewById(R.id.tv_xunihaoma);

        String createTime = (String) map.get("createTime");
        String status = (String) map.get("status");
        String finishTime = (String) map.get("finishTime");
        String comment = (String) map.get("comment");
        String virtualNumber = (String) map.get("virtualNumber");

        layoutSuccess.setVisibility(View.GONE);
        layoutFail.setVisibility(View.GONE);

        tvShenqingshijian.setText("申请时间：" + createTime);
        // The failure label and delText color are the defaults: FAILED and any status other than
        // PENDING, SUCCEED or EXPIRED get them. EXPIRED changes the label but keeps delText.
        // Example: EXPIRED shows the expired label in delText, with the success block.
        String statusStr = "审核失败";
        int statusColor = R.color.delText;
        if(status.equals("PENDING")){
            statusStr = "待审核";
            statusColor = R.color.blueText;
        }else if(status.equals("SUCCEED")){
            statusStr = "审核通过";
            statusColor = R.color.greenonion;
        }else if(status.equals("EXPIRED")){
            statusStr = "号码过期";
        }
        tvDangqianzhuangtai.setText(statusStr);
        tvDangqianzhuangtai.setTextColor(ApplicationContext.getCurrentActivity().getResources().getColor(statusColor));

        // SUCCEED and EXPIRED show the review time and the number, and FAILED shows the review
        // time and the reason. PENDING and unknown statuses leave both blocks hidden.
        if(status.equals("SUCCEED")){
            layoutSuccess.setVisibility(View.VISIBLE);
            tvShenheshijian.setText("审核时间：" + finishTime);
            tvXunihaoma.setText("电话号码：" + virtualNumber);
        }else if(status.equals("FAILED")){
            layoutFail.setVisibility(View.VISIBLE);
            tvShenheshijian_fail.setText("审核时间：" + finishTime);
            tvShibaiyuanyin.setText("失败原因：" + comment);
        }else if(status.equals("EXPIRED")){
            layoutSuccess.setVisibility(View.VISIBLE);
            tvShenheshijian.setText("审核时间：" + finishTime);
            tvXunihaoma.setText("电话号码：" + virtualNumber);
        }

        return view;
    }

    /**
     * 加载数据
     */
    public void loadData(){
        TipsUtils.dialogLoadingShow(activity, null, false);
        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/virtualnumber/list";
        RestClient restClient = RestClient.getInstance();
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());

        Map<String, Object> map = new HashMap<String, Object>();
        restClient.postAsyn(url, map, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject response) throws Exception {
                // If any entry lacks one of the five fields, getString throws before addData runs,
                // so nothing from that response is added.
                TipsUtils.dialogLoadingClose();
                JSONArray jsonArray = response.getJSONArray("data");
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                if(jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        String createTime = jsonArray.getJSONObject(i).getString("createTime");
                        String status = jsonArray.getJSONObject(i).getString("status");
                        String finishTime = jsonArray.getJSONObject(i).getString("finishTime");
                        String comment = jsonArray.getJSONObject(i).getString("comment");
                        String virtualNumber = jsonArray.getJSONObject(i).getString("virtualNumber");

                        map.put("createTime", createTime);
                        map.put("status", status);
                        map.put("finishTime", finishTime);
                        map.put("comment", comment);
                        map.put("virtualNumber", virtualNumber);

                        list.add(map);
                    }

                    addData(list);
                }else{
                    //没有数据
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewTemp.findViewById(R.id.layout_nothing).setVisibility(View.VISIBLE);
                            TextView tvNothing = (TextView) viewTemp.findViewById(R.id.tv_nothing);
                            tvNothing.setText("没有任何申请记录");
                        }
                    });

                }
            }
        }, new CallbackFail() {
            @Override
            public void callback(Exception exception) {
                // On failure the dialog closes and the exception message is shown in a popup; the
                // list stays as it was.
                TipsUtils.dialogLoadingClose();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TanchuangUtils.dialogShow("提示", exception.getMessage());
                    }
                });
            }
        });
    }

    /**
     * 给适配器中添加
     * @param list
     */
    private void addData(List<Map<String, Object>> list){
        // Runs on the UI thread because loadData calls it from its network callback; a null or
        // empty list only triggers a refresh.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(list != null && list.size() > 0){
                    dataResource.addAll(list);
                }
                ShenqingZhuangtaiAdapter.this.notifyDataSetChanged();

            }
        });
    }
}
