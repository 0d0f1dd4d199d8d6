/*
 * Full-screen dialog that shows and changes the account's call-forwarding setting. onCreateView
 * inflates the layout, starts getCallForwardInfo to fill the checkbox and number from the server,
 * and wires the buttons through events. Submitting asks for confirmation with a message based on
 * the checkbox, disables the submit button and calls setCallForward, which chooses the enable or
 * disable endpoint. Both outcomes of that request go through uiOperation, which shows any message
 * and enables the button again.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CallForwardFragment extends MatchParentDialogFragment {
    
    /**
     * Root view kept so events can look up the back controls after inflation.
     */
    private View view;
    private Button forward_submit;
    private EditText phone;
    private CheckBox isCallForward;
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tonghua_laidianzhuanyi, container, false);
        forward_submit = (Button) view.findViewById(R.id.forward_submit);
        phone = (EditText) view.findViewById(R.id.phone);
        isCallForward = (CheckBox) view.findViewById(R.id.isCallForward);
        // The request is asynchronous, so the checkbox and number may be filled after the dialog
        // is already shown and editable.
        getCallForwardInfo();
        events();
        return view;
    }
    
    /**
     * 获取来电转移的信息
     */
    private void getCallForwardInfo() {
        final String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        String gatewayUrl = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
        String url = gatewayUrl + "/api/v1/sip/info/getInfoCallForward";
        RestClient client = RestClient.getInstance();
        // No parameters are sent; the token alone identifies whose setting is returned.
        client.postAsyn(url, null, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject responseObject) throws Exception {
                if (responseObject.getJSONObject("data") != null) {
                    JSONObject data = responseObject.getJSONObject("data");
                    // getBoolean and getString throw if either field is missing, so neither view
                    // is updated in that case.
                    final boolean forwardEnable = data.getBoolean("forwardEnable");
                    final String forwardPhone = data.getString("forwardPhone");
                    CallForwardFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Views are touched only on the UI thread; the server values overwrite
                            // anything typed before the response.
                            isCallForward.setChecked(forwardEnable);
                            phone.setText(forwardPhone);
                        }
                    });
                }
            }
        }, new CallbackFail() {
            // A failed lookup is ignored, and the views keep their layout defaults.
            @Override
            public void callback(Exception e) {
            
            }
        });
    }
    
    /**
     * Both back controls only dismiss the dialog; only the submit button sends a request.
     */
    private void events() {
        ImageView iv_back = (ImageView) view.findViewById(R.id.iv_back);
        TextView tv_back = (TextView) view.findViewById(R.id.tv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        forward_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read when the button is tapped and captured for the confirm step.
                final String phoneNumber = phone.getText().toString();
                String eMsg = "确定来电转移到[" + phoneNumber + "]?";
                String dMsg = "确定要禁止[" + phoneNumber + "]来电转移?";
                // The checkbox chooses the wording: checked asks to forward to the number,
                // unchecked asks to disable forwarding for it.
                String msg = isCallForward.isChecked() ? eMsg : dMsg;
                new AlertDialog.Builder(getActivity()).setTitle("来电转移").setMessage(msg).setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Disabled before the request so it cannot be sent twice; uiOperation
                        // enables it again on either outcome.
                        forward_submit.setEnabled(false);
                        // The checkbox is read again at confirm time to choose the endpoint.
                        setCallForward(phoneNumber, isCallForward.isChecked());
                    }
                }).create().show();
            }
        });
    }
    
    /**
     * 设置来电转移
     *
     * @param isForward 是否需要来电转移
     */
    private void setCallForward(String phone, boolean isForward) {
        // Disable is the default endpoint; only a checked box switches to enable.
        String action = "/api/v1/sip/info/disableCallForward";
        if (isForward) {
            action = "/api/v1/sip/info/enableCallForward";
        }
        final String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        String gatewayUrl = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
        String url = gatewayUrl + action;
        RestClient client = RestClient.getInstance();
        Map<String, Object> params = new HashMap<>();
        // The same forwardPhone parameter is sent to both endpoints.
        params.put("forwardPhone", phone);
        client.postAsyn(url, params, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject responseObject) throws Exception {
                // The server's data text becomes the message shown to the user.
                String data = responseObject.getString("data");
                uiOperation(data);
            }
        }, new CallbackFail() {
            @Override
            public void callback(Exception e) {
                // On failure the exception message is shown instead.
                uiOperation(e.getMessage());
            }
        });
    }
    
    private void uiOperation(final String message) {
        final Activity activity = this.getActivity();
        // A detached fragment has no activity, so nothing is shown and the button is not touched.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Blank text (null, empty or whitespace) gives no toast, but the button is still
                // enabled again.
                if (!StringUtils.isBlank(message)) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
                forward_submit.setEnabled(true);
            }
        });
    }
}
