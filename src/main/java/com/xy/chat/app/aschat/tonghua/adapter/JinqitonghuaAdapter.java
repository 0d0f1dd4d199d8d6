/*
 * Shows the user's call records as a paged list, fetched 20 at a time from the /api/v1/cdr/list
 * endpoint, and lets each row be dialed, copied or opened in a detail dialog. firstPage resets the
 * list, and nextPage sends the request. The success callback parses the records into maps and
 * hands them to addData, which appends them on the UI thread. The currentPage and totalPage
 * counters are shared between nextPage, its callbacks and isLoadMore. Three listeners serve every
 * row and find their row through the view tags that getView sets.
 */
package com.xy.chat.app.aschat.tonghua.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import com.xy.chat.app.aschat.tonghua.fragment.TonghuajiluDetailFragment;
import com.xy.chat.app.aschat.util.ContactsUtils;
import com.xy.chat.app.aschat.util.MultipleClickUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.PermissionUtils;
import com.xy.chat.app.aschat.util.TanchuangUtils;
import com.xy.chat.app.aschat.util.TipsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JinqitonghuaAdapter extends BaseAdapter {

    /**
     * Supplies the layout inflater, resources and fragment manager, and receives every UI update
     * posted from the network callbacks.
     */
    private Activity activity;
    /**
     * Root view holding layout_nothing and tv_nothing, which are shown when the first fetch
     * returns no rows and hidden once rows are added.
     */
    private View viewTemp;
    private RefreshLayout refreshLayout;

    /**
     * One map per call record: nextPage fills id (a long) and virtualNumber, endTime, duration,
     * direction and status (strings), and getView reads them back.
     */
    private List<Map<String,Object>> dataResource = new ArrayList<Map<String,Object>>();

    /**
     * currentPage is raised before a request, replaced by the server's pageNum on success and
     * lowered back on failure; totalPage comes from the server, and together they drive
     * isLoadMore.
     */
    private int currentPage = 0;
    private int totalPage = 0;


    /**
     * Shared by the phone and time views of every row. Checks run in the order network, debounce,
     * record permission, busy line, recent hang-up, and any failing check returns without dialing.
     */
    View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {


            if(!NetworkStatusManager.connected){
                TanchuangUtils.tipsWindow("提示","当前网络不可用，请检查你的网络设置");
                return;
            }


            // 防抖动
            if (!MultipleClickUtils.isMultiple()) {
                return;
            }

            if(!PermissionUtils.permissionRecord(ApplicationContext.getCurrentActivity())){
                return;
            }


            try {

                // Refuses while either the SIP call manager or the phone receiver reports a call
                // in progress, so no second call is dialed from this list.
                if (CallManager.getInstance().inCalling() || PhoneBroadcastReceiver.isPhoneOnCalling) {
                    Toast.makeText(ApplicationContext.getCurrentActivity(),"通话中,稍后再试",Toast.LENGTH_LONG).show();
                    return;
                }


                // Blocks a dial within 200 ms of the last call's release time: a release 150 ms
                // ago returns here, while one 250 ms ago lets the dial go on. A null release time
                // skips the check.
                if(CallerActivity.lastCallReleaseTime!=null){
                    Calendar calBegin = Calendar.getInstance();
                    calBegin.setTime(CallerActivity.lastCallReleaseTime);
                    long second = new Date().getTime() - calBegin.getTime().getTime();
                    if (second <= 200) {
                        return;
                    }
                }


                // The tag is the full row map from dataResource, set on both tvPhone and tvTime by
                // getView.
                Map<String,Object> temp = (Map<String,Object>)view.getTag();
                String virtualNumber = (String) temp.get("virtualNumber");

                // Dials the row's virtualNumber. Any exception below is printed and shown as a
                // "拨打失败" toast.
                CallManager.getInstance().make(virtualNumber);

            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(ApplicationContext.getCurrentActivity(), "拨打失败", Toast.LENGTH_LONG).show();
            }

        }
    };


    /**
     * Screen density, read once in the constructor and used to turn dp sizes into pixels for the
     * copy popup.
     */
    private float scale;
    /**
     * A single popup instance reused for every row; its content view holds the textViewFuzhi copy
     * button.
     */
    private PopupWindow popupWindow;
    /**
     * On a row's long press, sizes the popup to 40 dp tall, shows it centered under the row and
     * points its copy button at that row, returning true so the long press is consumed.
     */
    View.OnLongClickListener fuzhiListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            final View fuzhiView = popupWindow.getContentView();
            final TextView textViewFuzhi = fuzhiView.findViewById(R.id.textViewFuzhi);

            // With density 2.0 this gives 80 px; the constructor created the popup with height 0,
            // so this is where its real height is set.
            int px = Math.round(scale * 40);
            popupWindow.setHeight(px);


            // Centers the popup horizontally under the row: a 200 px popup over a 600 px row gives
            // an xOffset of -200, which is negated to shift the popup 200 px right.
            int xOffset = popupWindow.getWidth() / 2 - v.getWidth() / 2;
            int yOffset = 0;
            popupWindow.update();//使高度修改生效
            popupWindow.showAsDropDown(v, -1*xOffset, yOffset);//在指定位置显示
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    popupWindow.dismiss();
                }
            });


            // The click listener is replaced on every long press, so the copy uses the row that
            // opened the popup most recently.
            textViewFuzhi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();

                    /* 复制 虚拟号码 到剪切板 */
                    Map<String,Object> jinqitonghua = (Map<String,Object>)v.getTag();
                    // Reads the number from the long-pressed row's tag and places it on the system
                    // clipboard as plain text with an empty label.
                    String virtualNumber = (String) jinqitonghua.get("virtualNumber");
                    ClipData mClipData = ClipData.newPlainText("", virtualNumber);
                    ClipboardManager cm = (ClipboardManager)ApplicationContext.getCurrentActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(ApplicationContext.getCurrentActivity(),"复制成功",Toast.LENGTH_SHORT).show();


                }
            });
            return true;
        }
    };



    /**
     * Opens TonghuajiluDetailFragment as a dialog for the row's "more" area, passing contact and
     * virtualNumber as arguments; the tag here is the String map built in getView, not the row
     * map.
     */
    View.OnClickListener moreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Map<String,String> temp =  (Map<String,String>)(view.getTag());
            String contact = (String) temp.get("contact");
            String virtualNumber = (String) temp.get("virtualNumber");

            Bundle bundle = new Bundle();
            bundle.putString("contact",contact);
            bundle.putString("virtualNumber",virtualNumber);

            TonghuajiluDetailFragment dialogFragment = new TonghuajiluDetailFragment();
            dialogFragment.setArguments(bundle);
            dialogFragment.show(activity.getFragmentManager(), TonghuajiluDetailFragment.class.getSimpleName());
        }
    };

    /**
     * Empties the list and redraws only when rows exist, then resets the counter to 0 so that
     * nextPage requests page 1.
     */
    public void firstPage(){
        if(dataResource!=null && dataResource.size()>0){
            dataResource.clear();
            notifyDataSetChanged();
        }

        currentPage = 0;
        nextPage();
    }



    /**
     * Shows a loading dialog and posts one page request of 20 rows. It sends whatever page follows
     * currentPage, so callers check isLoadMore themselves.
     */
    public void nextPage(){

        TipsUtils.dialogLoadingShow(activity, null, false);


        String baseUrl = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
        final String url = baseUrl + "/api/v1/cdr/list";
        RestClient restClient = RestClient.getInstance();
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());

        Map<String, Object> paramsMap = new HashMap<String, Object>();
        // Pre-increment: currentPage becomes the page being requested, for example 2 after page 1
        // has loaded; the failure callback undoes it.
        paramsMap.put("page",++currentPage);
        paramsMap.put("pageSize",20);

        restClient.postAsyn(url, paramsMap, token, new CallbackSuccess() {

            @Override
            public void callback(JSONObject jsonData) throws Exception{
                // Closes the loading dialog and ends the refresh layout's load-more state with a
                // 2000 ms delay. This is posted before parsing, so it runs even if parsing later
                // throws.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipsUtils.dialogLoadingClose();
                        refreshLayout.finishLoadMore(2000);
                    }
                });


                // Server values overwrite the local counters, so isLoadMore follows the server;
                // for example pageNum 3 with totalPage 3 makes it return false.
                int total = jsonData.getInt("totalPage");
                int pageNum = jsonData.getInt("pageNum");
                currentPage = pageNum;
                totalPage = total;

                JSONArray data = jsonData.getJSONArray("data");

                List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
                // Copies each record into a new map with the six fields; a missing field makes the
                // org.json getter throw a JSONException out of this callback.
                if (data != null && data.length()>0) {
                    for (int i = 0; i < data.length(); i++) {
                        Map<String,Object> o = new HashMap<String,Object>();
                        long id = data.getJSONObject(i).getLong("id");
                        String virtualNumber = data.getJSONObject(i).getString("virtualNumber");
                        String endTime = data.getJSONObject(i).getString("endTime");
                        String duration = data.getJSONObject(i).getString("duration");
                        String direction = data.getJSONObject(i).getString("direction");
                        String status = data.getJSONObject(i).getString("status");

                        o.put("id",id);
                        o.put("virtualNumber",virtualNumber);
                        o.put("endTime",endTime);
                        o.put("duration",duration);
                        o.put("direction",direction);
                        o.put("status",status);

                        list.add(o);
                    }
                    addData(list);
                }else{
                    // An empty page shows the "no records" placeholder only when nothing has
                    // loaded yet; an empty later page leaves the list unchanged and does not
                    // redraw it.
                    if(dataResource == null || dataResource.size()==0){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewTemp.findViewById(R.id.layout_nothing).setVisibility(View.VISIBLE);
                                ((TextView)viewTemp.findViewById(R.id.tv_nothing)).setText("没有任何记录");
                            }
                        });
                    }
                }


            }

        }, new CallbackFail() {
            @Override
            public void callback(Exception e) {
                // Rolls back the pre-increment so the next nextPage call requests the same page
                // again, then shows the exception message and marks load-more as failed.
                currentPage--;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,e.getMessage(),Toast.LENGTH_LONG).show();
                        TipsUtils.dialogLoadingClose();
                        refreshLayout.finishLoadMore(false);
                    }
                });
            }
        });
    }


    /**
     * Appends rows on the UI thread, where getView also reads the list; a null or empty list only
     * triggers a redraw.
     */
    public void addData(List<Map<String,Object>> list){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(list!=null && list.size()>0){
                    dataResource.addAll(list);
                    viewTemp.findViewById(R.id.layout_nothing).setVisibility(View.GONE);
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * True while the last loaded page is below the server's total, for example page 2 of 5.
     */
    public boolean isLoadMore(){
        if(currentPage<totalPage){
            return true;
        }else{
            return false;
        }
    }


    /**
     * Builds the reusable copy popup, 100 dp wide and 0 high until a long press sets its height,
     * then applies its touch settings.
     */
    public JinqitonghuaAdapter(Activity activity, View viewTemp, RefreshLayout refreshLayout) {

        this.activity = activity;
        this.viewTemp = viewTemp;
        this.refreshLayout = refreshLayout;


        scale = ApplicationContext.getCurrentActivity().getResources().getDisplayMetrics().density;
        final LayoutInflater inflater = LayoutInflater.from(ApplicationContext.getCurrentActivity());
        final View fuzhiView = inflater.inflate(R.layout.fuzhi_operation, null, false);
        popupWindow = new PopupWindow(fuzhiView, Math.round(100 * scale), 0, true);//创建PopupWindow实例

        initPopupWindow();
    }

    @Override
    public int getCount() {
        return this.dataResource.size();
    }

    @Override
    public Object getItem(int i) {
        return dataResource.get(i);
    }

    /**
     * Uses the position as the id; each row carries a server id, but it is not used here.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Reuses the recycled row view when one is given. Text color and tags are rewritten each time,
     * so a recycled view does not keep a previous row's values.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        LayoutInflater inflater = activity.getLayoutInflater();

        Map<String,Object> jinqitonghua = dataResource.get(position);

        if (view == null) {
            view = inflater.inflate(R.layout.jinqitonghua_item, null);
        }


        TextView tvPhone = view.findViewById(R.id.tv_phone);
        TextView tvTime = view.findViewById(R.id.tv_time);
        ImageView ivIcon = view.findViewById(R.id.iv_dahuojie);
        View layoutGengguo = view.findViewById(R.id.layout_gengguo);

        String virtualNumber = (String)jinqitonghua.get("virtualNumber");
        String direction = (String)jinqitonghua.get("direction");
        String endTime = (String)jinqitonghua.get("endTime");
        String status = (String)jinqitonghua.get("status");

        // Shows the string that ContactsUtils.switchContract returns for the number; the same
        // string is passed to the detail dialog.
        String contact = ContactsUtils.switchContract(virtualNumber);
        tvPhone.setText(contact);

        tvTime.setText(endTime);


        // Picks the icon from the server's direction label for outgoing, incoming and forwarded
        // calls.
        if(direction.equals("呼出")){
            ivIcon.setImageResource(R.drawable.ic_outgoing_call);
        }else if(direction.equals("呼入")){
            ivIcon.setImageResource(R.drawable.ic_incoming_call);
        }else if(direction.equals("呼叫转移")){
            ivIcon.setImageResource(R.drawable.hujiaozhuanyi);
        }

        // Reset to black first, because the view may be recycled from a missed-call row that was
        // colored delText.
        tvPhone.setTextColor(activity.getResources().getColor(R.color.black));
        // BUSY, NO_ANSWER and CANCELED on any non-outgoing call replace the direction icon with
        // the missed icon and color the name delText; outgoing calls keep their icon whatever the
        // status.
        if(status.equals("BUSY")){
            if(!direction.equals("呼出")){
                ivIcon.setImageResource(R.drawable.weijie);
                tvPhone.setTextColor(activity.getResources().getColor(R.color.delText));
            }

        }else if(status.equals("NO_ANSWER")){
            if(!direction.equals("呼出")){
                ivIcon.setImageResource(R.drawable.weijie);
                tvPhone.setTextColor(activity.getResources().getColor(R.color.delText));
            }
        }else if(status.equals("CANCELED")){
            if(!direction.equals("呼出")){
                ivIcon.setImageResource(R.drawable.weijie);
                tvPhone.setTextColor(activity.getResources().getColor(R.color.delText));
            }

        }




        // The row map goes on the row view for fuzhiListener and on both text views for
        // callListener, so a tap on either text view dials.
        view.setTag(jinqitonghua);
        tvPhone.setTag(jinqitonghua);
        tvPhone.setOnClickListener(callListener);

        tvTime.setTag(jinqitonghua);
        tvTime.setOnClickListener(callListener);

        view.setOnLongClickListener(fuzhiListener);


        layoutGengguo.setOnClickListener(moreListener);
        // The detail area gets its own smaller map holding the displayed contact string and the
        // number, which moreListener reads.
        Map<String,String> temp = new HashMap<String,String>();
        temp.put("contact",contact);
        temp.put("virtualNumber",virtualNumber);
        layoutGengguo.setTag(temp);

        return view;
    }






    /**
     * A transparent background with outside touch enabled lets a tap outside the popup dismiss it.
     */
    private void initPopupWindow() {
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
    }

}
