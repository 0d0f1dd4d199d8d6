/*
 * Tops up the account balance. The typed amount must be digits only, and the user confirms in an
 * AlertDialog. rechargeYue then posts the amount with the stored token to the balance/recharge
 * endpoint. Both the success and the failure callback go through uiOperation, which shows the
 * server's message or the error text, re-enables the submit button and clears the field. A
 * separate link opens the balance recharge record list.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class RechargeYueFragment extends MatchParentDialogFragment {

    private View view;
    /**
     * The pattern is applied with matches(), so the whole string must be ASCII digits: "100"
     * passes, but "12.5" and "-3" fail. It also matches the empty string, which is why the submit
     * handler adds a blank check.
     */
    private Pattern pattern=Pattern.compile("[0-9]*");
    private Button recharge_yue_submit;
    private EditText amount;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view =inflater.inflate(R.layout.wo_chongzhi_yue, container,false);
        recharge_yue_submit=view.findViewById(R.id.recharge_yue_submit);
        amount=view.findViewById(R.id.amount);
        events();
        return view;
    }

    private void events() {
        ImageView view=this.view.findViewById(R.id.iv_back);
        TextView backView=this.view.findViewById(R.id.tv_back);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        recharge_yue_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is declared final so the confirmation listener can parse the same value
                // the user validated, even if the field changes while the dialog is open.
                final String text = amount.getText().toString();
                if(!pattern.matcher(text).matches() || StringUtils.isBlank(text)){
                    Toast.makeText(getActivity(),"输入正确的数字",Toast.LENGTH_LONG).show();
                    return;
                }
                // Cancel has no listener, so it only closes the dialog and leaves the button
                // enabled.
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("余额充值")
                        .setMessage("你确定要充值吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The button is disabled before the request starts, and
                                // uiOperation re-enables it on either outcome. This prevents
                                // duplicate recharges while one is pending.
                                recharge_yue_submit.setEnabled(false);
                                // The text has already passed the digit check, so parsing yields a
                                // whole number, for example "100" becomes 100.0.
                                rechargeYue(Double.parseDouble(text));
                            }
                        }).create();
                dialog.show();
            }
        });

        TextView recharge_record_yue=this.view.findViewById(R.id.recharge_record_yue);
        recharge_record_yue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RechargeYueRecordFragment().show(getActivity().getFragmentManager(), RechargeYueRecordFragment.class.getSimpleName());
            }
        });

    }

    /**
     * Sends the amount as a Double under "amount". The reply's "data" string becomes the
     * user-facing message.
     */
    private void rechargeYue(double amoun){
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)
                + "/api/v1/user/balance/recharge";
        RestClient restClient = RestClient.getInstance();
        Map<String, Object> params = new HashMap<>();
        params.put("amount",amoun);
        restClient.postAsyn(url, params, token,
                new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject data) throws Exception {
                        String message=data.getString("data");
                        uiOperation(message);
                    }
                }
                , new CallbackFail() {
                    @Override
                    public void callback(Exception e) {
                        // The exception message may be null. uiOperation then skips the toast but
                        // still resets the form.
                        uiOperation(e.getMessage());
                    }
                });
    }

    /**
     * Both callbacks funnel into this method, which moves the work to the UI thread. The amount is
     * cleared after every attempt, successful or not, so the next entry starts empty.
     */
    private void uiOperation(final String message){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!StringUtils.isBlank(message)){
                    Toast.makeText(getActivity(),message,Toast.LENGTH_LONG).show();
                }
                recharge_yue_submit.setEnabled(true);
                amount.setText("");
            }
        });
    }
}
