/*
 * Drives the sign-up screen: it inflates the register layout, looks up its fields and attaches all
 * listeners in events(), then reacts to focus changes, clicks and server replies. Focus changes
 * swap underline backgrounds, and leaving the account field asks the server whether that
 * identifier is taken. The code button requests an SMS code and hands the button to a countdown,
 * while submit validates each field in turn before posting the registration and, on success,
 * replaces this screen with LoginFragment. The fragment is registered on the EventBus between
 * onCreate and onDestroy so a GetCountryCodeEvent can update the country code label, whose text
 * prefixes the phone number in both requests.
 */
package com.xy.chat.app.aschat.register;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.denglu.LoginFragment;
import com.xy.chat.app.aschat.event.GetCountryCodeEvent;
import com.xy.chat.app.aschat.fragment.XieyiFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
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

import static com.xy.chat.app.aschat.manager.GatewayManager.GatewayType.GATEWAY_TYPE_API;

public class RegisterFragment extends Fragment {
    private static final String TAG = RegisterFragment.class.getSimpleName();
    /**
     * Assigned in onCreateView before events() runs; every findViewById in events() reads from it,
     * so events() must not be called earlier.
     */
    private View registerView;
    private View toLogin;
    private ImageView return_btn;
    private EditText nickName;//昵称
    private EditText zhanghao;//账号
    private EditText phone;//手机号码
    private EditText code;
    private EditText pwd;//密码
    private Button code_btn;//验证码
    private Button register_submit;//提交按钮
    /**
     * Its text is concatenated directly in front of the phone number, with no separator, for both
     * the code request and the registration.
     */
    private TextView countryCode;
    /**
     * Agreement checkbox; submit refuses to send the registration until it is checked.
     */
    private CheckBox checkBox;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy; the bus throws if the same subscriber is
        // registered twice, so registration stays in onCreate rather than in view creation, which
        // can repeat.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        registerView = inflater.inflate(R.layout.register, container, false);
        // Must follow the inflate above, since all view lookups go through registerView.
        events();
        return registerView;
    }

    public void events() {
        toLogin = registerView.findViewById(R.id.to_login);
        nickName = registerView.findViewById(R.id.nick_name);
        zhanghao = registerView.findViewById(R.id.zhanghao);
        phone = registerView.findViewById(R.id.user_phone);
        code = registerView.findViewById(R.id.user_check_code);
        pwd = (EditText) registerView.findViewById(R.id.user_pwd);
        code_btn = (Button) registerView.findViewById(R.id.button_code);
        register_submit = (Button) registerView.findViewById(R.id.register_submit);
        countryCode = registerView.findViewById(R.id.countryCode);
        checkBox = registerView.findViewById(R.id.cbXieyi);

        // TYPE_CLASS_PHONE brings up the phone keypad; the verification code field reuses it so
        // its six digits can be typed without switching keyboards.
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        code.setInputType(InputType.TYPE_CLASS_PHONE);

        toLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity tracked by ApplicationContext and casts it to BaseActivity;
                // replace removes whatever occupies layoutFrameContentMain, including this
                // fragment. The tag here is "loginFragment", while the success path uses the class
                // simple name, so lookups by tag must allow for both.
                BaseActivity ba = (BaseActivity) ApplicationContext.getCurrentActivity();
                FragmentTransaction transaction = ba.getSupportFragmentManager().beginTransaction();

                transaction.replace(R.id.layoutFrameContentMain, new LoginFragment(), "loginFragment");
                transaction.commit();
            }
        });

        //昵称输入框获取焦点修改背景
        LinearLayout layoutNickname = registerView.findViewById(R.id.layoutNickname);
        // Each field below follows the same pattern: focused draws the highlighted underline on
        // its wrapping layout, unfocused restores the plain one. The JELLY_BEAN requirement comes
        // from View.setBackground, added in API 16.
        nickName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    layoutNickname.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline_focus));
                } else {
                    layoutNickname.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline));
                }
            }
        });

        //账号输入框获取焦点修改背景，失去焦点时检查账号是否已注册
        LinearLayout layoutZhanghao = registerView.findViewById(R.id.layoutZhanghao);
        zhanghao.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    layoutZhanghao.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline_focus));
                } else {
                    layoutZhanghao.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline));
                    // Runs on every loss of focus, even when the text is empty or unchanged since
                    // the last check, so each blur sends a new request.
                    checkAccountIsRegister(zhanghao.getText().toString());
                }
            }
        });

        //密码输入框获取焦点修改背景
        LinearLayout layoutPassword = registerView.findViewById(R.id.layoutPassword);
        pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    layoutPassword.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline_focus));
                } else {
                    layoutPassword.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline));
                }
            }
        });

        //手机输入框获取焦点修改背景
        LinearLayout layoutPhone = registerView.findViewById(R.id.layoutPhone);
        phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    layoutPhone.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline_focus));
                } else {
                    layoutPhone.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline));
                }
            }
        });

        //验证码输入框获取焦点修改背景
        LinearLayout layoutCode = registerView.findViewById(R.id.layoutCode);
        code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    layoutCode.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline_focus));
                } else {
                    layoutCode.setBackground(getActivity().getResources().getDrawable(R.drawable.common_underline));
                }
            }
        });

        // 提交注册
        register_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = nickName.getText().toString();
                String account = zhanghao.getText().toString();
                String phoneNumber = phone.getText().toString();
                String passwordStr = pwd.getText().toString();
                String codeStr = code.getText().toString();

                // Checks run in the order nickname, account, password, phone, code, agreement; the
                // first failure moves focus to that field, shows its rule as a toast and stops, so
                // only one message appears per tap.
                if (!ValidInformationUtils.validNickname(nickname)) {
                    nickName.requestFocus();
                    TipsUtils.showToast(getActivity(), "1到13位任意字符", Toast.LENGTH_LONG);
                    return;
                }
                if (!ValidInformationUtils.validAccount(account)) {
                    zhanghao.requestFocus();
                    TipsUtils.showToast(getActivity(), "字母开头、6到13位字母或数字组合、且不能连续3个相同字母或数字", Toast.LENGTH_LONG);
                    return;
                }
                // The two lookaheads reject strings made only of digits or only of letters, then 6
                // to 20 letters or digits are required: "abc123" passes, "123456" and "abcdef"
                // fail, "ab12" is too short, and "abc12!" fails on the symbol.
                if (!passwordStr.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$")) {
                    pwd.requestFocus();
                    TipsUtils.showToast(getActivity(), "6到20位字母与数字组合", Toast.LENGTH_LONG);
                    return;
                }
                if (!ValidInformationUtils.validPhone(phoneNumber)) {
                    phone.requestFocus();
                    TipsUtils.showToast(getActivity(), "6到14位手机号", Toast.LENGTH_LONG);
                    return;
                }
                if (!ValidInformationUtils.validCode(codeStr)) {
                    code.requestFocus();
                    TipsUtils.showToast(getActivity(), "6位数字验证码", Toast.LENGTH_LONG);
                    return;
                }
                // Checked only after all fields are valid, so an unchecked box is reported last.
                if (!checkBox.isChecked()) {
                    TipsUtils.showToast(getActivity(), "详细阅读隐私政策后再勾选", Toast.LENGTH_LONG);
                    return;
                }

                // The form has a single password field, so the same value is sent as both password
                // and repeatPassword.
                RestClient asyncHttpClient = RestClient.getInstance();
                Map<String, Object> params = new HashMap<>();
                params.put("nickname", nickname);
                params.put("uniqueIdentifier", account);
                params.put("password", passwordStr);
                params.put("repeatPassword", passwordStr);
                params.put("verificationCode", codeStr);
                // With a country code label of "86" and a number "1234567", the server receives
                // "861234567".
                params.put("phone", countryCode.getText().toString() + phoneNumber);
                String url = GatewayManager.getInstance().getAvailableUrl(GATEWAY_TYPE_API) + "/api/v1/registration/register";
                // Disabled before sending so repeated taps cannot post twice; it is re-enabled
                // only in the failure callback, because on success this fragment is replaced.
                register_submit.setEnabled(false);
                // Null goes in the slot where checkAccountIsRegister passes the stored token, so
                // registration is sent without one.
                asyncHttpClient.postAsyn(url, params, null,
                        new CallbackSuccess() {
                            @Override
                            public void callback(JSONObject responseObject) throws Exception {
                                // 弹出注册成功提示
                                final FragmentActivity activity = getActivity();
                                // The reply can arrive after the fragment is detached, when
                                // getActivity() is null; the UI work is then skipped. Otherwise it
                                // is posted to the UI thread before touching views.
                                if (activity == null) return;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TipsUtils.showToast(activity, "注册成功", Toast.LENGTH_SHORT);
                                        // 跳转至登录界面
                                        BaseActivity ba = (BaseActivity) ApplicationContext.getCurrentActivity();
                                        FragmentTransaction transaction = ba.getSupportFragmentManager().beginTransaction();

                                        transaction.replace(R.id.layoutFrameContentMain, new LoginFragment(), LoginFragment.class.getSimpleName());
                                        transaction.commit();
                                    }
                                });

                            }
                        }, new CallbackFail() {
                            @Override
                            public void callback(Exception e) {
                                // 注册提示,提示用户修改注册信息
                                final FragmentActivity activity = getActivity();
                                if (activity == null) return;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The exception message is shown as the reason, leaving
                                        // the user to correct the form and resubmit.
                                        TipsUtils.showToast(activity, e.getMessage(), Toast.LENGTH_LONG);
                                        register_submit.setEnabled(true);
                                    }
                                });
                            }
                        });
            }
        });

        // 获取短信验证码
        code_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置验证码按钮不可用
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        code_btn.setEnabled(false);
                    }
                });

                // The phone text is sent as typed, without the validPhone check used on submit,
                // prefixed with the country code.
                String phoneNumber = phone.getText().toString();
                String phoneTotal = countryCode.getText().toString() + phoneNumber;
                RestClient asyncHttpClient = RestClient.getInstance();
                Map<String, Object> params = new HashMap<>();
                params.put("phone", phoneTotal);
                String url = GatewayManager.getInstance().getAvailableUrl(GATEWAY_TYPE_API) + "/api/v1/registration/getVerificationCode";

                asyncHttpClient.postAsyn(url, params, null,
                        new CallbackSuccess() {
                            @Override
                            public void callback(final JSONObject responseObject) throws Exception {
                                // On success, re-enabling the button is left to TimerUntil.Timer,
                                // which gets the integer "data" field and the button. If "data" is
                                // missing or not an integer, the JSONException is only logged and
                                // the button stays disabled.
                                ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            TimerUntil.Timer(responseObject.getInt("data"), code_btn);
                                        } catch (JSONException e) {
                                            Log.e(TAG, e.getMessage(), e);
                                        }
                                    }
                                });
                            }
                        }, new CallbackFail() {
                            @Override
                            public void callback(Exception e) {
                                // 获取验证码失败，提示错误信息
                                final FragmentActivity activity = getActivity();
                                if (activity == null) return;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 重新激活验证码按钮
                                        code_btn.setEnabled(true);
                                        TipsUtils.showToast(activity, e.getMessage(), Toast.LENGTH_LONG);
                                    }
                                });

                            }
                        });
            }
        });

        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryCodeFragment countryCodeFragment = new CountryCodeFragment();
                // Shown through the activity's framework fragment manager, not the support manager
                // used for screen swaps.
                countryCodeFragment.show(getActivity().getFragmentManager(), CountryCodeFragment.class.getSimpleName());
            }
        });

        TextView tvxy = registerView.findViewById(R.id.tv_xieyi);
        tvxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XieyiFragment xieyiFragment = new XieyiFragment();
                // Agreement text dialog, opened from the label beside the checkbox and shown via
                // the tracked current activity's framework fragment manager.
                xieyiFragment.show(ApplicationContext.getCurrentActivity().getFragmentManager(), "xieyiFragment");
            }
        });
    }

    /**
     * Posts the identifier together with the stored token. The success reply is ignored; only the
     * failure path gives feedback, by toasting the exception message, so a taken or rejected
     * account is reported only through that path.
     */
    private void checkAccountIsRegister(String identifier) {
        RestClient asyncHttpClient = RestClient.getInstance();
        String url = GatewayManager.getInstance().getAvailableUrl(GATEWAY_TYPE_API) + "/api/v1/registration/checkIdentifier";
        String token = MySharedPreferences.getToken(getActivity());

        Map<String, Object> params = new HashMap<>();
        params.put("uniqueIdentifier", identifier);

        asyncHttpClient.postAsyn(url, params,
                token,
                new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject responseObject) {

                    }
                }, new CallbackFail() {
                    @Override
                    public void callback(Exception e) {

                        // The message is read here, on the callback thread, and captured for the
                        // UI runnable.
                        final String str = e.getMessage();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TipsUtils.showToast(getActivity(), str, Toast.LENGTH_LONG);
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; without it the bus would keep referencing this
        // fragment after destruction and keep delivering events to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN mode delivers on the main thread, so setText runs there whichever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void execute(GetCountryCodeEvent evt) {
        // The code is written as-is into the label, and the next code request or registration
        // picks it up as the phone prefix.
        countryCode.setText(evt.code);
    }
}
