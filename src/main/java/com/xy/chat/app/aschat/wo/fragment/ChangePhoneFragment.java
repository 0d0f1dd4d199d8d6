/*
 * Dialog for changing the account's phone number. It registers with EventBus in onCreate and
 * unregisters in onDestroy, so the two subscriber methods can fill the old-number and new-number
 * country code labels from the picker dialogs. The get-code button requests a verification code
 * for the prefixed new number and passes the returned integer and the button to TimerUntil.Timer.
 * Submit validates the four inputs, posts updatePhone with prefixed numbers, updates the local
 * contact record for the own user id on success, and clears the inputs. The back controls dismiss
 * the dialog and post SelfInfoReloadEvent.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.event.GetCountryCodeEvent;
import com.xy.chat.app.aschat.event.GetCountryCodeEvent2;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.register.CountryCodeFragment;
import com.xy.chat.app.aschat.register.CountryCodeFragment2;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TimerUntil;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.util.ValidInformationUtils;
import com.xy.chat.app.aschat.wo.evenBus.SelfInfoReloadEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneFragment extends MatchParentDialogFragment{
    // 旧手机号
    private EditText old_phone;
    // 新手机号
    private EditText new_phone;
    // 密码
    private EditText password;
    // 验证码
    private EditText code;

    // 提交
    private Button change_submit;
    // 返回
    private ImageView callBack;

    /**
     * Text back control; behaves the same as the back icon.
     */
    private TextView back;

    /**
     * Button that requests a verification code; it is disabled while the request and countdown
     * run.
     */
    private Button get_code;

    /**
     * Country code label prefixed to the old phone number; it is set by the GetCountryCodeEvent
     * subscriber.
     */
    private TextView countryCode;

    /**
     * Country code label prefixed to the new phone number; it is set by the GetCountryCodeEvent2
     * subscriber.
     */
    private TextView countryCode2;

    private static final String TAG="ChangePhoneFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration pairs with the unregister in onDestroy, and it is what makes the two
        // @Subscribe methods receive country code events.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wo_change_phone,container,false);
        // 绑定事件
        events(view);
        return view;
    }

    /**
     * Assigns every view field and then wires the listeners; the subscriber methods and cleanText
     * depend on these fields being set here.
     */
    private void events(View view){
        change_submit = (Button)view.findViewById(R.id.change_submit);
        callBack = (ImageView)view.findViewById(R.id.iv_back);
        back = (TextView)view.findViewById(R.id.tv_back);
        old_phone = (EditText)view.findViewById(R.id.old_phone);
        new_phone = (EditText)view.findViewById(R.id.new_phone);
        password = (EditText)view.findViewById(R.id.password);
        code = (EditText)view.findViewById(R.id.code);
        get_code = (Button)view.findViewById(R.id.get_code);
        countryCode=(TextView)view.findViewById(R.id.countryCode);
        countryCode2=(TextView)view.findViewById(R.id.countryCode2);

        // 限制输入
        old_phone.setInputType(InputType.TYPE_CLASS_PHONE);
        new_phone.setInputType(InputType.TYPE_CLASS_PHONE);
        code.setInputType(InputType.TYPE_CLASS_PHONE);

        // Only the back controls post SelfInfoReloadEvent, so subscribers reload self info once
        // the dialog closes, not after each successful change.
        callBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                EventBus.getDefault().post(new SelfInfoReloadEvent());
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                EventBus.getDefault().post(new SelfInfoReloadEvent());
            }
        });
        // Opens the picker for the old-number prefix; the chosen code comes back through the
        // GetCountryCodeEvent subscriber below.
        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               CountryCodeFragment countryCodeFragment = new CountryCodeFragment();
               countryCodeFragment.show(getActivity().getFragmentManager(), CountryCodeFragment.class.getSimpleName());
            }
        });
        // Opens the picker for the new-number prefix; the chosen code comes back through the
        // GetCountryCodeEvent2 subscriber below.
        countryCode2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryCodeFragment2 countryCodeFragment2 = new CountryCodeFragment2();
                countryCodeFragment2.show(getActivity().getFragmentManager(), CountryCodeFragment2.class.getSimpleName());
            }
        });

        change_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String countryCode1 = countryCode.getText().toString();
                final String countryCode22 = countryCode2.getText().toString();
                String oldPhone = old_phone.getText().toString();
                // Validation runs on the bare numbers, but the server receives label text plus
                // number; for example, label "86" and input "1234567" send "861234567".
                final String oldPhone2 = countryCode1+oldPhone;
                String password1 = password.getText().toString();
                String newPhone = new_phone.getText().toString();
                final String newPhone2 = countryCode22+newPhone;
                String code1 = code.getText().toString();

                // The checks run in the order old phone, password, new phone, code; the first
                // failure focuses that field, shows a toast and returns before any request is
                // made.
                if(!ValidInformationUtils.validPhone(oldPhone)){
                    old_phone.requestFocus();
                    TipsUtils.showToast(getActivity(),"6到14位手机号",Toast.LENGTH_SHORT);
                    return;
                }
                if(!ValidInformationUtils.validPassword(password1)){
                    password.requestFocus();
                    TipsUtils.showToast(getActivity(),"6到20位字母与数字组合",Toast.LENGTH_SHORT);
                    return;
                }
                if(!ValidInformationUtils.validPhone(newPhone)){
                    new_phone.requestFocus();
                    TipsUtils.showToast(getActivity(),"6到14位手机号",Toast.LENGTH_SHORT);
                    return;
                }
                if(!ValidInformationUtils.validCode(code1)){
                    code.requestFocus();
                    TipsUtils.showToast(getActivity(),"6位数字验证码",Toast.LENGTH_SHORT);
                    return;
                }
                // The loading dialog opens before the request, and both callbacks close it first.
                TipsUtils.dialogLoadingShow(getActivity(),"更换中...",false);
                RestClient restClient = RestClient.getInstance();
                String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/user/updatePhone";
                // The token is read through the current activity from ApplicationContext rather
                // than this fragment's getActivity.
                String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
                Map<String,Object> map = new HashMap<>();
                map.put("oldPhone",oldPhone2);
                map.put("password",password1);
                map.put("newPhone",newPhone2);

                map.put("verificationCode",code1);
                // Submit stays disabled until a callback re-enables it on the UI thread, so
                // repeated taps cannot send a second update.
                change_submit.setEnabled(false);
                restClient.postAsyn(url, map, token, new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject responseObject) throws Exception {
                        TipsUtils.dialogLoadingClose();
                        LianxirenDao lianxirenDao = new LianxirenDao();
                        // The contact record is looked up by the stored user id, and its own
                        // lianxirenId is then used to store the prefixed new number locally before
                        // the UI updates.
                        lianxirenDao.updatePhone(lianxirenDao.getByLianxirenId(MySharedPreferences.getUserId(getActivity())).getLianxirenId(), newPhone2);
                        // The server's data string is shown as the toast text.
                        final String dialogStr=responseObject.getString("data");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears all four inputs but leaves both country code labels as
                                // they were.
                                cleanText();
                                change_submit.setEnabled(true);
                                TipsUtils.showToast(getActivity(),dialogStr,Toast.LENGTH_SHORT);
                            }
                        });

                    }
                }, new CallbackFail() {
                    @Override
                    public void callback(final Exception exception) {
                        TipsUtils.dialogLoadingClose();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The exception message is shown, and the inputs are kept so the
                                // user can retry.
                                TipsUtils.showToast(getActivity(),exception.getMessage(),Toast.LENGTH_SHORT);
                                change_submit.setEnabled(true);
                            }
                        });

                    }
                });
            }
        });
        // The button is disabled at once. On failure it is re-enabled; on success it is only
        // handed to TimerUntil.Timer together with the response's data integer.
        get_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get_code.setEnabled(false);
                TipsUtils.dialogLoadingShow(getActivity(),"验证码发送中...",false);
                // The code is sent to the new number with the new-number prefix; neither is
                // validated first, and the request goes without a token.
                final String newPhoneStr = countryCode2.getText().toString()+new_phone.getText().toString();
                RestClient restClient = RestClient.getInstance();
                Map<String,Object> map = new HashMap<>();
                map.put("phone", newPhoneStr);
                restClient.postAsyn(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/registration/getVerificationCode", map, null, new CallbackSuccess() {
                    @Override
                    public void callback(final JSONObject responseObject) throws Exception {
                        TipsUtils.dialogLoadingClose();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the data is not an integer, the error is logged under TAG,
                                // and the button stays disabled because Timer never runs.
                                try {
                                    TimerUntil.Timer(responseObject.getInt("data"),get_code);
                                } catch (JSONException e) {
                                    Log.e(TAG,e.getMessage(),e);
                                }
                            }
                        });

                    }
                }, new CallbackFail() {
                    @Override
                    public void callback(final Exception exception) {
                        TipsUtils.dialogLoadingClose();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                get_code.setEnabled(true);
                                TipsUtils.showToast(getActivity(),exception.getMessage(),Toast.LENGTH_SHORT);
                            }
                        });

                    }
                });
            }
        });
    }

    /**
     * Resets the four text inputs after a successful change.
     */
    private void cleanText(){
        old_phone.setText("");
        new_phone.setText("");
        code.setText("");
        password.setText("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode delivers the event on the main thread, so the label can be set directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void execute(GetCountryCodeEvent getCountryCodeEvent) {
        countryCode.setText(getCountryCodeEvent.code);
    }

    /**
     * Same as above, but for the new-number prefix label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void execute(GetCountryCodeEvent2 getCountryCodeEvent) {
        countryCode2.setText(getCountryCodeEvent.code);
    }
}
