/*
 * Bottom sheet with one delete button for the item whose id is given to the constructor. Pressing
 * the button asks for confirmation through TipsUtils. On confirmation the sheet closes, a blocking
 * loading dialog appears, and the id and HandleStatus.HANDLE_STATUS are posted to the
 * friend-request handling endpoint. On success the loading dialog closes and
 * OnRefreshPendingRequestCountEvent is posted on EventBus. On failure both dialogs close and the
 * error message is shown through TanchuangUtils.
 */
package com.xy.chat.app.aschat.tongzhi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.dorridex.android.common.dialog.loading.DialogLoading;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.OnRefreshPendingRequestCountEvent;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.tongzhi.constant.HandleStatus;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TanchuangUtils;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.dialog.MatchParentBottomSheetDialog;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class NoticeDialog extends MatchParentBottomSheetDialog {

    /**
     * Sent as the "id" field of the request body.
     */
    private long userId;

    public NoticeDialog(@NonNull Context context,long userId){
        super(context);
        this.userId = userId;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initBindEvents must run after setContentView, because findViewById finds
        // buttonDeleteTongzhi only once the layout is set.
        setContentView(R.layout.delete_tongzhi);
        initBindEvents();
    }

    private void initBindEvents() {
        Button buttonDeleteTongzhi = (Button) findViewById(R.id.buttonDeleteTongzhi);
        buttonDeleteTongzhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TipsUtils.tips(true, null, null, null, "是否删除该记录?", new TipsListener() {
                    @Override
                    public void define() {
                        // The sheet and the tips dialog both close before the request starts. The
                        // loading dialog is built on the current activity and cannot be cancelled,
                        // so it stays until one of the callbacks dismisses it.
                        dismiss();
                        TipsUtils.destroy();
                        final DialogLoading dialogLoading = new DialogLoading.Builder(ApplicationContext.getCurrentActivity())
                                .setIsShowMessage(true)
                                .setMessage("正在删除,稍后")
                                .setIsCancelable(false)
                                .create();
                        dialogLoading.show();

                        RestClient instance = RestClient.getInstance();
                        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
                        url += "/api/v1/user/friend/handleFriendRequest";

                        // The token is read from the current activity's preferences at
                        // confirmation time, not when the dialog is created.
                        String accessToken = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());

                        Map<String, Object> body = new HashMap<String, Object>();
                        body.put("id", userId);
                        body.put("status", HandleStatus.HANDLE_STATUS);

                        instance.postAsyn(
                                url,
                                body,
                                accessToken,
                                new CallbackSuccess() {
                                    @Override
                                    public void callback(JSONObject jsonObject) throws Exception {
                                        dialogLoading.dismiss();
                                        dismiss();

                                        //好友请求变化后 发出请求刷新的事件
                                        EventBus.getDefault().post(new OnRefreshPendingRequestCountEvent());
                                    }
                                },
                                new CallbackFail() {
                                    @Override
                                    public void callback(final Exception e) {
                                        // The failure callback switches to the current activity's
                                        // UI thread before it touches any dialog.
                                        ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogLoading.dismiss();
                                                dismiss();
                                                TanchuangUtils.dialogShow("提示", e.getMessage());
                                            }
                                        });
                                    }
                                }
                        );
                    }

                    @Override
                    public void cancel() {
                        // Cancelling also closes the bottom sheet, not only the confirmation.
                        dismiss();
                        TipsUtils.destroy();
                    }
                });


            }
        });
    }
}
