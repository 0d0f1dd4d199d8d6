/*
 * Shows a full-screen dialog with the system rates: app monthly rent, virtual-number monthly rent,
 * PSTN caller and callee per-minute rates, and the SIP per-minute rate. onCreateView keeps
 * references to the five text views. Each onStart shows a loading dialog, posts an empty request
 * with the user's token to the API gateway's rate endpoint, and binds the two back controls. On
 * success the fields of the "data" object are written to the views on the UI thread. On failure
 * the loading dialog closes and the error message is shown in a dialog.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TanchuangUtils;
import com.xy.chat.app.aschat.util.TipsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XitongfeilvFragment extends MatchParentDialogFragment {

    private View view;

    //APP月租
    private TextView tvAppRent;
    //虚拟号码月租
    private TextView tvDiDRent;
    //PSTN主叫资费
    private TextView tvPstnCallerRate;
    //PSTN被叫资费
    private TextView tvPstnCalleeRate;
    //SIP资费
    private TextView tvSipCallerRate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The five lookups below must happen here, because the success callback writes to these
        // fields.
        this.view=inflater.inflate(R.layout.tonghua_xitongfeilv, container,false);
        tvAppRent=(TextView)this.view.findViewById(R.id.tv_appYuezu);
        tvDiDRent=(TextView)this.view.findViewById(R.id.tv_virtualNumberYuezu);
        tvPstnCallerRate=(TextView)this.view.findViewById(R.id.tv_pstnCallerRate);
        tvPstnCalleeRate=(TextView)this.view.findViewById(R.id.tv_pstnCalleeRate);
        tvSipCallerRate=(TextView)this.view.findViewById(R.id.tv_sipCallerRate);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs again each time the dialog becomes visible, so the rates are fetched again
        // and the back listeners are rebound each time.
        query();
        events();
    }

    private void events(){
        TextView textView=(TextView)view.findViewById(R.id.tv_back);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //返回键图标
        ImageView imageView=(ImageView) view.findViewById(R.id.iv_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void query(){
        //显示加载提示对话框
        TipsUtils.dialogLoadingShow(getActivity(),null,false);

        // The host comes from whichever API gateway GatewayManager reports as available, with the
        // rate path appended to it.
        String demoUrl= GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/rate/get";
        RestClient client=RestClient.getInstance();

        // The body is empty, so the request is identified only by the auth token.
        Map<String,Object> params=new HashMap<>();
        // The token is read through the application's current activity, not the fragment's own
        // activity.
        String authToken= MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());

        client.postAsyn(demoUrl, params, authToken, new CallbackSuccess() {
            @Override
            public void callback(final JSONObject json) throws Exception {
                //关闭加载提示对话框
                TipsUtils.dialogLoadingClose();

                JSONObject jsonData=json.getJSONObject("data");
                // getDouble throws if a key is missing or its value is not numeric. Each value is
                // final so the UI runnable can capture it.
                final double appRent=jsonData.getDouble("appRent");
                final double didRent=jsonData.getDouble("didRent");
                final double pstnCallerRate=jsonData.getDouble("pstnCallerRate");
                final double pstnCalleeRate=jsonData.getDouble("pstnCalleeRate");
                final double sipCallerRate=jsonData.getDouble("sipCallerRate");
                Activity activity=getActivity();
                // If the fragment was detached while the request was in flight, getActivity is
                // null and the rates are dropped.
                if(activity==null){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //显示到界面
                        tvAppRent.setText(appRent+"元");
                        tvDiDRent.setText(didRent+"元");
                        // A double is concatenated in Java form, so a rate of 0.15 is shown as
                        // "0.15" followed by the per-minute suffix, and a rent of 10 is shown as
                        // "10.0" followed by the currency suffix.
                        tvPstnCallerRate.setText(pstnCallerRate+"元/分钟");
                        tvPstnCalleeRate.setText(pstnCalleeRate+"元/分钟");
                        tvSipCallerRate.setText(sipCallerRate+"元/分钟");
                    }
                });
            }
        },new CallbackFail(){
            @Override
            public void callback(final Exception e) {
                TipsUtils.dialogLoadingClose();
                // The error dialog runs on the application's current activity, so it appears even
                // when the fragment is no longer attached.
                ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TanchuangUtils.dialogShow("提示",e.getMessage());
                    }
                });
            }
        });
    }
}
