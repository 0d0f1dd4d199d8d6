/*
 * Shows a full-screen dialog where the signed-in user changes their password.
 * ValidInformationUtils checks both fields before anything is sent, and the first field that fails
 * gets focus and a toast. A valid pair is posted asynchronously, with the stored token, to the
 * updateSelfPassword endpoint of the API gateway that GatewayManager reports as available. The
 * submit button stays disabled while the request runs. Success closes the loading dialog and the
 * fragment, and failure shows the error message and enables the button again.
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
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.util.ValidInformationUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdatePwdFragment extends MatchParentDialogFragment {

    private WogerenziliaoFragment wogerenziliaoFragment=new WogerenziliaoFragment();
    private TextView back;
    private ImageView callBack;

    private TextView submitBtn;
    private EditText oldPwd;
    private EditText newPwd;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates against the container without attaching it, because the dialog fragment
        // attaches the returned view itself.
        View view = inflater.inflate(R.layout.wo_updatepwd,container,false);

        events(view);

        return view;
    }

    /**
     * Looks up the views and wires every click handler. It must run after inflation, because each
     * lookup is done on the freshly inflated view.
     */
    private void events(View v){
        submitBtn = (TextView)v.findViewById(R.id.wo_upodatepwd_btn);  //确认修改按钮
        callBack = (ImageView) v.findViewById(R.id.iv_back);         //图片返回按钮
        back = (TextView)v.findViewById(R.id.tv_back);               //文字 返回按钮
        oldPwd = (EditText)v.findViewById(R.id.wo_old_pwd);          //原有密码
        newPwd = (EditText)v.findViewById(R.id.wo_new_pwd);          // 更新后的密码

        // Both back controls, the icon and the text, only close the dialog and save nothing.
        callBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String oldPwdStr = oldPwd.getText().toString();
                String newPwdStr = newPwd.getText().toString();

                // The old password is checked first, so when both fields are invalid only the old
                // field gets focus and a single toast is shown.
                if(!ValidInformationUtils.validPassword(oldPwdStr)){
                    oldPwd.requestFocus();
                    TipsUtils.showToast(getActivity(),"6到20位字母与数字组合", Toast.LENGTH_SHORT);
                    return;
                }

                if(!ValidInformationUtils.validPassword(newPwdStr)){
                    newPwd.requestFocus();
                    TipsUtils.showToast(getActivity(),"6到20位字母与数字组合", Toast.LENGTH_SHORT);
                    return;
                }

                TipsUtils.dialogLoadingShow(getActivity(),"修改中...",false);

                RestClient rc = RestClient.getInstance();
                String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/updateSelfPassword";
                String token = MySharedPreferences.getToken(getActivity());
                // The form has only one new-password field, so its value is sent both as
                // newPassword and as repeatPassword.
                Map<String,Object> sendData = new HashMap<String,Object>();
                sendData.put("newPassword",newPwdStr);
                sendData.put("oldPassword",oldPwdStr);
                sendData.put("repeatPassword",newPwdStr);

                // Disabling the button before the request stops repeated taps from sending several
                // change requests. Only the failure path turns it back on.
                submitBtn.setEnabled(false);
                rc.postAsyn(url, sendData, token, new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject jo) throws Exception {
                            TipsUtils.dialogLoadingClose();
                            //设置完成后关闭该界面
                            dismiss();
                    }
                },new CallbackFail(){
                    @Override
                    public void callback(final Exception e) {
                        TipsUtils.dialogLoadingClose();
                        // The failure callback may arrive off the main thread, so the toast and
                        // the re-enabling are posted through runOnUiThread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TipsUtils.showToast(getActivity(),e.getMessage(), Toast.LENGTH_SHORT);
                                submitBtn.setEnabled(true);
                            }
                        });

                    }
                });
            }
        });



    }



}
