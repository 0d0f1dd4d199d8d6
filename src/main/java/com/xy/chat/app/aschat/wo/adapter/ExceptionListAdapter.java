/*
 * Pages through the user's reported app exceptions, 20 per request, and shows each one's subject,
 * time and handling status. firstPage clears the rows and resets the counter. nextPage advances
 * the counter and posts page and pageSize; its success callback adopts the server's paging values
 * and appends the mapped rows through addData on the UI thread. Tapping a row's status text opens
 * ExceptionHandleFragment with that exception's id and status. No loading dialog is opened here,
 * but both callbacks close one.
 */
package com.xy.chat.app.aschat.wo.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.wo.fragment.ExceptionHandleFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExceptionListAdapter extends BaseAdapter {
    private Activity activity;
    private List<Map<String, Object>> datasource = new ArrayList<Map<String, Object>>();
    private RefreshLayout refreshLayout;
    private int total = 0;
    /**
     * Page last requested or confirmed; nextPage increments it before sending, and the failure
     * callback steps it back.
     */
    private int currentPage = 0;
    private int totalPage = 0;

    public ExceptionListAdapter(Activity activity, RefreshLayout refreshLayout) {
        this.activity = activity;
        this.refreshLayout = refreshLayout;
    }


    /**
     * Clears loaded rows before requesting page 1, so a refresh does not append duplicates. The
     * list is notified of the clear right away.
     */
    public void firstPage() {
        datasource.clear();
        notifyDataSetChanged();
        currentPage = 0;
        nextPage();
    }

    public void nextPage() {
        String url =
                GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/appexception/list";
        RestClient restClient = RestClient.getInstance();
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        // Advanced before the request; with the counter at 0 after firstPage, the first request
        // asks for page 1.
        currentPage = currentPage + 1;
        Map<String, Object> params = new HashMap<>();
        params.put("page", currentPage);  //从服务端获取当前历史记录第几页了
        // Page size is fixed at 20 rows per request.
        params.put("pageSize", 20);
        restClient.postAsyn(url, params, token,
                new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject jsonObject) throws Exception {
                        // Closes the dialog and finishes load-more on the UI thread, delaying the
                        // finish by 2000 ms.
                        ExceptionListAdapter.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TipsUtils.dialogLoadingClose();
                                refreshLayout.finishLoadMore(2000);
                            }
                        });
                        int totalRecord = jsonObject.getInt("totalRecord");
                        int totalpage = jsonObject.getInt("totalPage");
                        int pageNum = jsonObject.getInt("pageNum");
                        total = totalRecord;
                        // The server's pageNum replaces the local counter, so the next call
                        // continues from the page the server reports.
                        currentPage = pageNum;
                        totalPage = totalpage;
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                        // An empty page adds nothing and, unlike the balance list, shows no
                        // empty-state view.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Map<String, Object> item = new HashMap<String, Object>();
                                long id = jsonArray.getJSONObject(i).getLong("id");
                                String subject = jsonArray.getJSONObject(i).getString("subject");
                                String createTime = jsonArray.getJSONObject(i).getString("createTime");
                                int status = jsonArray.getJSONObject(i).getInt("status");
                                item.put("id", id);
                                // The subject is stored under "content", which is the key getView
                                // reads.
                                item.put("content", subject);
                                item.put("createTime", createTime);
                                item.put("status", status);
                                items.add(item);
                            }
                            addData(items);
                        }


                    }
                },
                new CallbackFail() {
                    @Override
                    public void callback(Exception ex) {
                        // Steps the current counter back by one so the same page is requested
                        // again on the next call; these two calls are made directly, not through
                        // runOnUiThread.
                        currentPage = currentPage - 1;
                        TipsUtils.dialogLoadingClose();
                        refreshLayout.finishLoadMore(false);
                    }
                }
        );
    }

    public void addData(final List<Map<String, Object>> data) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data != null && data.size() > 0) {
                    ExceptionListAdapter.this.datasource.addAll(data);
                }
                ExceptionListAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return datasource.size();
    }

    @Override
    public Object getItem(int i) {
        return datasource.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Map<String, Object> dataItem = datasource.get(i);
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(R.layout.wo_exception_item, null);
        }
        TextView exceptionContent = (TextView) view.findViewById(R.id.exceptionContent);
        TextView exceptionTime = (TextView) view.findViewById(R.id.exceptionTime);
        TextView handleStatus = (TextView) view.findViewById(R.id.handleStatus);

        String content = (String) dataItem.get("content");
        String createTime = (String) dataItem.get("createTime");
        // The status must be an Integer; 1 shows "已处理" (handled), and any other value shows "处理中"
        // (in progress).
        int status = (int) dataItem.get("status");
        if (status == 1) {
            handleStatus.setText("已处理");
        } else {
            handleStatus.setText("处理中");
        }
        exceptionContent.setText(content);
        exceptionTime.setText(createTime);

        // Only the status text gets the listener and the row map as its tag, so tapping elsewhere
        // on the row does nothing.
        handleStatus.setOnClickListener(handleStatusListener);
        handleStatus.setTag(dataItem);

        return view;
    }

    View.OnClickListener handleStatusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Map<String, Object> dataItem = (Map<String, Object>) v.getTag();
            long id = (long) dataItem.get("id");
            int status = (int) dataItem.get("status");
            ExceptionHandleFragment dialogFragment = new ExceptionHandleFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("id", id);
            bundle.putInt("status", status);
            dialogFragment.setArguments(bundle);
            // The dialog is attached to the fragment manager of the activity ApplicationContext
            // reports as current, not of the adapter's own activity.
            dialogFragment.show(ApplicationContext.getCurrentActivity().getFragmentManager(), ExceptionHandleFragment.class.getSimpleName());
        }
    };
}
