/*
 * Shows a full-screen dialog for editing the user's unique identifier, prefilled from the
 * uniqueIdentifier fragment argument. On submit, the edited text is posted as the only field to
 * the updateSelfInfo endpoint of the available API gateway, authenticated with the stored token. A
 * successful response writes the same value into the local contacts store for the current user id.
 * A failure shows a dialog with the error and enables the submit button again.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TanchuangUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateUniqueIdentifierFragment extends MatchParentDialogFragment{
    private TextView back;
    private ImageView callBack;
    private TextView submit_btn;
    private EditText UniqueIdentifier;
    private LianxirenDao lianxirenDao;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wo_updatezhanghao,container,false);
        initView(view);
        events(view);
        return view;
    }

    /**
     * Requires arguments that hold a uniqueIdentifier string, because getArguments() is read
     * without a null check. The text is set through the current activity's UI-thread queue rather
     * than directly.
     */
    private void initView(View view) {
        UniqueIdentifier = (EditText) view.findViewById(R.id.wo_update_weiyihao);
        final String uniqueIdentifier=getArguments().getString("uniqueIdentifier");
        ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UniqueIdentifier.setText(uniqueIdentifier);
            }
        });



    }

    private void events(View view) {

        submit_btn = (TextView) view.findViewById(R.id.wo_upodateZp_btn);//确认提交按钮
        callBack = (ImageView) view.findViewById(R.id.iv_back);  //返回上一级界面
        callBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        back = (TextView) view.findViewById(R.id.tv_back);  //返回上一级界面
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        //提交
        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent exactly as entered, with no local check, so an empty field is
                // posted too.
                final String unique=UniqueIdentifier.getText().toString();
                // A new contacts DAO is created on each tap and kept in the field so that the
                // success callback can use it.
                lianxirenDao = new LianxirenDao();

                RestClient rc = RestClient.getInstance();
                String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/updateSelfInfo";
                String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
                // The user id is read now and captured, so the local update targets the account
                // that sent the request.
                final long userId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
                Map<String,Object> sendData = new HashMap<String,Object>();
                sendData.put("uniqueIdentifier",unique);

                // The button stays disabled until the request ends, so a second tap cannot send
                // another update. Only the failure branch re-enables it.
                submit_btn.setEnabled(false);
                rc.postAsyn(url, sendData, token, new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject jo) throws Exception {

                        // Copies the accepted value into the local contact record for this user,
                        // keeping local lookups in step with the server.
                        lianxirenDao.updateUnique(userId,unique);
                    }
                },new CallbackFail(){
                    @Override
                    public void callback(final Exception e) {
                        ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TanchuangUtils.dialogShow("提示",e.getMessage());
                                e.printStackTrace();
                                submit_btn.setEnabled(true);
                            }
                        });

                    }
                });
            }
        });

    }
}
