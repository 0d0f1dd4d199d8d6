/*
 * Lets the user edit their own nickname in a full-screen dialog. The field is pre-filled from the
 * "nickName" argument, and the value is checked locally on submit. It is then posted with the
 * stored token to the updateSelfInfo endpoint on the API gateway. On success the local contact
 * record is updated and the dialog closes; on failure an error dialog appears and the user can
 * retry. The submit button stays disabled while a request is pending, and callback UI work is
 * posted through runOnUiThread.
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
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TanchuangUtils;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.util.ValidInformationUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NickNameFragment extends MatchParentDialogFragment {
    private EditText nickName;
    private TextView submitBtn;
    private ImageView callBack;
    private TextView Back;
    private LianxirenDao lianxirenDao;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wo_updatenicheng, null);
        initView(view);
        events(view);
        return view;
    }

    private void initView(View view){
        nickName = view.findViewById(R.id.wo_updateName_nicheng);
        // The caller must supply a non-null "nickName" argument, because its length is used to
        // place the cursor after the last character.
        String nickNameStr  = getArguments().getString("nickName");
        nickName.setText(nickNameStr);
        nickName.setSelection(nickNameStr.length());
    }

    private void events(View view){
        submitBtn = view.findViewById(R.id.wo_upodate_btn);
        callBack = view.findViewById(R.id.iv_back);
        callBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        Back = view.findViewById(R.id.tv_back);
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nicheng = nickName.getText().toString();

                // Validation runs before any network work, so an invalid entry never disables the
                // button or shows the loading dialog. The hint shown says 1 to 13 characters of
                // any kind.
                if (!ValidInformationUtils.validNickname(nicheng)) {
                    nickName.requestFocus();
                    TipsUtils.showToast(getActivity(), "1到13位任意字符", Toast.LENGTH_SHORT);
                    return;
                }

                TipsUtils.dialogLoadingShow(getActivity(), "修改中...", false);
                RestClient restClient = RestClient.getInstance();
                String updateSelfInfoUrl = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)
                        + "/api/v1/user/updateSelfInfo";
                // The token authenticates the request, and userId is captured now so the success
                // callback can update the matching local record.
                String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
                long userId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
                Map<String, Object> params = new HashMap<>();
                params.put("nickname", nicheng);
                // Disabling here blocks a second submit while the first is pending. Only the
                // failure path re-enables it, because success dismisses the dialog.
                submitBtn.setEnabled(false);
                restClient.postAsyn(updateSelfInfoUrl, params, token, new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject data) throws Exception {
                        TipsUtils.dialogLoadingClose();
                        // The toast shows the server's "data" value, not the entered nickname. The
                        // local name nickName shadows the EditText field inside this callback.
                        Object msg = data.get("data");
                        final String nickName = msg.toString();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), nickName, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // The local DAO is written with the value the user submitted (nicheng),
                        // not with the server reply, so local contact data shows the new name
                        // without another fetch.
                        lianxirenDao=new LianxirenDao();
                        lianxirenDao.updateNickname(userId,nicheng);
                        dismiss();
                    }
                }, new CallbackFail() {
                    @Override
                    public void callback(Exception e) {
                        TipsUtils.dialogLoadingClose();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The exception message is shown in a dialog, and the button is
                                // re-enabled on the UI thread so the same text can be resent.
                                TanchuangUtils.dialogShow("提示",e.getMessage());
                                submitBtn.setEnabled(true);
                            }
                        });
                    }
                });
            }
        });
    }
}
