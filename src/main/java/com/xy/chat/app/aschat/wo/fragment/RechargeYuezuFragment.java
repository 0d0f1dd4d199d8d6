/*
 * Recharges the monthly rent with a chosen plan. On creation it fetches the plan list from pay/get
 * and fills rows already present in the layout. For each plan i, child i of monthLayout shows the
 * title, child i of moneyLayout shows the price, child i of radioGroup becomes visible, and
 * rentType[i] stores the plan key. On confirmed submit, recharge() maps the checked radio index to
 * its key and posts it to pay/create. uiOperation reports the result, re-enables the button and
 * checks the first option again.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeYuezuFragment extends MatchParentDialogFragment {
    private Button recharge_submit;
    private View view;
    private LinearLayout monthLayout;
    private LinearLayout moneyLayout;
    /**
     * Holds the plan keys, indexed in step with the radio buttons. It is null until a non-empty
     * plan list has arrived.
     */
    private String rentType[];
    private RadioGroup radioGroup;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.wo_chongzhi_yuezu, container, false);
        monthLayout = view.findViewById(R.id.layout_month);
        moneyLayout = view.findViewById(R.id.layout_money);
        recharge_submit = view.findViewById(R.id.recharge_submit);
        radioGroup = view.findViewById(R.id.group_radio);
        // The fetch is asynchronous, so the listeners are attached and the view is returned before
        // the plans appear.
        getMonthlyRentList();
        events();
        return view;
    }

    private void getMonthlyRentList() {
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)
                + "/api/v1/user/pay/get";
        RestClient restClient = RestClient.getInstance();
        // No parameters are sent. The failure callback is empty, so a failed fetch leaves the rows
        // untouched and rentType null.
        restClient.postAsyn(url, null, token,
                new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject data) throws Exception {
                        JSONArray array = data.getJSONArray("data");
                        createMonthlyRentList(array);
                    }
                }
                , new CallbackFail() {
                    @Override
                    public void callback(Exception e) {

                    }
                });

    }

    private void createMonthlyRentList(final JSONArray data) {
        // An empty list returns before the UI work runs, so rentType stays null and no option is
        // checked.
        if (data.length()<=0){return;}
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each of the three containers must hold at least as many children as there are
                // plans, because child i is read for every plan i.
                int length = data.length();
                rentType = new String[length];
                for (int i=0; i< length; i++){
                    String title;
                    double money;
                    TextView textView;
                    // A JSON error on one item is caught per item, so the loop continues. The
                    // fields read before the failure stay filled. For example, if item 1 has no
                    // "money", its title is shown but rentType[1] stays null.
                    try {
                        title = data.getJSONObject(i).getString("title");
                        textView = (TextView) monthLayout.getChildAt(i);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(title);
                        money = data.getJSONObject(i).getDouble( "money");
                        textView = (TextView) moneyLayout.getChildAt(i);
                        textView.setVisibility(View.VISIBLE);
                        // The price is concatenated as a double, so a money value of 30 is shown
                        // as "¥30.0".
                        textView.setText("¥"+money);
                        radioGroup.getChildAt(i).setVisibility(View.VISIBLE);
                        rentType[i] = data.getJSONObject(i).getString("key");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
            }
        });

    }





    private void events() {
        ImageView view = this.view.findViewById(R.id.iv_back);
        TextView backView = this.view.findViewById(R.id.tv_back);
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

        recharge_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation is requested whether or not the plan list loaded.
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("AZP月租充值")
                        .setMessage("你确定要充值吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The button is disabled for the duration of the request, and
                                // uiOperation re-enables it on both outcomes.
                                recharge_submit.setEnabled(false);
                                recharge();
                            }
                        }).create();
                dialog.show();
            }
        });

        TextView recharge_record = this.view.findViewById(R.id.recharge_record);
        recharge_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RechargeYuezuRecordFragment().show(getActivity().getFragmentManager(), RechargeYuezuRecordFragment.class.getSimpleName());
            }
        });

    }


    private void recharge(){
        int i;
        // The default is index 0, and the loop stops at the first checked button. If the third
        // button is checked, the index is 2 and rentType[2] is sent.
        int checkedRadioButton=0;
        int count=radioGroup.getChildCount();
        for (i=0;i<count;i++){
            RadioButton button=(RadioButton)radioGroup.getChildAt(i);
            if(button.isChecked()){
                checkedRadioButton=i;
                break;
            }
        }
        // This relies on createMonthlyRentList having filled rentType at the checked index.
        String chEnum=rentType[checkedRadioButton];
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)
                + "/api/v1/user/pay/create";
        RestClient restClient = RestClient.getInstance();
        Map<String, Object> params = new HashMap<>();
        params.put("chEnum",chEnum);
        // "notes" is always sent as an empty string.
        params.put("notes","");
        restClient.postAsyn(url, params, token,
                new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject data) throws Exception {
                        // The reply's "data" string is shown as the result message.
                        String message=data.getString("data");
                        uiOperation(message);
                    }
                }
                , new CallbackFail() {
                    @Override
                    public void callback(Exception e) {
                        uiOperation(e.getMessage());
                    }
                });
    }

    /**
     * Runs on the UI thread for both callbacks. It toasts a non-blank message, re-enables submit
     * and checks the first radio button, so every attempt resets the selection to the first plan.
     */
    private void uiOperation(final String message){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!StringUtils.isBlank(message)){
                    Toast.makeText(getActivity(),message,Toast.LENGTH_LONG).show();
                }
                recharge_submit.setEnabled(true);
                ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
            }
        });
    }
}
