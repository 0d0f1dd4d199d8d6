/*
 * Dial-pad tab with a side drawer of call-related menu items. events() wires the keypad, which
 * writes characters into the number field through edit(). It also wires a dial button that checks
 * the network, the click rate, record permission, any ongoing call and the time since the last
 * call before handing a '+'-prefixed number to CallManager. Other buttons open dialog fragments,
 * some behind a contacts-permission check whose answer returns through onRequestPermissionsResult.
 * The fragment stays on EventBus from onCreate to onDestroy, so a picked contact can fill the
 * number field and a LoadVirtualNumberEvent can fetch and show the account's own number.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.AbstractTabFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.manager.GatewayManager.GatewayType;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.NetworkStatusManager;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.tonghua.event.CallContactsEvent;
import com.xy.chat.app.aschat.tonghua.event.LoadVirtualNumberEvent;
import com.xy.chat.app.aschat.util.MultipleClickUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.PermissionUtils;
import com.xy.chat.app.aschat.util.TanchuangUtils;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;

import java.lang.reflect.Method;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class TonghuaEntryFragment extends AbstractTabFragment {

    /**
     * Request codes that onRequestPermissionsResult matches to decide which screen to open once
     * the user answers a permission prompt.
     */
    private static final int contacts_read_contacts = 1;
    private static final int record_read_contacts = 2;
    private static final String TAG = TonghuaEntryFragment.class.getSimpleName();
    private View viewTemp;
    /**
     * Holds the last number the server returned in loadVirtualNumber; the long-press copy handler
     * reads this field when it fires, so it always copies the latest value.
     */
    private String virtualNumber;

    private DrawerLayout drawerLayout;
    private LinearLayout layoutLeft;

    @Override
    protected String getTitle() {
        return "通话";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from here until onDestroy, which is longer than the view's life;
        // handlers that use viewTemp depend on onCreateView having already run.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        viewTemp = inflater.inflate(R.layout.tonghua_entry, null);
        drawerLayout = (DrawerLayout) viewTemp.findViewById(R.id.drawer_layout_main);
        layoutLeft = (LinearLayout) viewTemp.findViewById(R.id.layout_left);
        events();
        menuEvents();
        return viewTemp;
    }

    @Override
    protected int getIconSelected() {
        return R.drawable.tabbar_icon_call_pressed;
    }

    @Override
    protected int getIconUnselected() {
        return R.drawable.tabbar_icon_call_default;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void menuEvents() {
        View shenqinghaoma = viewTemp.findViewById(R.id.layout_shenqinghaoma);
        shenqinghaoma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new dialog instance and shows it tagged with its class name;
                // the same pattern is used for every menu entry below.
                TonghuaXieyiFragment fragment = new TonghuaXieyiFragment();
                FragmentManager fragmentManager = ApplicationContext.getCurrentActivity().getFragmentManager();
                String tag = TonghuaXieyiFragment.class.getSimpleName();
                fragment.show(fragmentManager, tag);
            }
        });
        View shenqingzhuangtai = viewTemp.findViewById(R.id.layout_shenqingzhuangtai);
        shenqingzhuangtai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShenqingZhuangtaiFragment fragment = new ShenqingZhuangtaiFragment();
                FragmentManager fragmentManager = TonghuaEntryFragment.this.getActivity().getFragmentManager();
                String tag = ShenqingZhuangtaiFragment.class.getSimpleName();
                fragment.show(fragmentManager, tag);
            }
        });

    }

    private void events() {
        TextView menu = (TextView) viewTemp.findViewById(R.id.iv_menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer's state is read from the left panel itself, so this one button both
                // opens and closes the drawer.
                if (drawerLayout.isDrawerOpen(layoutLeft)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });


        final EditText haoma = (EditText) viewTemp.findViewById(R.id.et_haoma);
        haoma.setEnabled(true);
        haoma.setFocusable(true);
        haoma.setFocusableInTouchMode(true);
        haoma.requestFocus();
        // Keeps the soft keyboard hidden for the activity window, so digits come only from the
        // on-screen keypad.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // 光标显示，去除系统键盘
        try {
            Class<EditText> cls = EditText.class;
            // getMethod finds only public methods. If the lookup or the call fails, the exception
            // is printed and ignored, and the focus listener below is left to hide the keyboard.
            Method setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus",
                    boolean.class);
            setShowSoftInputOnFocus.setAccessible(true);
            setShowSoftInputOnFocus.invoke(haoma, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 收起系统键盘
        haoma.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context
                            .INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });

        ((TextView) viewTemp.findViewById(R.id.tv_1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each key inserts its character at the cursor through edit(), not always at the
                // end of the field.
                edit(haoma, "1");
            }
        });
        ((TextView) viewTemp.findViewById(R.id.tv_2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(haoma, "2");
            }
        });
        ((TextView) viewTemp.findViewById(R.id.tv_3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(haoma, "3");
            }
        });
        ((TextView) viewTemp.findViewById(R.id.tv_4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(haoma, "4");
            }
        });
        ((TextView) viewTemp.findViewById(R.id.tv_5)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(haoma, "5");
            }
        });
        ((TextView) viewTemp.findViewById(R.id.tv_6)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(haoma, "6");
            }
        });
        ((TextView) viewTemp.findViewById(R.id.tv_7)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(haoma, "7");
            }
        });
        ((TextView) viewTemp.findViewById(R.id.tv_8)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(haoma, "8");
            }
        });
        ((TextView) viewTemp.findViewById(R.id.tv_9)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(haoma, "9");
            }
        });
        TextView tv_0 = ((TextView) viewTemp.findViewById(R.id.tv_0));
        tv_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(haoma, "0");
            }
        });
        tv_0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on 0 enters '+'. Returning true consumes the gesture, so the click
                // listener does not also add a 0.
                edit(haoma, "+");
                return true;
            }
        });
        ((TextView) viewTemp.findViewById(R.id.tv_10)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(haoma, "*");
            }
        });
        ((TextView) viewTemp.findViewById(R.id.tv_11)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(haoma, "#");
            }
        });

        View bohao = viewTemp.findViewById(R.id.iv_bohao);
        bohao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check below ends the tap with a return. Only the network and in-call cases
                // show a message. Any exception on the way, including one from an empty number
                // field, is logged by the catch, and nothing is dialed.
                try {

                    //网络不可用，不允许通话
                    if (!NetworkStatusManager.connected) {
                        String content = "当前网络不可用，请检查你的网络设置";
                        TanchuangUtils.tipsWindow("提示", content);
                        return;
                    }

                    // 防止点击过快
                    boolean b = MultipleClickUtils.isMultiple();
                    // Dialing continues only when isMultiple returns true; a false result drops
                    // the tap without feedback.
                    if (!b) {
                        return;
                    }


                    // 录音权限检测
                    if (!PermissionUtils.permissionRecord(getActivity())) {
                        return;
                    }

                    boolean inCalling = CallManager.getInstance().inCalling();
                    if (inCalling) {
                        Toast.makeText(getActivity(), "通话中,稍后再试", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // 上次通话结束后200毫秒内不拨号
                    long t = System.currentTimeMillis();
                    Date lastCallReleaseTime = CallerActivity.lastCallReleaseTime;
                    if (lastCallReleaseTime != null) {
                        // Example: a call released at 10000 ms and a tap at 10150 ms give 150,
                        // which is ignored, while a tap at 10201 ms gives 201 and proceeds. With
                        // no recorded release time, this check is skipped.
                        long tot = t - lastCallReleaseTime.getTime();
                        if (tot <= 200) {
                            return;
                        }
                    }
                    // 通话，默认加号
                    String num = haoma.getText().toString();
                    // The first character decides whether a prefix is added: "123" becomes "+123",
                    // while "+123" is left as is. An empty field makes substring throw, which the
                    // catch below logs.
                    String s = num.substring(0, 1);
                    if (!s.equals("+")) {
                        num = "+" + num;
                    }
                    CallManager.getInstance().make(num);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        LinearLayout jian = (LinearLayout) viewTemp.findViewById(R.id.iv_jian);
        jian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                // A synthetic DEL key-down goes through the field's own key handling, so deletion
                // follows the cursor the way a backspace key would.
                haoma.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
            }
        });
        jian.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press clears the whole number; returning true keeps the single-character
                // delete from also running.
                haoma.setText("");
                return true;
            }
        });

        View tongxunlu = viewTemp.findViewById(R.id.iv_haoyouliebiao);
        tongxunlu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission, a dialog is shown whose confirm action opens the app
                // settings; both choices close it through TipsUtils.destroy, and the contacts
                // screen is not opened on this tap.
                if (!PermissionUtils.checkIfPermissionGranted(Manifest.permission.READ_CONTACTS)) {
                    TipsUtils.tips(false, "用户授权", "", "", "通讯录功能需要开启通讯录权限", new TipsListener() {
                        @Override
                        public void define() {
                            PermissionUtils.openSetting();
                            TipsUtils.destroy();
                        }

                        @Override
                        public void cancel() {
                            TipsUtils.destroy();
                        }
                    });
                    return;
                }
                toTongxunlu();
            }
        });


        View tonghuajilu = viewTemp.findViewById(R.id.layout_tonghuajilu);
        tonghuajilu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // This path uses the runtime prompt instead. The answer arrives in
                    // onRequestPermissionsResult under record_read_contacts, which opens the call
                    // log if the permission is granted.
                    TonghuaEntryFragment.this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, record_read_contacts);
                    return;
                }
                toTonghuajilu();
            }
        });

        View laidianzhuanyi = viewTemp.findViewById(R.id.layout_laidianzhuanyi);
        laidianzhuanyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallForwardFragment fragment = new CallForwardFragment();
                FragmentManager fragmentManager = TonghuaEntryFragment.this.getActivity().getFragmentManager();
                String tag = CallForwardFragment.class.getSimpleName();
                fragment.show(fragmentManager, tag);
            }
        });

        View xitongfeilv = viewTemp.findViewById(R.id.layout_xitongfeilv);
        xitongfeilv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XitongfeilvFragment fragment = new XitongfeilvFragment();
                FragmentManager fragmentManager = TonghuaEntryFragment.this.getActivity().getFragmentManager();
                String tag = XitongfeilvFragment.class.getSimpleName();
                fragment.show(fragmentManager, tag);
            }
        });

        View zhuxiaohaoma = viewTemp.findViewById(R.id.layout_zhuxiaohaoma);
        zhuxiaohaoma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TonghuaZhuxiaohaomaFragment fragment = new TonghuaZhuxiaohaomaFragment();
                FragmentManager fragmentManager = TonghuaEntryFragment.this.getActivity().getFragmentManager();
                String tag = TonghuaZhuxiaohaomaFragment.class.getSimpleName();
                fragment.show(fragmentManager, tag);
            }
        });
    }


    private void toTongxunlu() {
        TongxunluFragment tongxunluFragment = new TongxunluFragment();
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        String tag = TongxunluFragment.class.getSimpleName();
        tongxunluFragment.show(fragmentManager, tag);
    }

    private void toTonghuajilu() {
        TonghuajiluFragment fragment = new TonghuajiluFragment();
        FragmentManager fragmentManager = ApplicationContext.getCurrentActivity().getFragmentManager();
        String tag = TonghuajiluFragment.class.getSimpleName();
        fragment.show(fragmentManager, tag);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == contacts_read_contacts) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                TipsUtils.showToast(getActivity(), "你拒绝了应用对读取联系人的权限！", Toast.LENGTH_LONG);
                return;
            }
            toTongxunlu();
        } else if (requestCode == record_read_contacts) {
            // An empty result array, as delivered when the prompt is interrupted, is treated the
            // same as a refusal.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                TipsUtils.showToast(getActivity(), "你拒绝了应用对读取联系人的权限,通话记录无法显示系统联系人名称！", Toast.LENGTH_LONG);
                return;
            }
            toTonghuajilu();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void callContactsEvent(CallContactsEvent event) {
        String name = event.name;
        String number = event.number;

        FragmentManager fm = getActivity().getFragmentManager();
        String fragmentTag = TongxunluFragment.class.getSimpleName();
        // Finds the contacts dialog by the same class-name tag that toTongxunlu used when showing
        // it, and dismisses it if present before filling in the number.
        Fragment f = fm.findFragmentByTag(fragmentTag);
        if (f instanceof TongxunluFragment) {
            TongxunluFragment fragment = (TongxunluFragment) f;
            fragment.dismiss();
        }
        EditText haoma = (EditText) viewTemp.findViewById(R.id.et_haoma);
        haoma.setText(number);
        // Moves the cursor to the end, so further keypad input goes after the picked number.
        haoma.setSelection(haoma.getText().toString().length());

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadVirtualNumber(LoadVirtualNumberEvent event) {
        // The URL is the currently available API gateway base with the virtual-number path
        // appended; it is posted with no body and with the stored token.
        String url = GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API)
                + "/api/v1/virtualnumber/get";
        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        CallbackSuccess success = new CallbackSuccess() {

            @Override
            public void callback(JSONObject jsonObject) throws Exception {
                virtualNumber = jsonObject.getString("data");
                // View changes are wrapped in runOnUiThread, so they run on the UI thread
                // whichever thread calls this callback.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // These views are looked up across the activity's whole window, not within
                        // viewTemp.
                        TextView tvVirtualNumber = (TextView) getActivity().findViewById(R.id.tv_virtualNumber);
                        View layoutZhuxiaohaoma = getActivity().findViewById(R.id.layout_zhuxiaohaoma);

                        // A blank value or the literal text "null" hides both the number label and
                        // the menu item tied to it. Any other value shows both and enables
                        // long-press copying.
                        if (!StringUtils.isBlank(virtualNumber)&&!virtualNumber.equals("null")) {
                            tvVirtualNumber.setVisibility(View.VISIBLE);
                            tvVirtualNumber.setText("本机号码：" + virtualNumber);
                            layoutZhuxiaohaoma.setVisibility(View.VISIBLE);

                            tvVirtualNumber.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    ClipData myClip;
                                    String text = virtualNumber;
                                    String label = "";
                                    // Copies the current field value as plain text with an empty
                                    // label, then confirms with a short toast.
                                    myClip = ClipData.newPlainText(label, text);
                                    ClipboardManager myClipboard = (ClipboardManager) ApplicationContext.getCurrentActivity()
                                            .getSystemService(ApplicationContext.getCurrentActivity().CLIPBOARD_SERVICE);
                                    myClipboard.setPrimaryClip(myClip);
                                    Toast.makeText(ApplicationContext.getCurrentActivity(), "复制成功",
                                            Toast.LENGTH_SHORT).show();
                                    return true;
                                }
                            });
                        } else {
                            tvVirtualNumber.setVisibility(View.GONE);
                            layoutZhuxiaohaoma.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };

        // A failed request changes nothing, so the number views keep whatever visibility they
        // already had.
        CallbackFail fail = new CallbackFail() {
            @Override
            public void callback(Exception exception) {

            }
        };
        RestClient.getInstance().postAsyn(url, null, token, success, fail);

    }


    public void edit(EditText editText, String s) {
        // getSelectionStart is -1 when the field has no cursor; that case and a cursor at the end
        // both append. Example: with "123" and the cursor after "1", inserting "9" gives "1923".
        // With a range selected, the text goes in at its start and nothing is replaced.
        int startSelection = editText.getSelectionStart();
        Editable editable = editText.getEditableText();
        if (startSelection >= 0 && startSelection < editable.length()) {
            editable.insert(startSelection, s);
        } else {
            editable.append(s);
        }
    }
}
