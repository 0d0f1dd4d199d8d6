/*
 * Login screen that goes straight to the main fragment when a token is already stored, or else
 * sets up the password form and its links. A password login posts the user, password and a
 * persistent device id to the API gateway. On success the callback initializes the database
 * manager and the user's DAOs, then hands the response to a Handler. For a first login the Handler
 * runs a data import that opens the main fragment when it calls back. Otherwise it opens the main
 * fragment at once and starts syncing user and group extensions. Each screen switch replaces the
 * same container in the current activity.
 */
package com.xy.chat.app.aschat.denglu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorridex.android.common.dialog.loading.DialogLoading;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.DatabaseHelperManager;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MainFragment;
import com.xy.chat.app.aschat.fragment.XieyiFragment;
import com.xy.chat.app.aschat.lianxiren.dao.ImportDataDao;
import com.xy.chat.app.aschat.lianxiren.fragment.ImportDataTask;
import com.xy.chat.app.aschat.local.storage.LocalStorageSyn;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.manager.LoginStatusManager;
import com.xy.chat.app.aschat.manager.SharedPreferencesManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.register.RegisterFragment;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.PermissionUtils;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.zhaohuipwd.RetrievePwdFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    private static final String TAG = LoginFragment.class.getSimpleName();


    private CheckBox checkBox;

    private EditText pwdEdit;
    private EditText userEdit;
    private DialogLoading dialogLoading = null;


    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment and delivers messages there; the success callback uses it to move the
     * response onto that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                //接收msg传递过来的参数
                String responseString = msg.getData().getString("responseString");
                // The bundle carries the whole response as a string; data.userId and data.token
                // must be present or the JSON getters throw into the catch below.
                JSONObject response = new JSONObject(responseString);
                final JSONObject responseData = response.getJSONObject("data");
                final long userId = responseData.getLong("userId");
                String token = responseData.getString("token");

                // First login for this user: the import task gets the token and id as its
                // arguments and a runnable that saves the login info and opens the main fragment.
                if (!ImportDataDao.getInstance(getContext()).checkIfImported(userId)) {
                    ImportDataTask importDataTask = new ImportDataTask(getContext(), new Runnable() {
                        @Override
                        public void run() {
                            internalMethodWrapper(responseData);
                        }
                    });

                    importDataTask.execute(token, String.valueOf(userId));
                } else {
                    // 进行常规同步
                    internalMethodWrapper(responseData);
                    // The sync runs only on this branch, after the login info is saved, and reads
                    // the token back from preferences with empty lists as its first argument.
                    LocalStorageSyn.getInstance().synUserExtend(new ArrayList<>(), MySharedPreferences.getToken(getContext()));
                    LocalStorageSyn.getInstance().synGroupExtend(new ArrayList<>(), MySharedPreferences.getToken(getContext()));
                }
            } catch (Exception ex) {
                // Failures here are only logged; the login dialog is already gone, no fragment
                // switch happens and the login button stays disabled.
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    };

    /**
     * Saves the response's data object as login info, then replaces the container with a fresh
     * MainFragment; the current activity must be a BaseActivity or the cast throws.
     */
    private void internalMethodWrapper(JSONObject responseData) {
        Boolean success = MySharedPreferences.saveLoginInfo(responseData.toString(), ApplicationContext.getCurrentActivity());
        FragmentTransaction transaction = ((BaseActivity) ApplicationContext.getCurrentActivity()).getSupportFragmentManager().beginTransaction();
        MainFragment mainFragment = new MainFragment();
        transaction.replace(R.id.layoutFrameContentMain, mainFragment, "mainFragment");
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs each time the view is built, before the stored token decides whether the form is
        // shown.
        LoginStatusManager.getInstance().setLogout(true);
        View view = inflater.inflate(R.layout.login, container, false);
        events(view);
        return view;
    }


    public void events(View view) {
        //如果此前登陆过，直接进入主界面
        if (!TextUtils.isEmpty(MySharedPreferences.getToken(ApplicationContext.getCurrentActivity()))) {
            FragmentTransaction transaction = ((BaseActivity) ApplicationContext.getCurrentActivity()).getSupportFragmentManager().beginTransaction();
            MainFragment mainFragment = new MainFragment();
            transaction.replace(R.id.layoutFrameContentMain, mainFragment, "mainFragment");
            transaction.commit();
            // The same preference flag is set after a fresh password login, so both paths leave it
            // at 1.
            MySharedPreferences.setValue(getContext().getApplicationContext(), "triggerOnSipClientLoginEvent", "1");
        } else {
            //用户登陆==================================================================================================
            userEdit = (EditText) view.findViewById(R.id.userName);

            final LinearLayout layoutNickname = (LinearLayout) view.findViewById(R.id.layoutNickname);
            final LinearLayout layoutPassword = (LinearLayout) view.findViewById(R.id.layoutPassword);
            final Button login_btn = (Button) view.findViewById(R.id.login);
            TextView phoneLoginView = (TextView) view.findViewById(R.id.phone_login);

            // Swaps the underline drawable on focus changes; the password field below does the
            // same for its own layout.
            userEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        layoutNickname.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline_focus));
                    } else {
                        layoutNickname.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline));
                    }
                }
            });

            pwdEdit = (EditText) view.findViewById(R.id.pwd);

            pwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        layoutPassword.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline_focus));
                    } else {
                        layoutPassword.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline));
                    }
                }
            });

            // Switches to code-based login by replacing the same container as every other screen
            // change.
            phoneLoginView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction = ((BaseActivity) ApplicationContext.getCurrentActivity()).getSupportFragmentManager().beginTransaction();
                    LoginWithVerificationCodeFragment loginWithVerificationCodeFragment = new LoginWithVerificationCodeFragment();
                    transaction.replace(R.id.layoutFrameContentMain, loginWithVerificationCodeFragment, LoginWithVerificationCodeFragment.class.getSimpleName());
                    transaction.commit();
                }
            });

            TextView forgetPwdView = (TextView) view.findViewById(R.id.forget_pwd);
            forgetPwdView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction = ((BaseActivity) ApplicationContext.getCurrentActivity()).getSupportFragmentManager().beginTransaction();
                    RetrievePwdFragment retrievePwdFragment = new RetrievePwdFragment();
                    transaction.replace(R.id.layoutFrameContentMain, retrievePwdFragment, RetrievePwdFragment.class.getSimpleName());
                    transaction.commit();
                }
            });
            checkBox = (CheckBox) view.findViewById(R.id.cbXieyi);
            // Ticking the agreement box starts the permission requests; unticking does nothing.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        PermissionUtils.initGrant();
                    }
                }
            });


            login_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Nothing is sent until the agreement box is ticked, and the button stays
                    // enabled in that case.
                    if (!checkBox.isChecked()) {
                        TipsUtils.showToast(getActivity(), "详细阅读隐私政策后再勾选", Toast.LENGTH_LONG);
                        return;
                    }

                    String username = userEdit.getText().toString();
                    String password = pwdEdit.getText().toString();
                    // The button stays disabled until the failure callback re-enables it, so a
                    // second request can't start while one is pending.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            login_btn.setEnabled(false);
                        }
                    });

                    DialogLoading.Builder builder = new DialogLoading.Builder(getActivity());
                    // The dialog can't be cancelled by the user, and each callback dismisses it.
                    dialogLoading = builder.setIsShowMessage(true).setMessage("登录中...").setIsCancelable(false).create();
                    dialogLoading.show();

                    //获取设备id
                    String deviceId = SharedPreferencesManager.getInstance().getString("device", "deviceId");

                    // The id is generated once as a random UUID and stored, so every later login
                    // from this install sends the same value.
                    if (StringUtils.isBlank(deviceId)) {
                        //如果是第一次打开app
                        deviceId = UUID.randomUUID().toString();
                        //永久存储
                        SharedPreferencesManager.getInstance().putString("device", "deviceId", deviceId);
                    }

                    RestClient restClient = RestClient.getInstance();
                    Map<String, String> params = new HashMap();
                    params.put("user", username);
                    params.put("password", password);
                    params.put("deviceId", deviceId);
                    // The URL is the currently available API gateway base plus the password-login
                    // path.
                    restClient.postAsyn(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/auth/loginWithPassword", params, null, new CallbackSuccess() {
                        @Override
                        public void callback(JSONObject responseObject) throws Exception {
                            if (dialogLoading != null) {
                                dialogLoading.dismiss();
                            }
                            // init creates the manager only on the first call, so later logins
                            // reuse it; it must run before initDaos, which calls getInstance.
                            DatabaseHelperManager.init(getActivity().getApplicationContext());
                            // The user id is read here to open that user's database, and read
                            // again from the same response in the Handler.
                            long userId = responseObject.getJSONObject("data").getLong("userId");
                            //登录后初始化各种表数据
                            Manager.getInstance().initDaos(userId);
                            // The fragment switch and sync happen in the Handler, not in this
                            // callback.
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("responseString", responseObject.toString());
                            msg.setData(bundle);
                            //发送消息给handler
                            handler.sendMessage(msg);
                            MySharedPreferences.setValue(getContext().getApplicationContext(), "triggerOnSipClientLoginEvent", "1");
                        }
                    }, new CallbackFail() {
                        @Override
                        public void callback(final Exception exception) {
                            if (dialogLoading != null) {
                                dialogLoading.dismiss();
                            }
                            // The toast and the re-enabled button are posted to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TipsUtils.showToast(getActivity(), exception.getMessage(), Toast.LENGTH_LONG);
                                    // DO UI work here
                                    login_btn.setEnabled(true);
                                }
                            });
                        }
                    });
                }
            });
            View btn_gotoRegist = view.findViewById(R.id.to_register);
            // Opens registration in the same container.
            btn_gotoRegist.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FragmentTransaction transaction = ((BaseActivity) ApplicationContext.getCurrentActivity()).getSupportFragmentManager().beginTransaction();
                    RegisterFragment registerFragment = new RegisterFragment();
                    transaction.replace(R.id.layoutFrameContentMain, registerFragment, RegisterFragment.class.getSimpleName());
                    transaction.commit();
                }
            });


            //协议
            TextView xyView = (TextView) view.findViewById(R.id.tv_xieyi);
            xyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XieyiFragment terms = new XieyiFragment();
                    // Uses the activity's framework fragment manager, not the support one used for
                    // the other screens.
                    terms.show(ApplicationContext.getCurrentActivity().getFragmentManager(), "xieyiFragment");
                }
            });
        }

    }


}
