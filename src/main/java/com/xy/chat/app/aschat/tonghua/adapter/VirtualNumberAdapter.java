/*
 * Loads purchasable virtual numbers page by page from the API gateway into a list adapter and lets
 * the user buy one from its row. firstPage resets the page counter and calls nextPage, which posts
 * the page request, turns each returned record into a map and, on the UI thread, appends the maps
 * and posts a VirtualNumberEvent. isLoadMore compares the page the server last returned with its
 * total page count. Each row's buy button carries its map as a tag, so one shared listener can ask
 * for confirmation and call purchase, which removes the row once the server accepts.
 */
package com.xy.chat.app.aschat.tonghua.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.tonghua.fragment.VirtualNumberFragment;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualNumberAdapter extends BaseAdapter
{
    /**
     * Used to inflate rows and to run list changes and toasts on the UI thread.
     */
    private Activity              activity;
    /**
     * Backing rows, each a map with keys id (Long), isoCountryCode, phoneNumber and price
     * (Double); nextPage appends to it and purchase removes from it.
     */
    private List<Map<String, Object>> dataResource = new ArrayList<>();
    /**
     * Holds totalRecord from the latest successful page response.
     */
    private int                       total        = 0;
    /**
     * Stays 0 until the first page loads, then tracks the page number the server reported.
     */
    private int                       currentPage  = 0;
    /**
     * Total page count from the latest response; 0 until one arrives, which makes isLoadMore
     * false.
     */
    private int                       totalPage    = 0;
    
    public VirtualNumberAdapter(Activity a)
    {
        this.activity = a;
    }
    
    /**
     * 第一页
     */
    public void firstPage()
    {
        // Only the counter is reset, so nextPage's increment requests page 1; rows already in
        // dataResource are kept.
        currentPage = 0;
        this.nextPage();
    }
    
    /**
     * 下一页
     */
    public void nextPage()
    {
        // The gateway address is resolved again on every request, not cached in the adapter.
        String gatewayUrl = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
        String url = gatewayUrl + "/api/v1/virtualnumber/list";
        RestClient restClient = RestClient.getInstance();
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        // The counter is raised before the request, so the first call sends page 1. On success the
        // server's pageNum overwrites it. On failure it is lowered again.
        currentPage += 1;
        Map<String, Object> params = new HashMap<>();
        params.put("page", currentPage);// 页码
        // Page size is fixed at 20 records per request.
        params.put("pageSize", 20);// 每页显示的数目
        restClient.postAsyn(url, params, token, new CallbackSuccess()
        {
            @Override
            public void callback(JSONObject responseObject) throws Exception
            {
                // getInt throws JSONException when a field is missing, which leaves the callback
                // before any adapter state is changed.
                int totalRecord = responseObject.getInt("totalRecord");// 总记录数
                int totalPage = responseObject.getInt("totalPage");// 总页数
                int pageNum = responseObject.getInt("pageNum");// 当前页
                
                VirtualNumberAdapter.this.total = totalRecord;
                // The server's pageNum replaces the local counter, so isLoadMore works from the
                // page actually returned.
                VirtualNumberAdapter.this.currentPage = pageNum;
                VirtualNumberAdapter.this.totalPage = totalPage;
                
                JSONArray dataArray = responseObject.getJSONArray("data");
                List<Map<String, Object>> listTemp = new ArrayList<>();
                // An empty or absent data array still reaches the UI step below, so the list is
                // notified and the event is posted with no new rows.
                if (dataArray != null && dataArray.length() > 0)
                {
                    for (int i = 0; i < dataArray.length(); i++)
                    {
                        Map<String, Object> mapTmp = new HashMap<>();
                        long id = dataArray.getJSONObject(i).getLong("id");// id
                        String isoCountryCode = dataArray.getJSONObject(i).getString("isoCountryCode");// 区号
                        String phoneNumber = dataArray.getJSONObject(i).getString("phoneNumber");// 虚拟号码
                        double price = dataArray.getJSONObject(i).getDouble("price");// 价格
                        mapTmp.put("id", id);
                        mapTmp.put("isoCountryCode", isoCountryCode);
                        mapTmp.put("phoneNumber", phoneNumber);
                        mapTmp.put("price", price);
                        listTemp.add(mapTmp);
                    }
                }
                // dataResource is only changed on the UI thread, so the list never sees it change
                // while it draws.
                VirtualNumberAdapter.this.activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        VirtualNumberAdapter.this.addData(listTemp);
                        // Posted after the rows are appended, so subscribers see the new count.
                        EventBus.getDefault().post(new VirtualNumberFragment.VirtualNumberEvent());
                    }
                });
            }
        }, new CallbackFail()
        {
            // Load failures are silent: no message is shown and the page counter is rolled back.
            @Override
            public void callback(Exception e)
            {
                // Example: with currentPage 2 the request sends 3; on failure it returns to 2, so
                // the next nextPage asks for page 3 again.
                VirtualNumberAdapter.this.currentPage -= 1;
            }
        });
    }
    
    /**
     * Null or empty input adds nothing, but notifyDataSetChanged still runs.
     */
    public void addData(List<Map<String, Object>> list)
    {
        if (list != null && list.size() > 0)
        {
            dataResource.addAll(list);
        }
        this.notifyDataSetChanged();
    }
    
    /**
     * Example: with totalPage 3, loading page 3 sets currentPage to 3 and this returns false.
     */
    public boolean isLoadMore()
    {
        return currentPage < totalPage;
    }
    
    @Override
    public int getCount()
    {
        return this.dataResource.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        // Returns the row's map itself, not a copy.
        return this.dataResource.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0; the record's id is kept only inside its map.
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Map<String, Object> mapTemp = this.dataResource.get(position);
        // A recycled row is reused as is; all four views are refreshed below, so no stale text
        // remains.
        if (convertView == null)
        {
            convertView = this.activity.getLayoutInflater().inflate(R.layout.tonghua_haoma_item, null);
        }
        TextView tv_quhao = (TextView) convertView.findViewById(R.id.tv_quhao);
        TextView tv_haoma = (TextView) convertView.findViewById(R.id.tv_haoma);
        TextView tv_jiage = (TextView) convertView.findViewById(R.id.tv_jiage);
        TextView tv_goumai = (TextView) convertView.findViewById(R.id.tv_goumai);
        
        tv_quhao.setText((String) mapTemp.get("isoCountryCode"));
        tv_haoma.setText((String) mapTemp.get("phoneNumber"));
        // The Double is joined as text, so a price of 1.5 shows as "$1.5" and 2.0 as "$2.0".
        tv_jiage.setText("$" + (Double) mapTemp.get("price"));
        tv_goumai.setOnClickListener(this.goumai);
        // The tag links the button to this row's map, which the shared listener reads to know what
        // to buy.
        tv_goumai.setTag(mapTemp);
        return convertView;
    }
    
    /**
     * One listener serves all rows; it finds the row through the tag set in getView.
     */
    View.OnClickListener goumai = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final Map<String, Object> mapTemp = (Map<String, Object>) v.getTag();
            final String phoneNumber = (String) mapTemp.get("phoneNumber");
            // The dialog is built on the application's current activity, not on the adapter's
            // activity.
            new AlertDialog.Builder(ApplicationContext.getCurrentActivity()).setTitle("购买虚拟号码").setMessage("你确定要购买[" + phoneNumber + "]吗？")
                    .setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The purchase request is sent only after the user confirms the dialog.
                    VirtualNumberAdapter.this.purchase(mapTemp);
                }
            }).create().show();
        }
    };
    
    /**
     * 购买虚拟号码
     */
    private void purchase(final Map<String, Object> mapTemp)
    {
        String gatewayUrl = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
        String url = gatewayUrl + "/api/v1/virtualnumber/purchase";
        RestClient restClient = RestClient.getInstance();
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        final String phoneNumber = (String) mapTemp.get("phoneNumber");
        Map<String, Object> params = new HashMap<>();
        params.put("virtualNumber", phoneNumber);// 购买虚拟号码
        restClient.postAsyn(url, params, token, new CallbackSuccess()
        {
            @Override
            public void callback(final JSONObject responseObject) throws Exception
            {
                VirtualNumberAdapter.this.activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // If data is missing, getString throws here before the removal, so the
                            // row stays in the list.
                            Toast.makeText(VirtualNumberAdapter.this.activity, responseObject.getString("data"), Toast.LENGTH_LONG).show();
                            // remove(Object) relies on equals, and HashMap compares by content, so
                            // the first map equal to the bought row is removed.
                            VirtualNumberAdapter.this.dataResource.remove(mapTemp);
                            VirtualNumberAdapter.this.notifyDataSetChanged();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, new CallbackFail()
        {
            @Override
            public void callback(final Exception exception)
            {
                VirtualNumberAdapter.this.activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(VirtualNumberAdapter.this.activity, exception.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
