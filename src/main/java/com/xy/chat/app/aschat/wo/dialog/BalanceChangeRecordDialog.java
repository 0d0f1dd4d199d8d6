/*
 * Bottom sheet that offers a delete action for one balance-change record, identified by the id
 * passed to the constructor. Pressing the delete button closes the sheet and sends the id to the
 * gateway's delete endpoint with the stored token. On success it posts a
 * BalanceChangeRecordReloadEvent, so whatever shows the records can reload them. No event is
 * posted on failure, so the records are not reloaded then.
 */
package com.xy.chat.app.aschat.wo.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.wo.evenBus.BalanceChangeRecordReloadEvent;
import com.xy.chat.app.aschat.xiaoxi.dialog.MatchParentBottomSheetDialog;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class BalanceChangeRecordDialog extends MatchParentBottomSheetDialog {
    /**
     * Server-side id of the record, sent unchanged as the "id" parameter of the delete request.
     */
    private long id;

    public BalanceChangeRecordDialog(@NonNull Context context , long id) {
        super(context);
        this.id = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wo_yue_biandong_jilu_caozuo);
        // Binding must come after setContentView, because findViewById only finds the delete
        // button once the layout has been set.
        initBindEvents();
    }

    private void initBindEvents(){
        Button balanceChangeDelete = (Button) this.findViewById(R.id.balanceChangeDelete);
        balanceChangeDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the request starts, so the outcome reaches the
                // rest of the app only through the event and never through this dialog.
                BalanceChangeRecordDialog.this.dismiss();
                RestClient restClient = RestClient.getInstance();
                String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/payment/log/delete";
                String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());

                Map<String, Object> param = new HashMap<>();
                param.put("id", BalanceChangeRecordDialog.this.id);

                restClient.postAsyn(url, param, token, new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject data) {
                        // The event carries no data, so listeners learn only that a delete
                        // succeeded, not which id was removed.
                        EventBus.getDefault().post(new BalanceChangeRecordReloadEvent());
                    }
                }, new CallbackFail() {
                    @Override
                    public void callback(Exception exception) {

                    }
                });
            }
        });
    }
}
