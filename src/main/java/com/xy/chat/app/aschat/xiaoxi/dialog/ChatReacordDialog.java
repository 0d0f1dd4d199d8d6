/*
 * Bottom sheet that lets the user clear a chat's history, either locally or, for one-to-one chats,
 * by recalling messages through the server. Each action goes through a TipsUtils confirmation.
 * Confirming deletes the local record through MessageApi and posts a LoadChatRecordEvent on the
 * default EventBus so subscribers reload the chat. Group versus user is decided only from groupId:
 * a positive value means a group chat, and anything else means a user chat keyed by userId.
 */
package com.xy.chat.app.aschat.xiaoxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.api.MessageApi;
import com.xy.chat.app.aschat.xiaoxi.eventBus.LoadChatRecordEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ChatReacordDialog extends MatchParentBottomSheetDialog {
    /**
     * Used only when groupId is not positive; it is sent as friendId in the recall request and
     * passed to deleteUserRecord.
     */
    private long userId;//好友ID
    /**
     * A positive value selects group handling; zero or a negative value shows the recall button
     * and routes deletes by userId.
     */
    private long groupId;//群ID
    private TextView buttonRecallChatRecord;
    public ChatReacordDialog(@NonNull Context context,long userId,long groupId) {
        super(context);
        this.userId = userId;
        this.groupId = groupId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_chatrecord);
        // The listeners are bound by looking up views in the layout, so setContentView must run
        // first.
        initBindEvents();
    }


    private void initBindEvents() {
        //删除聊天记录
        ((TextView) findViewById(R.id.buttonDeleteChatRecord)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TipsUtils.tips(false, null, null, null, "删除后将清空该聊天的消息记录", new TipsListener() {
                    @Override
                    public void define() {
                        TipsUtils.destroy();
                        dismiss();
                        // For example, groupId 12 deletes group 12's record, while groupId 0 falls
                        // through to deleteUserRecord(userId).
                        if (groupId > 0) {//删除群的聊天记录
                            MessageApi.getInstance().deleteGroupRecord(groupId);
                        } else {//删除用户的聊天记录
                            MessageApi.getInstance().deleteUserRecord(userId);
                        }
                        // Posted after the delete call, so subscribers that reload on this event
                        // see the cleared record.
                        EventBus.getDefault().post(new LoadChatRecordEvent());
                    }

                    @Override
                    public void cancel() {
                        TipsUtils.destroy();
                        dismiss();
                    }
                });
            }
        });
        //撤销聊天记录
        buttonRecallChatRecord = (TextView) findViewById(R.id.buttonRecallChatRecord);
        // Recall is offered only for user chats; for groups the button is hidden.
        if (groupId<=0){
            buttonRecallChatRecord.setVisibility(View.VISIBLE);
            buttonRecallChatRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TipsUtils.tips(true, null, null, null, "撤销后将清空自己与好友的消息记录", new TipsListener() {
                        @Override
                        public void define() {
                            String token = MySharedPreferences.getToken(getContext());
                            RestClient client = RestClient.getInstance();
                            Map<String, Object> args = new HashMap<>();
                            args.put("friendId", userId);
                            // The URL is the currently available API gateway base plus the recall
                            // path, sent with the stored token and friendId in the arguments.
                            client.postAsyn(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/message/recallMessages", args, token, new CallbackSuccess() {
                                @Override
                                public void callback(JSONObject responseJSON) throws Exception {
                                    dismiss();
                                    TipsUtils.destroy();
                                    // Local messages are removed only after the server accepts the
                                    // recall.
                                    MessageApi.getInstance().deleteUserRecord(userId);
                                    EventBus.getDefault().post(new LoadChatRecordEvent());
                                }
                            }, new CallbackFail() {
                                @Override
                                public void callback(Exception ex) {
                                    dismiss();
                                    TipsUtils.destroy();
                                    // The Toast is posted to the main looper so it shows no matter
                                    // which thread runs the failure callback.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "撤销失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    // The event is posted on failure too, so listeners reload even
                                    // though nothing was deleted locally.
                                    EventBus.getDefault().post(new LoadChatRecordEvent());
                                }
                            });
                        }

                        @Override
                        public void cancel() {
                            dismiss();
                            TipsUtils.destroy();
                        }
                    });
                }
            });
        }else {
            buttonRecallChatRecord.setVisibility(View.GONE);
        }

    }
}
