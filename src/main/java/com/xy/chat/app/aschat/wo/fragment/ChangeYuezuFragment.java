/*
 * Dialog for choosing the monthly rent type. On view creation, init maps fixed type keys to radio
 * positions, then a paytype/get request returns the current type and an option list. Each option i
 * reveals the pre-laid-out i-th children of the month, money and radio layouts and stores its key
 * in rentType[i], and the current type's position is pre-checked. Confirming the change dialog
 * disables the button and calls changeRent, which posts the checked option's key to
 * paytype/update. Every path ends in uiOperation, which shows any message and re-enables the
 * button.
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

/**
 * 月租选择
 */
public class ChangeYuezuFragment extends MatchParentDialogFragment {

    /**
     * Root of the inflated layout; events looks up the back controls through it.
     */
    private View view;

    /**
     * Children are cast to TextView and paired by index with options: the i-th child shows the
     * i-th title.
     */
    private LinearLayout monthLayout;

    /**
     * Children are cast to TextView and paired by index with options: the i-th child shows the
     * i-th price.
     */
    private LinearLayout moneyLayout;

    /**
     * Children are cast to RadioButton; a child's index is both the option index and a
     * contrastTemp value.
     */
    private RadioGroup radioGroup;

    private Button changeYuezu;

    /**
     * Option keys in server order, aligned with radio indexes; it stays null until a non-empty
     * list arrives.
     */
    private String[] rentType;

    /**
     * Current type key from the server; it selects the pre-checked radio through contrastTemp.
     */
    private String type;

    /**
     * Maps a type key to a radio index, independent of the order of the server's list.
     */
    private Map<String, Integer> contrastTemp = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.wo_genggai_yuezu, container, false);
        monthLayout = (LinearLayout) view.findViewById(R.id.layout_month);
        moneyLayout = (LinearLayout) view.findViewById(R.id.layout_money);
        changeYuezu =(Button) view.findViewById(R.id.changeYuezu);
        radioGroup = (RadioGroup) view.findViewById(R.id.group_radio);
        // init must fill contrastTemp before the fetch, because the response handler looks up type
        // in it.
        init();
        getMonthlyRentList();
        events();
        return view;
    }

    private void init(){
        // Example: a current type "ch6" maps to 2, so the third radio button starts checked.
        contrastTemp.put("ch1", 0);
        contrastTemp.put("ch3", 1);
        contrastTemp.put("ch6", 2);
        contrastTemp.put("ch9", 3);
        contrastTemp.put("ch12", 4);
    }

    private void getMonthlyRentList(){
        String token=MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        String url= GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/user/paytype/get";
        RestClient restClient=RestClient.getInstance();
        // The request carries no body parameters; only the token identifies the user.
        restClient.postAsyn(url, null, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject responseObject) throws Exception {
                // The data object must hold both "type" and "listUserPayVO"; if either is missing,
                // the callback throws before any view changes.
                JSONObject jsonObject = responseObject.getJSONObject("data");
                type = jsonObject.getString("type");
                createMonthlyRentList(jsonObject.getJSONArray("listUserPayVO"));
            }
        }, new CallbackFail() {
            @Override
            public void callback(Exception exception) {
                // A failure is only reported while attached, because uiOperation needs the
                // activity.
                if(getActivity() != null){
                    uiOperation(exception.getMessage());
                }
            }
        });
    }

    private void createMonthlyRentList(final JSONArray data){
        // An empty list leaves every option hidden and rentType null, so a later confirm only
        // re-enables the button.
        if(data.length() <= 0){
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int arrayLength = data.length();
                // The three layouts must hold at least as many children as there are options,
                // because getChildAt returns null past the end.
                rentType = new String[arrayLength];
                for (int i = 0 ; i < arrayLength ; i++){
                    // A bad entry prints its stack trace, and the loop moves on; that entry's
                    // rentType slot stays null, and some of its views may already be visible.
                    try {
                        String title = data.getJSONObject(i).getString("title");
                        TextView textViewM = (TextView)monthLayout.getChildAt(i);
                        textViewM.setVisibility(View.VISIBLE);
                        textViewM.setText(title);


                        double money = data.getJSONObject(i).getDouble("money");
                        TextView textViewMo = (TextView)moneyLayout.getChildAt(i);
                        textViewMo.setVisibility(View.VISIBLE);
                        // The price uses Java's double formatting after the currency sign; for
                        // example, 30 shows as "¥30.0".
                        textViewMo.setText("¥"+money);

                        radioGroup.getChildAt(i).setVisibility(View.VISIBLE);

                        rentType[i] = data.getJSONObject(i).getString("key");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // The default is index 0; a non-blank type must be one of the five contrastTemp
                // keys, since the looked-up Integer is unboxed.
                int pos = 0;
                if(!StringUtils.isBlank(type)){
                    pos = contrastTemp.get(type);
                }
                ((RadioButton)radioGroup.getChildAt(pos)).setChecked(true);

            }
        });
    }

    private void events(){
        ImageView ivBack = (ImageView)view.findViewById(R.id.iv_back);
        TextView tvBack = (TextView)view.findViewById(R.id.tv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Cancel does nothing; confirm disables the button until uiOperation re-enables it.
        changeYuezu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog=new AlertDialog.Builder(getActivity())
                        .setTitle("AZP月租更改")
                        .setMessage("你确定更改月租类型吗？")
                        .setNegativeButton("取消",null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                changeYuezu.setEnabled(false);
                                changeRent();
                            }
                        }).create();
                alertDialog.show();
            }
        });
    }

    private void changeRent(){
        // Picks the first checked radio, or 0 if none is checked; for example, if the third is
        // checked, pos is 2 and rentType[2] is sent.
        int count = radioGroup.getChildCount();
        int pos = 0;
        for(int i = 0 ; i < count; i++){
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            if(radioButton.isChecked()){
                pos = i;
                break;
            }
        }
        // If the list never loaded, no request is made, and the button is re-enabled with no
        // message.
        if(rentType == null){
            uiOperation(null);
            return;
        }
        String type = rentType[pos];

        String token=MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        String url= GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/user/paytype/update";
        RestClient restClient=RestClient.getInstance();
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        restClient.postAsyn(url, map, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject responseObject) throws Exception {
                // The server's data string becomes the toast text.
                String message = responseObject.getString("data");
                uiOperation(message);
            }
        }, new CallbackFail() {
            @Override
            public void callback(Exception exception) {
                uiOperation(exception.getMessage());
            }
        });
    }

    /**
     * Callbacks may arrive off the UI thread, so the work is posted to it; blank or null messages
     * skip the toast, but the button is always re-enabled.
     */
    private void uiOperation(final String str){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!StringUtils.isBlank(str)){
                    Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
                }
                changeYuezu.setEnabled(true);
            }
        });


    }

}
