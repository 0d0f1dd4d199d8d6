/*
 * Signs a user in with a phone number and a one-time verification code, then moves the app to the
 * main screen. The code button posts the country code plus phone to the getVerificationCode
 * endpoint and starts a countdown on that button. The submit button checks the phone, the code and
 * the agreement checkbox, shows a loading dialog, and posts the code, phone and a stored device id
 * to loginWithVerificationCode. On success it prepares the database and per-user DAOs, then passes
 * the raw response to a Handler. The Handler either runs a data import task first or syncs
 * extends, then saves login info and shows MainFragment. Country codes arrive through EventBus,
 * registered in onCreate and unregistered in onDestroy.
 */
package com.xy.chat.app.aschat.denglu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorridex.android.common.dialog.loading.DialogLoading;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.DatabaseHelperManager;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.GetCountryCodeEvent;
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
import com.xy.chat.app.aschat.register.CountryCodeFragment;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.PermissionUtils;
import com.xy.chat.app.aschat.util.TimerUntil;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.util.ValidInformationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginWithVerificationCodeFragment extends Fragment {


    private static final String TAG=LoginWithVerificationCodeFragment.class.getSimpleName();

    /**
     * loginWhitCode submits the login, and loginCode_btn only requests a code; the two share the
     * phone and countryCode fields.
     */
    private Button loginWhitCode;
    private EditText loginCode;
    private EditText phone;
    private Button loginCode_btn;
    private CheckBox checkBox;
    private TextView countryCode;

    /**
     * Stays null until the first submit and is rebuilt on each submit; both login callbacks
     * dismiss it, so they check for null first.
     */
    private DialogLoading dialogLoading=null;

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * the fragment, so the login success callback's message is processed there rather than on the
     * callback's thread.
     */
    private Handler handler=new Handler(){
     public void handleMessage(Message msg){
      try{
       // Reads the whole login response stored under "responseString" by the success callback and
       // takes userId and token from its "data" object. Any failure is only logged, which leaves
       // the user here with the dialog already dismissed and the submit button still disabled.
       String responseString=msg.getData().getString("responseString");
       JSONObject responseData=new JSONObject(responseString);
       final JSONObject data=responseData.getJSONObject("data");
       final long userId=data.getLong("userId");
       final String token=data.getString("token");
       //判断是否已经导入
       if(!ImportDataDao.getInstance(getContext()).checkIfImported(userId)){
        //导入
        Runnable r=new Runnable(){
         public void run(){
          internalMethodWrapper(data);
         }
        };
        ImportDataTask task=new ImportDataTask(getContext(),r);
        task.execute(token,String.valueOf(userId));
       }else{
        // When the data is already imported, navigation happens at once, and the user and group
        // extends are then synced with empty lists. Both syncs read the token from
        // MySharedPreferences after internalMethodWrapper has saved the login info.
        internalMethodWrapper(data);
        LocalStorageSyn.getInstance().synUserExtend(new ArrayList<>(),MySharedPreferences.getToken(getContext()));
        LocalStorageSyn.getInstance().synGroupExtend(new ArrayList<>(),MySharedPreferences.getToken(getContext()));
       }
      }catch(Exception e){
       Log.e(TAG,e.getMessage(),e);
      }
     }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creating this screen always marks the login status as logged out.
        LoginStatusManager.getInstance().setLogout(true);

        // Registration here is paired with unregister in onDestroy; it lets execute receive
        // GetCountryCodeEvent.
        EventBus.getDefault().register(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_with_code, container, false);
        events(view);
        return view;
    }
    /**
     * Looks up every view this fragment uses and attaches all the listeners, so the fields must be
     * assigned here before any click or event handler touches them.
     */
    public void events(View view) {
        loginWhitCode = (Button) view.findViewById(R.id.loginCode_submit);
        phone = (EditText) view.findViewById(R.id.loginCode_phone);
        loginCode_btn = (Button) view.findViewById(R.id.loginCode_btn);
        loginCode = (EditText) view.findViewById(R.id.loginCode_code);
        countryCode=(TextView)view.findViewById(R.id.countryCode);
        // TYPE_CLASS_PHONE gives both the phone field and the code field a phone keypad.
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        loginCode.setInputType(InputType.TYPE_CLASS_PHONE);

        checkBox=(CheckBox)view.findViewById(R.id.cbXieyi);

        TextView login_code_btn = (TextView) view.findViewById(R.id.account_login);
        login_code_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to password login replaces this fragment in layoutFrameContentMain,
                // and it assumes the host activity is a BaseActivity.
                FragmentTransaction transaction=((BaseActivity)(LoginWithVerificationCodeFragment.this.getActivity())).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.layoutFrameContentMain,new LoginFragment(),LoginFragment.class.getSimpleName());
                transaction.commit();
            }
        });


        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CountryCodeFragment countryCodeFragment=new CountryCodeFragment();
                // The picker is shown with the framework fragment manager, not the support manager
                // used for page swaps.
                countryCodeFragment.show(LoginWithVerificationCodeFragment.this.getActivity().getFragmentManager(),CountryCodeFragment.class.getSimpleName());

            }
        });


        loginCode_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String phoneValue=phone.getText().toString();

                //国家码
                String countryCodeValue=countryCode.getText().toString();

                // The country code text is joined directly to the phone text; for example, "86"
                // and "12345678" give "8612345678", and validPhone checks that combined string.
                String phoneWithCountryCode=countryCodeValue+phoneValue;


                if (!ValidInformationUtils.validPhone(phoneWithCountryCode)) {
                    phone.requestFocus();
                    TipsUtils.showToast(getActivity(), "6到14位手机号", Toast.LENGTH_LONG);


                } else {
                    //接口获取验证码
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Disabling the button first blocks repeated requests. A failure
                            // re-enables it, and on success TimerUntil.Timer is handed the button
                            // together with the integer "data" field of the response.
                            loginCode_btn.setEnabled(false);
                        }
                    });

                    //对验证码的请求成功之后，进行页面的变化

                    {
                        // The bare braces only scope restClient and params to the request.
                        RestClient restClient=RestClient.getInstance();
                        Map<String,String> params=new HashMap<>();
                        params.put("phone",phoneWithCountryCode);
                        restClient.postAsyn(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/auth/getVerificationCode",params,null,new CallbackSuccess() {
                            @Override
                            public void callback(final JSONObject jsonObject) throws Exception {
                                final FragmentActivity activity=getActivity();
                                // After the fragment is detached, getActivity returns null and the
                                // callback returns early, leaving the button disabled.
                                if(activity==null){
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            TimerUntil.Timer(jsonObject.getInt("data"), loginCode_btn);
                                        }catch (JSONException e){
                                            // A response without an integer "data" field is only
                                            // logged, and the button is not re-enabled.
                                            Log.e(TAG,e.getMessage(),e);
                                        }
                                    }
                                });
                            }
                        }, new CallbackFail() {
                            @Override
                            public void callback(final Exception e) {
                                final FragmentActivity activity=getActivity();
                                if(activity==null){
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                                    /*恢复按钮的初始状态*/
                                        loginCode_btn.setEnabled(true);

                                        TipsUtils.showToast(activity,e.getMessage(),Toast.LENGTH_LONG);
                                    }
                                });
                            }
                        });
                    }



                }


            }
        });


        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){

                    // initGrant runs on every check; unchecking does nothing.
                    PermissionUtils.initGrant();

                }
            }
        });

        loginWhitCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                String phoneValue=phone.getText().toString();

                //国家码
                String countryCodeValue=countryCode.getText().toString();

                String phoneWithCountryCode=countryCodeValue+phoneValue;


                // The final copies let the anonymous callbacks below use these values.
                final String phoneWithCountryCodeValue=phoneWithCountryCode;


                String codeValue=loginCode.getText().toString();
                final String verificationCode=codeValue;



                // Checks run in the order phone, code, agreement; the first failure shows a toast,
                // and for the two fields it also moves focus there.
                if (!ValidInformationUtils.validPhone(phoneWithCountryCode)) {
                    phone.requestFocus();
                    TipsUtils.showToast(getActivity(), "6到14位手机号", Toast.LENGTH_LONG);
                } else if (!ValidInformationUtils.validCode(verificationCode)) {
                    loginCode.requestFocus();
                    TipsUtils.showToast(getActivity(), "6位数字验证码", Toast.LENGTH_LONG);

                } else {

                    //勾选协议
                    if(!checkBox.isChecked()){
                        //弹出信息

                        TipsUtils.showToast(getActivity(),"详细阅读隐私政策后再勾选",Toast.LENGTH_LONG);
                        // Returning here leaves the login button enabled and shows no dialog.
                        return ;
                    }

                    //禁用登录按钮
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loginWhitCode.setEnabled(false);
                        }
                    });



                    //弹出对话框
                    DialogLoading.Builder builder = new DialogLoading.Builder(getActivity());
                    // The dialog is not cancelable, so it stays up until a callback dismisses it.
                    dialogLoading= builder.setIsShowMessage(true).setMessage("登录中...")
                            .setIsCancelable(false)
                            .create();
                    dialogLoading.show();


                    // The device id is read from the "device" store under "deviceId". If it is
                    // blank or missing, a random UUID is made and saved, so later logins send the
                    // same id.
                    String gen=SharedPreferencesManager.getInstance().getString("device","deviceId");

                    if(StringUtils.isBlank(gen)){
                        gen= UUID.randomUUID().toString();

                        //保存
                        SharedPreferencesManager.getInstance().putString("device","deviceId",gen);
                    }

                    final String deviceId=gen;

                    //组装参数
                    RestClient restClient=RestClient.getInstance();

                    Map<String,String>  params=new HashMap<>();
                    params.put("verificationCode",verificationCode);
                    params.put("phone",phoneWithCountryCodeValue);
                    params.put("deviceId",deviceId);


                    // The body holds verificationCode, phone and deviceId, and the third argument
                    // is passed as null.
                    restClient.postAsyn(
                            GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/auth/loginWithVerificationCode",
                            params,
                            null,
                            new CallbackSuccess() {
                        @Override
                        public void callback(final JSONObject jsonObject) throws Exception {

                            //关闭对话框
                            if(dialogLoading!=null){
                                dialogLoading.dismiss();
                            }
                            //初始化
                            DatabaseHelperManager.init(getActivity().getApplicationContext());

                            //记录UserId
                            JSONObject data=jsonObject.getJSONObject("data");
                            long userId=data.getLong("userId");

                            //创建Dao
                            Manager.getInstance().initDaos(userId);
                            //界面跳转

                            Message msg=new Message();
                            Bundle b=new Bundle();
                            b.putString("responseString",jsonObject.toString());
                            msg.setData(b);
                            handler.sendMessage(msg);

                            //更新状态
                            MySharedPreferences.setValue(getContext().getApplicationContext(),"triggerOnSipClientLoginEvent","1");
                        }
                    }, new CallbackFail() {
                        @Override
                        public void callback(final Exception e) {

                            //关闭对话框
                            if(dialogLoading!=null){
                                dialogLoading.dismiss();
                            }
                            //系统页面修改，必须放到UI线程中去做
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginWhitCode.setEnabled(true);

                                    //显示提示信息
                                    TipsUtils.showToast(getActivity(),e.getMessage(),Toast.LENGTH_LONG);
                                }
                            });
                        }
                    });

                }
            }
        });


        TextView textView=(TextView)view.findViewById(R.id.tv_xieyi);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                XieyiFragment xieyiFragment=new XieyiFragment();
                // The agreement dialog uses the fragment manager of the activity from
                // ApplicationContext.getCurrentActivity, not this fragment's getActivity.
                xieyiFragment.show(ApplicationContext.getCurrentActivity().getFragmentManager(),"xieyiFragment");

            }
        });


    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so the country code text can be set
     * directly to obj.code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void execute(GetCountryCodeEvent obj){
        countryCode.setText(obj.code);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    //重复代码统一处理
    private void internalMethodWrapper(JSONObject jsonObject){

        MySharedPreferences.saveLoginInfo(jsonObject.toString(), ApplicationContext.getCurrentActivity());

        //切换Fragment页面
        FragmentTransaction transaction=((BaseActivity)(ApplicationContext.getCurrentActivity())).getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layoutFrameContentMain,new MainFragment(),"mainFragment");
        transaction.commit();
    }


}
