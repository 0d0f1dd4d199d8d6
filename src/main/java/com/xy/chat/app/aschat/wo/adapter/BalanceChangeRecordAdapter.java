/*
 * Keeps a paged list of balance change records from the payment log endpoint and shows each one as
 * an amount, a time, a remark and an optional order number. firstPage resets the page counter and
 * calls nextPage, which posts the next page number with the stored token. The success callback
 * stores the server's paging values, turns each JSON row into a map and passes the batch to
 * addData, which appends on the UI thread. firstPage does not clear rows already loaded, so the
 * first page is appended after them. If a response has no rows and nothing is loaded yet, an
 * empty-state view inside viewTemp is shown.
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
import com.xy.chat.app.aschat.util.ContactsUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BalanceChangeRecordAdapter extends BaseAdapter {
    private Activity activity;
    private RefreshLayout refreshLayout;
    /**
     * Container that holds layout_nothing and tv_nothing; the adapter touches it only to show the
     * empty state.
     */
    private View viewTemp;
    /**
     * One map per record with the keys id, createTime, remark, amount and externalBusinessId; rows
     * are added only inside addData's UI-thread runnable.
     */
    private List<Map<String, Object>> datasource = new ArrayList<>();
    private int total = 0;
    /**
     * Page number last requested or confirmed by the server; 0 means no page has been requested,
     * because nextPage increments it before sending.
     */
    private int currentPage = 0;
    private int totalPage = 0;

    public BalanceChangeRecordAdapter(Activity activity, View viewTemp, RefreshLayout refreshLayout) {
        this.activity = activity;
        this.viewTemp = viewTemp;
        this.refreshLayout = refreshLayout;
    }

    public void firstPage() {
        // Only the counter is reset; existing rows in datasource stay in place.
        currentPage = 0;
        nextPage();
    }

    public void nextPage() {
        // The loading dialog opened here is closed in both the success and the failure callback.
        TipsUtils.dialogLoadingShow(this.activity, null, false);

        String url =
                GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/payment/log/list";
        RestClient restClient = RestClient.getInstance();
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        // The counter is advanced before the request and the new value is captured, so the failure
        // callback can restore it exactly: at 2 a call requests page 3, and a failure sets it back
        // to 2 so the next call requests page 3 again.
        currentPage = currentPage + 1;
        final int requestedPage = currentPage;
        Map<String, Object> params = new HashMap<>();
        params.put("page", currentPage);  //从服务端获取当前历史记录第几页了
        restClient.postAsyn(url, params, token,
                new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject jsonObject) throws Exception {
                        // Dialog and refresh-layout calls are posted through runOnUiThread;
                        // finishLoadMore(2000) ends the load-more animation after a 2000 ms delay.
                        BalanceChangeRecordAdapter.this.activity.runOnUiThread(new Runnable() {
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
                        // The server's pageNum replaces the local counter, so the next request
                        // continues from the page the server reports.
                        currentPage = pageNum;
                        totalPage = totalpage;
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                        // The empty-state view appears only when this response has no rows and the
                        // adapter holds none; an empty later page leaves the list as it is.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Map<String, Object> item = new HashMap<>();
                                long id = jsonArray.getJSONObject(i).getLong("id");
                                double amount = jsonArray.getJSONObject(i).getDouble("amount");
                                String createTime = jsonArray.getJSONObject(i).getString("createTime");
                                String remarkReal = jsonArray.getJSONObject(i).getString("remark");
                                // The record's remark field is itself a JSON string, and its inner
                                // "remark" key holds the text to display.
                                JSONObject remarkObject = new JSONObject(remarkReal);
                                String remark = remarkObject.getString("remark");
                                if (remarkObject.has("type")) {
                                    String type = remarkObject.getString("type");
                                    if (!StringUtils.isBlank(type)) {
                                        // For PSTNCall records, the span from the first '#' to the
                                        // last '#' is replaced with the number as converted by
                                        // ContactsUtils.switchContract.
                                        if (type.equals("PSTNCall")) {
                                            //替换号码
                                            String number = remarkObject.getString("number");
                                            number = ContactsUtils.switchContract(number);
                                            String sourceRemark = remarkObject.getString("remark");
                                            int beginIndex = sourceRemark.indexOf("#");
                                            int lastIndex = sourceRemark.lastIndexOf("#");
                                            // The end index is lastIndex + 1, so both '#' marks
                                            // are included: "call #5551234# fee" gives
                                            // "#5551234#", and the remark becomes "call " plus the
                                            // converted number plus " fee".
                                            String numberremark = sourceRemark.substring(beginIndex, lastIndex + 1);
                                            // String.replace swaps every occurrence of that span,
                                            // not only the first.
                                            remark = sourceRemark.replace(numberremark, number);
                                        }
                                    }
                                }
                                String externalBusinessId = jsonArray.getJSONObject(i).getString("externalBusinessId");
                                item.put("id", id);
                                item.put("createTime", createTime);
                                item.put("remark", remark);
                                item.put("amount", amount);
                                item.put(
                                        "externalBusinessId",
                                        externalBusinessId
                                );
                                items.add(item);
                            }
                            // Only a non-empty batch reaches addData, which appends and refreshes
                            // on the UI thread.
                            addData(items);
                        } else if (datasource == null || datasource.size() == 0) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    viewTemp.findViewById(R.id.layout_nothing).setVisibility(View.VISIBLE);

                                    TextView nothing = (TextView)viewTemp.findViewById(R.id.tv_nothing);
                                    nothing.setText("没有任何记录");
                                }
                            });
                        }
                    }
                },
                new CallbackFail() {
                    @Override
                    public void callback(Exception ex) {
                        // Resets the counter to its value before this request, using requestedPage
                        // rather than the field, which a success callback may already have
                        // changed.
                        currentPage = requestedPage - 1;
                        BalanceChangeRecordAdapter.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BalanceChangeRecordAdapter.this.activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                                TipsUtils.dialogLoadingClose();
                                // finishLoadMore(false) ends the load-more state and marks the
                                // load as failed.
                                refreshLayout.finishLoadMore(false);
                            }
                        });
                    }
                }
        );
    }

    /**
     * Appends rows and then refreshes, both on the UI thread. Null or empty input still triggers a refresh.
     */
    public void addData(List<Map<String, Object>> data) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data != null && data.size() > 0) {
                    BalanceChangeRecordAdapter.this.datasource.addAll(data);
                }
                BalanceChangeRecordAdapter.this.notifyDataSetChanged();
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
        // Always 0; the record id is exposed through the row view's tag instead.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Map<String, Object> dataItem = datasource.get(i);
        if (view == null) {
            // A recycled row view is reused, and a new one is inflated only when none is passed
            // in.
            view = this.activity.getLayoutInflater().inflate(R.layout.wo_yue_biandong_jilu_item, null);
        }
        TextView amount = (TextView) view.findViewById(R.id.amount);
        TextView createTime = (TextView) view.findViewById(R.id.createTime);
        TextView remark = (TextView) view.findViewById(R.id.remark);
        TextView externalBusinessIdText = (TextView) view.findViewById(R.id.externalBusinessId);

        // The cast needs amount to be stored as a Double, which is how nextPage puts it into the
        // map.
        double amountValue = (double) dataItem.get("amount");
        String remarkS = (String) dataItem.get("remark");
        String createTimeS = (String) dataItem.get("createTime");
        String externalBusinessId = (String) dataItem.get("externalBusinessId");
        // Negative amounts already carry their minus sign and use the greenonion color; zero and
        // positive amounts get a "+" prefix and blueText, so -2.5 shows "-2.5" and 5.0 shows
        // "+5.0".
        if (amountValue < 0) {
            amount.setText(amountValue + "");
            amount.setTextColor(activity.getResources().getColor(R.color.greenonion));
        } else {
            amount.setText("+" + amountValue);
            amount.setTextColor(activity.getResources().getColor(R.color.blueText));
        }
        remark.setText(remarkS);
        createTime.setText(createTimeS);

        // Hidden first because a recycled view may still show the previous row's order number; it
        // is shown again only for a non-blank id.
        externalBusinessIdText.setVisibility(View.GONE);
        if(!StringUtils.isBlank(externalBusinessId)) {
            externalBusinessIdText.setVisibility(View.VISIBLE);
            externalBusinessIdText.setText("订单号：" + externalBusinessId);
        }

        // The tag holds the record id, since getItemId does not return it.
        view.setTag(dataItem.get("id"));
        return view;
    }
}
