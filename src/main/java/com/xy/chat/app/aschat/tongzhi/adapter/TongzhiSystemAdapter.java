/*
 * Backs a ListView with system notices fetched page by page from the API and appended to one
 * growing list. firstPage and nextPage send the page request. The success callback stores the
 * server's paging counters, turns each JSON item into a map with id, notice and createTime, and
 * hands the list to addData, which appends it on the UI thread and notifies the view. An empty
 * result with no rows yet held reveals the host's layout_nothing panel. getView binds each row and
 * sets the row map as the tag that the shared click listener reads to show the full notice.
 */
package com.xy.chat.app.aschat.tongzhi.adapter;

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
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TongzhiSystemAdapter extends BaseAdapter{

    private Activity activity;
    /**
     * Rows accumulate across pages and nothing in this class removes them, so calling firstPage
     * again appends page 1 after the rows already held.
     */
    private List<Map<String,Object>> datasource = new ArrayList<>();

    /**
     * Root view of the host screen, searched for layout_nothing and tv_nothing when there is
     * nothing to show.
     */
    private View viewTemp;

    public TongzhiSystemAdapter(Activity activity,View view,RefreshLayout smartRefreshLayout){
        this.activity = activity;
        this.viewTemp = view;
        this.refreshLayout = smartRefreshLayout;
    }

    private int total = 0;
    /**
     * Number of the last page loaded; nextPage requests currentPage + 1.
     */
    private int currentPage = 0;
    private int totalPage = 0;

    private RefreshLayout refreshLayout;

    public void firstPage(){
        // Only the counter resets; rows already in datasource stay.
        currentPage = 0;
        nextPage();
    }

    public void nextPage(){

        // The loading dialog opened here is closed by either callback, on the UI thread.
        TipsUtils.dialogLoadingShow(activity,null,false);

        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
        url += "/api/v1/user/system/list";

        RestClient.getInstance().postAsyn(
                url,
                new HashMap<String, Object>(){
                    {
                        // The increment runs when the body map is built, before the request is
                        // sent: after firstPage the counter goes from 0 to 1 and page=1 is posted,
                        // and a following nextPage posts page=2.
                        currentPage ++;
                        put("page",currentPage);
                        put("pageSize",20);
                    }
                },
                MySharedPreferences.getToken(ApplicationContext.getCurrentActivity()),
                new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject data) throws Exception {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TipsUtils.dialogLoadingClose();
                                // The dialog and the load-more indicator are closed before
                                // parsing, so a parse error below still leaves them closed;
                                // finishLoadMore(2000) ends the indicator after a 2000 ms delay.
                                refreshLayout.finishLoadMore(2000);
                            }
                        });

                        // A missing key throws here, before any row is read. The server's pageNum
                        // then replaces the local counter, so the next request asks for pageNum +
                        // 1.
                        int __totalRecord = data.getInt("totalRecord");
                        int __totalPage = data.getInt("totalPage");
                        int __currentPage = data.getInt("pageNum");

                        total = __totalRecord;
                        currentPage = __currentPage;
                        totalPage = __totalPage;

                        //处理客户端逻辑
                        JSONArray dataArray = data.getJSONArray("data");
                        List<Map<String,Object>> datasourceList = new ArrayList<>();

                        //数据为空
                        if (dataArray == null || dataArray.length() <= 0 ){
                            //此处如果绑定数据源里没数据可以显示你图片等信息
                            if(datasource == null || datasource.size() == 0){
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        View layoutNothing = viewTemp.findViewById(R.id.layout_nothing);
                                        layoutNothing.setVisibility(View.VISIBLE);
                                        TextView tv_nothing = (TextView)viewTemp.findViewById(R.id.tv_nothing);
                                        tv_nothing.setText("没有任何公告");
                                    }
                                });
                            }
                        }else {
                            // Each item needs id, notice and createTime. The map keys written here
                            // are the ones getView and noticeListener read back.
                            for (int i = 0; i < dataArray.length(); i++) {
                                Map<String, Object> map = new HashMap<>();

                                long userId = dataArray.getJSONObject(i).getLong("id");
                                String nickname = dataArray.getJSONObject(i).getString("notice");
                                String createTime = dataArray.getJSONObject(i).getString("createTime");

                                map.put("id",userId);
                                map.put("notice", nickname);
                                map.put("createTime",createTime);

                                datasourceList.add(map);
                            }
                            addData(datasourceList);
                        }
                    }
                },
                new CallbackFail() {
                    @Override
                    public void callback(Exception e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure, currentPage steps back to the value it had before
                                // the request was built. finishLoadMore(false) marks the load
                                // as failed.
                                currentPage --;
                                Toast.makeText(activity,e.getMessage(), Toast.LENGTH_LONG).show();
                                TipsUtils.dialogLoadingClose();
                                refreshLayout.finishLoadMore(false);
                            }
                        });
                    }
                }
        );

    }

    public void addData(final List<Map<String,Object>> data){
        // Both the change to datasource and notifyDataSetChanged run on the UI thread, where
        // getCount and getView are also called, so the ListView never sees the list change under
        // it. notifyDataSetChanged is called even for null or empty input.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(data != null && data.size() > 0){
                    datasource.addAll(data);
                }
                notifyDataSetChanged();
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
        // Every row reports id 0.
        return 0;
    }


    /**
     * One listener serves all rows; it finds its row through the clicked view's tag, which must be
     * the map set in getView. It shows the notice text in a tips dialog, and define() closes that
     * dialog.
     */
    private View.OnClickListener noticeListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            TipsUtils.tips(true,"通知", "知道了", (String) ((Map<String,Object>)v.getTag()).get("notice"), new TipsListener() {
                @Override
                public void define() {
                    TipsUtils.destroy();
                }
            });
        }
    };

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Map<String,Object> map = datasource.get(position);

        if (convertView == null) {
            // A new row is inflated only when the ListView has no recycled view to pass in; it is
            // inflated without a parent.
            convertView = activity.getLayoutInflater().inflate(R.layout.tongzhi_system_item,null);
        }

        TextView tv_notice = (TextView)convertView.findViewById(R.id.tv_notice);
        TextView tv_createTime = (TextView)convertView.findViewById(R.id.tv_createTime);
        View layout_notice = convertView.findViewById(R.id.layout_notice);

        String notice = (String)map.get("notice");
        String createTime = (String)map.get("createTime");

        //设置信息
        tv_notice.setText(notice);
        tv_createTime.setText(createTime);

        //点击查看详情
        layout_notice.setOnClickListener(noticeListener);
        layout_notice.setTag(map);

        return convertView;
    }
}
