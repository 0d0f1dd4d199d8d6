/*
 * Backs the friend-request list with raw JSON rows fetched page by page from the API gateway.
 * firstPage clears the rows and resets the counter, then nextPage raises the counter and posts the
 * page number. On success, nextPage copies the server's totals and page number into the public
 * fields and passes the rows to addData, which swaps them in on the UI thread. Each row shows a
 * cached avatar, or posts a download event, along with the nickname, remark, a month-day date, and
 * either an accept button or an accepted label. Accepting posts the request id with status 1 and
 * then broadcasts refresh events. A long press opens NoticeDialog for the request id.
 */
package com.xy.chat.app.aschat.tongzhi.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.OnRefreshPendingRequestCountEvent;
import com.xy.chat.app.aschat.lianxiren.event.DownloadAvatarFromOssEvent;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.manager.NotificationServerManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.tongzhi.dialog.NoticeDialog;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.eventBus.ReceiveMessageEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class TongzhiAdapter extends BaseAdapter {
    /**
     * Set by callers. When true, the first row of the next successful page raises a system
     * notification, and the flag is then cleared so only one notification is sent.
     */
    public boolean isNewAddRequest;
    private Activity activity;
    private RefreshLayout refreshLayout;
    /**
     * Each row needs the keys fromId, nickname, requestRemark, status, avatar, createTime and id.
     * The listeners read these from view tags.
     */
    public List<JSONObject> dataResource = new ArrayList<>();
    public int total = 0;
    public int currentPage = 0;
    /**
     * All three counters are overwritten by the server's response after every successful page.
     */
    public int totalPage = 0;

    public TongzhiAdapter(Activity activity, RefreshLayout refreshLayout) {
        this.activity = activity;
        this.refreshLayout = refreshLayout;
    }


    @Override
    public int getCount() {
        return dataResource.size();
    }

    @Override
    public Object getItem(int position) {
        return dataResource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not tied to a particular request.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        JSONObject friendJSONObject = dataResource.get(position);
        View itemView;
        if (view == null) {
            LayoutInflater layoutInflater = this.activity.getLayoutInflater();
            // Inflated without a parent. A recycled row is reused, and its state is reset below
            // only if parsing gets that far.
            itemView = layoutInflater.inflate(R.layout.tongzhi_item, null);
        } else {
            itemView = view;
        }

        /**
         * 找到头像Image View
         * 找到昵称TextView
         * 找到备注
         */
        ImageView imageView=(ImageView) itemView.findViewById(R.id.iv_touxiang);
        TextView nicknameView=(TextView)itemView.findViewById(R.id.nickname);
        TextView remarkView=(TextView)itemView.findViewById(R.id.remark);
        Button isJieshou =(Button)itemView.findViewById(R.id.tv_jieshou);
        Button jieshoule =(Button)itemView.findViewById(R.id.tv_yijieshou);
        TextView createTimeView =(TextView)itemView.findViewById(R.id.textView_createTime);
        // Any missing key, or a createTime shorter than 10 characters, throws and is caught here.
        // The row then keeps whatever the recycled view last showed.
        try{
            long fromId=friendJSONObject.getLong("fromId");
            String nickname=friendJSONObject.getString("nickname");
            String requestRemark=friendJSONObject.getString("requestRemark");
            final int status=friendJSONObject.getInt("status");
            String avatar=friendJSONObject.getString("avatar");
            // For a value shaped yyyy-MM-dd HH:mm:ss, characters 5 to 9 are MM-dd, so only the
            // month and day are shown.
            String createTime = friendJSONObject.getString("createTime").substring(5,10);
            // A blank avatar URL means there is no avatar to fetch, so the default user icon is
            // shown.
            if(StringUtils.isBlank(avatar)){
                Drawable drawable=ContextCompat.getDrawable(this.activity, R.drawable.ic_user);
                imageView.setImageDrawable(drawable);
            }else{
                String avatarPhysicalFolderPath= FileUtils.getAvatarStoragePath(this.activity);
                // The cache file is named by sender id: fromId 42 looks for "42_avatar.jpg" in the
                // avatar storage folder.
                String avatarFileName=fromId+"_avatar.jpg";
                File avatarFile=new File(avatarPhysicalFolderPath,avatarFileName);
                if(avatarFile.exists()){
                    imageView.setImageURI(Uri.fromFile(avatarFile));
                }else{
                    // If the file is not cached, a download is requested and the default icon is
                    // shown for now. The avatar appears on a later getView once the file exists.
                    imageView.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ic_user));
                    // Another download event is posted on each getView for as long as the cached
                    // file is missing.
                    DownloadAvatarFromOssEvent event=new DownloadAvatarFromOssEvent();
                    event.avatarOssUrl=avatar;
                    event.lianxirenId=fromId;
                    EventBus.getDefault().post(event);
                }
            }
            nicknameView.setText(nickname);
            remarkView.setText(requestRemark);
            createTimeView.setText(createTime);
            // Both buttons are hidden first, so a recycled row does not keep the previous row's
            // visible button.
            isJieshou.setVisibility(View.GONE);
            jieshoule.setVisibility(View.GONE);
            // Status 0 is a pending request, which gets the accept button with this row's JSON as
            // its tag. Any other status shows the accepted label.
            if(status==0){
                isJieshou.setVisibility(View.VISIBLE);
                isJieshou.setTag(friendJSONObject);
                isJieshou.setOnClickListener(isJieshouListener);
            }else {
                jieshoule.setVisibility(View.VISIBLE);
            }
            // The row's JSON is stored as its tag so the long-press listener can read the request
            // id.
            itemView.setTag(friendJSONObject);
            itemView.setOnLongClickListener(viewLongClickListener);

        }catch(Exception e){
            e.printStackTrace();
        }
        return itemView;
    }



    /**
     * Called from the network callback, so the list change and the notify both run on the UI
     * thread. A null or empty page still triggers a notify. Page 1 replaces the rows, so two
     * reloads that overlap do not show each request twice.
     */
    public void addData(final List<JSONObject> tongzhiList) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(currentPage==1) dataResource.clear();
                // When this runs, currentPage already holds the server's pageNum, because addData
                // is called only after the success callback has stored it.
                if(tongzhiList!=null&&tongzhiList.size()>0){
                    dataResource.addAll(tongzhiList);
                }
                notifyDataSetChanged();
            }
        });
    }


    /**
     * The rows are cleared and the list notified right away, so the list is empty while page 1
     * loads.
     */
    public  void  firstPage(){
        if(this.dataResource!=null&&this.dataResource.size()>0){
            this.dataResource.clear();
            notifyDataSetChanged();
        }

        // Reset to 0 so that the increment in nextPage asks for page 1.
        this.currentPage=0;

        nextPage();
    }

    public  void nextPage(){
        String url= GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/user/friend/getFriendRequestList";
        RestClient client=RestClient.getInstance();
        String authToken= MySharedPreferences.getToken(this.activity);

        // Advanced before the request is sent. On success it is overwritten with the server's
        // pageNum; on failure it is stepped back.
        this.currentPage +=1;
        // Captured so the failure callback can tell whether currentPage has changed since this
        // request was sent.
        final int requestedPage = this.currentPage;
        Map<String,Object> body=new HashMap<>();
        // The requested page is currentPage after the increment. Right after firstPage, 0 becomes
        // 1, so page 1 is posted.
        body.put("page",this.currentPage);

        client.postAsyn(url, body, authToken, new CallbackSuccess(){
            @Override
            public void callback(JSONObject json) throws Exception {
                //关闭刷新组件
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the refresh layout's load-more animation after a 2000 ms delay.
                        refreshLayout.finishLoadMore(2000);
                    }
                });
                // getInt throws if any of these keys is missing. The rows are then not added and
                // the counters keep their earlier values.
                int total=json.getInt("totalRecord");
                int totalPage=json.getInt("totalPage");
                int currentPage=json.getInt("pageNum");

                TongzhiAdapter.this.total=total;
                // The server's page number replaces the local counter, so the next call to
                // nextPage asks for pageNum plus one.
                TongzhiAdapter.this.currentPage=currentPage;
                TongzhiAdapter.this.totalPage=totalPage;

                JSONArray array=json.getJSONArray("data");
                List<JSONObject> addFriendRequestList=new ArrayList<>();
                if(array!=null&&array.length()>0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        addFriendRequestList.add(obj);
                        //如果是新加好友请求，发送系统通知栏提示信息
                        if(isNewAddRequest&&i==0){
                            //发送系统通知栏提示信息
                            NotificationServerManager.addFriendNotify(obj.getString("nickname"));
                            isNewAddRequest=false;
                        }
                    }
                }

                addData(addFriendRequestList);
            }
        }, new CallbackFail(){
            @Override
            public void callback(final Exception e) {
                // Steps back only if nothing has moved the counter since this request. For
                // example, a failed request for page 3 leaves the counter at 2, so the next call
                // asks for page 3 again. A counter already changed by another response is left
                // alone.
                if(TongzhiAdapter.this.currentPage==requestedPage) TongzhiAdapter.this.currentPage=requestedPage-1;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TongzhiAdapter.this.activity,e.getMessage(), Toast.LENGTH_LONG).show();
                        // Passing false ends the load-more animation as a failed load.
                        refreshLayout.finishLoadMore(false);
                    }
                });
            }
        });
    }


    /**
     * A single listener is shared by all accept buttons, and the request comes from the clicked
     * button's tag.
     */
    View.OnClickListener isJieshouListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                JSONObject friendRequestJSONObject = (JSONObject) v.getTag();
                final long addFriendRequestId = friendRequestJSONObject.getLong("id");
                int status = friendRequestJSONObject.getInt("status");
                // Only pending requests are sent. The body sets status 1 for the request id.
                if (status == 0) {
                    String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/friend/handleFriendRequest";
                    Map<String, Object> params = new HashMap<>();
                    params.put("id", addFriendRequestId);
                    params.put("status", 1);

                    RestClient client = RestClient.getInstance();
                    String authToken = MySharedPreferences.getToken(TongzhiAdapter.this.activity);
                    client.postAsyn(url, params, authToken, new CallbackSuccess() {
                        @Override
                        public void callback(JSONObject jsonObject) throws Exception {
                           // The row's JSON is not updated here. The two events let subscribers
                           // refresh the pending-request count and the message data.
                           EventBus.getDefault().post(new OnRefreshPendingRequestCountEvent());
                            EventBus.getDefault().post(new ReceiveMessageEvent());
                        }
                    }, new CallbackFail() {
                        @Override
                        public void callback(final Exception e) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TipsUtils.showToast(activity, e.getMessage(), Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns true so the long press is consumed and does not also count as a click. A new
     * NoticeDialog is built for the tagged request id on each press.
     */
    View.OnLongClickListener viewLongClickListener=new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            try {
                JSONObject friendRequestJSONObject = (JSONObject) v.getTag();
                long id = friendRequestJSONObject.getLong("id");
                NoticeDialog noticeDialog=new NoticeDialog(TongzhiAdapter.this.activity,id);
                if(!noticeDialog.isShowing()){
                    noticeDialog.show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return true;
        }
    };

}
