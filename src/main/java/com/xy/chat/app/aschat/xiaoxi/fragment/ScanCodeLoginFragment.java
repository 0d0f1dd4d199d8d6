/*
 * Confirms a QR-code login for another client identified by clientId. onCreateView reads the
 * clientId argument, binds the buttons, and at once posts to qrLoginNotifyQrScanned. The grant
 * button posts to qrLoginGrantQrLogin. Both calls go through request, which sends the device type
 * and clientId with the stored token. Only a successful grant dismisses the dialog, and any
 * failure shows the exception message as a toast.
 */
package com.xy.chat.app.aschat.xiaoxi.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.rallarix.sdk.websocket.constv.ClientDeviceType;
import com.rallarix.sdk.websocket.util.ClientDeviceInfoUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ScanCodeLoginFragment extends MatchParentDialogFragment {

    private String clientId;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.xiaoxi_scancode_login,
                container);
        // The arguments must contain "clientId" before the dialog is shown, or getArguments()
        // returns null and this line throws.
        clientId = getArguments().getString("clientId");

        initBinds();
        // The scanned notice is posted each time the view is created, with no button press.
        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)
                + "/api/v2/auth/qrLoginNotifyQrScanned";
        request(url, false);
        return view;
    }

    private void initBinds() {

        TextView tvBack = (TextView) view.findViewById(R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageView imgBack = (ImageView) view.findViewById(R.id.iv_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView tvLoginCancel = (TextView) view.findViewById(R.id.tv_login_cancel);
        tvLoginCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button btnLoginWindows = (Button)view.findViewById(R.id.btn_login_windows);
        btnLoginWindows.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)
                        + "/api/v2/auth/qrLoginGrantQrLogin";
                request(url, true);
            }
        });
    }


    /**
     * isLoginWindows is true only for the grant call and decides whether success closes the
     * dialog.
     */
    private void request(String url, final boolean isLoginWindows) {
        ClientDeviceType clientDeviceType = ClientDeviceInfoUtil.fromStringToClientDeviceType(Build.MANUFACTURER);
        String token = MySharedPreferences.getToken(getActivity());
        RestClient restClient = RestClient.getInstance();
        Map<String, Object> params = new HashMap<>();
        params.put("clientDeviceType", clientDeviceType);
        params.put("clientId", clientId);
        restClient.postAsyn(url, params, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject json) throws Exception {
                // A successful scanned notice leaves the dialog open so the user can grant or
                // cancel.
                if (isLoginWindows) {
                    dismiss();
                }
            }
        }, new CallbackFail() {
            @Override
            public void callback(Exception e) {
                final String message = e.getMessage();
                // The fragment may already be detached when the failure arrives; then no toast is
                // shown.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // The toast is posted through runOnUiThread so it is shown on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipsUtils.showToast(activity, message, Toast.LENGTH_SHORT);
                    }
                });
            }
        });
    }

}
