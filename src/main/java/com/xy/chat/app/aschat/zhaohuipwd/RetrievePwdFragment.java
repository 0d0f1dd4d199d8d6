/*
 * Password-recovery screen where the user enters an account identifier, requests a verification
 * code, then submits that code with a new password. Each button checks its inputs with
 * ValidInformationUtils, disables itself, and posts a form map asynchronously to a path on the API
 * gateway URL from GatewayManager. The callbacks switch back to the UI thread and re-enable the
 * button on failure; a successful reset swaps this fragment for LoginFragment. The fragment is
 * registered with EventBus from onCreate to onDestroy. While registered, it writes the code from
 * each GetCountryCodeEvent onto the activity's countryCode button.
 */
package com.xy.chat.app.aschat.zhaohuipwd;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.denglu.LoginFragment;
import com.xy.chat.app.aschat.event.GetCountryCodeEvent;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.TimerUntil;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.util.ValidInformationUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePwdFragment extends Fragment {
    private final static String TAG = RetrievePwdFragment.class.getSimpleName();
    private ImageView return_btn;
    private Button getCod_btn;
    private Button submit_btn;
    private EditText pwd_text;
    private EditText code_text;
    private EditText uniqueIdentifier;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so events arrive for the fragment's whole
        // lifetime, including while its view is torn down.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.zhaohuipwd, container, false);
        // Views are looked up and listeners attached on each view creation, so the fields track
        // the current view hierarchy.
        events(baseView);
        return baseView;
    }

    public void events(View baseView) {
        uniqueIdentifier = (EditText) baseView.findViewById(R.id.uniqueIdentifier);
        code_text = (EditText) baseView.findViewById(R.id.forget_pwd_code);
        pwd_text = (EditText) baseView.findViewById(R.id.forget_pwd_pwd);
        submit_btn = (Button) baseView.findViewById(R.id.forget_pwd_submit);
        return_btn = (ImageView) baseView.findViewById(R.id.forget_pwd_chatBack);
        getCod_btn = (Button) baseView.findViewById(R.id.forget_pwd_code_btn);
        // Phone input type on the code field brings up a numeric keypad.
        code_text.setInputType(InputType.TYPE_CLASS_PHONE);
        return_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity tracked by ApplicationContext rather than getActivity() and
                // casts it to BaseActivity, replacing the main content container with a
                // LoginFragment tagged "loginFragment".
                FragmentTransaction ft = ((BaseActivity) ApplicationContext.getCurrentActivity()).getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.layoutFrameContentMain, new LoginFragment(), "loginFragment");
                ft.commit();
            }
        });

        getCod_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = uniqueIdentifier.getText().toString();
                String personTel = id;

                // Requesting a code checks the identifier with validAccount, while submit checks
                // the same field with validPhone. A value must pass both rules to request a code
                // and then reset.
                if (!ValidInformationUtils.validAccount(personTel)) {
                    uniqueIdentifier.requestFocus();
                    TipsUtils.showToast(RetrievePwdFragment.this.getActivity(), "字母开头、6到13位字母或数字组合、且不能连续3个相同字母或数字", Toast.LENGTH_LONG);
                    return;
                }
                // onClick already runs on the UI thread, so runOnUiThread runs the disable at
                // once, before the request is sent.
                ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCod_btn.setEnabled(false);
                    }
                });
                RestClient restClient = RestClient.getInstance();
                // Only the identifier is sent; the response names the phone the code went to.
                Map<String, String> m = new HashMap<>();
                m.put("uniqueIdentifier", personTel);

                // The base URL is resolved again on each click from GatewayManager's available API
                // gateway.
                String getCode_url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/login/recoverPassword/sendVerificationCode";
                restClient.postAsyn(
                        getCode_url
                        , m
                        , null
                        , new CallbackSuccess() {
                            @Override
                            public void callback(final JSONObject jsonObject) throws Exception {
                                final Activity activity = RetrievePwdFragment.this.getActivity();
                                // The response may arrive after the fragment is detached;
                                // getActivity() is then null and the result is dropped.
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Expects data.timeOut as an int and data.phone as a
                                            // string. If either is missing, the JSONException is
                                            // only logged, no toast is shown and the timer is not
                                            // started.
                                            JSONObject dataObject = jsonObject.getJSONObject("data");
                                            int timeOut = dataObject.getInt("timeOut");
                                            String phone = dataObject.getString("phone");
                                            TimerUntil.Timer(timeOut, getCod_btn);
                                            TipsUtils.showToast(activity, "验证码已发送到手机尾号【" + phone + "】", Toast.LENGTH_LONG);

                                        } catch (JSONException e) {
                                            Log.e(TAG, e.getMessage(), e);
                                        }
                                    }
                                });
                            }
                        }
                        , new CallbackFail() {
                            @Override
                            public void callback(final Exception e) {
                                final Activity activity = RetrievePwdFragment.this.getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only the failure path re-enables the button here; on
                                        // success its state is handed to TimerUntil.Timer.
                                        getCod_btn.setEnabled(true);
                                        TipsUtils.showToast(activity,e.getMessage(),Toast.LENGTH_LONG);
                                    }
                                });
                            }
                        });
            }
        });

        //提交点击事件
        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = pwd_text.getText().toString();
                String id = uniqueIdentifier.getText().toString();
                String personTel = id;
                String code = code_text.getText().toString();
                // Checks run in order: identifier, code, password. The first failure focuses that
                // field and stops; the identifier and code report by toast, the password by an
                // inline error.
                if (!ValidInformationUtils.validPhone(personTel)) {
                    uniqueIdentifier.requestFocus();
                    TipsUtils.showToast(RetrievePwdFragment.this.getActivity(), "6到14位手机号", Toast.LENGTH_LONG);
                    return;
                }
                if (!ValidInformationUtils.validCode(code)) {
                    code_text.requestFocus();
                    TipsUtils.showToast(RetrievePwdFragment.this.getActivity(), "6位数字验证码", Toast.LENGTH_LONG);
                    return;
                }
                if (!ValidInformationUtils.validPassword(password)) {
                    pwd_text.setError("6到20位字母与数字组合");
                    pwd_text.requestFocus();
                    return;
                }
                // Disabled directly, since onClick already runs on the UI thread; only the failure
                // callback re-enables it.
                submit_btn.setEnabled(false);
                RestClient restClient = RestClient.getInstance();
                Map<String, String> m = new HashMap<>();
                m.put("password", password);
                m.put("uniqueIdentifier", personTel);
                // Filled from the same field as password, so the two always match in the request.
                m.put("repeatPassword", password);
                m.put("verificationCode", code);
                String resetPassword_url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/login/recoverPassword/resetPassword";

                restClient.postAsyn(
                        resetPassword_url
                        , m
                        , null

                        , new CallbackSuccess() {
                            @Override
                            public void callback(JSONObject jsonObject) throws Exception {
                                // Read on the callback thread before the activity check, so a
                                // response with no data field throws JSONException out of this
                                // callback before any UI change.
                                String data = jsonObject.getString("data");
                                final Activity activity = RetrievePwdFragment.this.getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shows the server's data text, then returns to login the
                                        // same way as the back button.
                                        Toast.makeText(activity, data, Toast.LENGTH_LONG).show();
                                        FragmentTransaction ft = ((BaseActivity) ApplicationContext.getCurrentActivity()).getSupportFragmentManager().beginTransaction();
                                        ft.replace(R.id.layoutFrameContentMain, new LoginFragment(), "loginFragment");
                                        ft.commit();
                                    }
                                });

                            }
                        }
                        , new CallbackFail() {
                            @Override
                            public void callback(Exception e) {
                                final Activity activity = RetrievePwdFragment.this.getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        submit_btn.setEnabled(true);
                                        TipsUtils.showToast(activity,e.getMessage(),Toast.LENGTH_LONG);
                                    }
                                });
                            }
                        });

            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void execute(GetCountryCodeEvent event) {
        // Runs on the main thread per the subscription mode; the button is found through the
        // activity's view tree rather than this fragment's root view.
        Button countryCode = (Button) getActivity().findViewById(R.id.countryCode);
        countryCode.setText(event.code);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops EventBus from delivering to this fragment after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

}
