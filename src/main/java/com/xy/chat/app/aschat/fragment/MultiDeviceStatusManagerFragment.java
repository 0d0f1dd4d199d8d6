/*
 * Full-screen settings dialog for the phone's mute preference and for forcing the desktop client
 * to log out. On view creation it reads the mute value for the current user, normalises and saves
 * it, shows the matching icon and wires the click handlers. Each mute change goes through
 * setMuteValue, which writes to SharedPreferencesManager, updates the icon and posts
 * AppMuteSettingEvent. The desktop logout button asks for confirmation, then posts to the gateway
 * API; on success it dismisses the dialog, and on failure it shows the error as a toast.
 */
package com.xy.chat.app.aschat.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.manager.SharedPreferencesManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.eventBus.AppMuteSettingEvent;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MultiDeviceStatusManagerFragment extends MatchParentDialogFragment {

    private View view;
    private long currentUserId;
    private ImageView iv_muteSet;

    @Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root layout params from the XML are not applied.
        view = inflater.inflate(R.layout.multi_device_status_manager, null);
        // currentUserId must be read before getMuteValue, which builds its preference key from it.
        currentUserId = MySharedPreferences.getUserId(getActivity());
        iv_muteSet = view.findViewById(R.id.iv_muteSet);
        String muteValue = getMuteValue();
        // Writing the value back at creation turns a blank stored value into "0" and posts
        // AppMuteSettingEvent even when nothing changed.
        setMuteValue(muteValue);
        events();
        return view;
    }

    private String getMuteValue() {
        // The second argument is "appMuteValue" followed by the user id, e.g. appMuteValue42 for
        // user 42, so each user keeps a separate setting.
        return SharedPreferencesManager.getInstance().getString("appMuteValue", "appMuteValue" + currentUserId);
    }

    private void setMuteValue(String value) {
        // Null, empty or whitespace values are stored and handled as "0".
        if (StringUtils.isBlank(value)) {
            value = "0";
        }
        SharedPreferencesManager.getInstance().putString("appMuteValue", "appMuteValue" + currentUserId, value);

        int id;
        // Only "1" shows mute_close; every other value shows mute_open.
        if (value.equals("1")) {
            id = R.drawable.mute_close;
        } else {
            id = R.drawable.mute_open;
        }
        // Activity.getDrawable needs API 21.
        iv_muteSet.setImageDrawable(getActivity().getDrawable(id));
        EventBus.getDefault().post(new AppMuteSettingEvent());
    }

    private void events() {
        ImageView iv_back = view.findViewById(R.id.iv_back);
        TextView tv_back = view.findViewById(R.id.tv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        iv_muteSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is read again from preferences on each click instead of being cached.
                // Turning "1" into "0" needs confirmation, while any other value becomes "1" at
                // once.
                String muteValue = getMuteValue();
                if (muteValue.equals("1")) {
                    TipsUtils.tips(false, "", "", "", "启用手机静音后，手机Azp将不再接收新消息通知", new TipsListener() {
                        @Override
                        public void define() {
                            // Inside this branch muteValue is "1", so newVale is always "0".
                            String newVale = muteValue.equals("1") ? "0" : "1";
                            setMuteValue(newVale);
                            TipsUtils.destroy();
                        }

                        @Override
                        public void cancel() {
                            TipsUtils.destroy();
                        }
                    });
                } else {
                    // Here muteValue is not "1", so newVale is always "1".
                    String newVale = muteValue.equals("1") ? "0" : "1";
                    setMuteValue(newVale);
                }
            }
        });
        TextView tv_forceLogoutWindows = view.findViewById(R.id.tv_forceLogoutWindows);
        tv_forceLogoutWindows.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm path, define, sends the request; both paths destroy the tip.
                TipsUtils.tips(false, "", "退出", "取消", "退出电脑版Azp?", new TipsListener() {
                    @Override
                    public void define() {
                        logoutWindows();
                        TipsUtils.destroy();
                    }

                    @Override
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });
            }
        });
    }

    private void logoutWindows() {
        // Endpoint is the currently available API gateway base with
        // /api/v1/client/device/forcePcOrWebLogout appended; it is posted with a null second
        // argument and the saved token.
        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/client/device/forcePcOrWebLogout";
        String token = MySharedPreferences.getToken(getActivity());

        RestClient.getInstance().postAsyn(url, null, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject response) throws Exception {
                // A null activity means the fragment is detached, so the result is dropped;
                // otherwise dismissal runs on the UI thread.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
        }, new CallbackFail() {
            @Override
            public void callback(Exception exception) {
                // Same detach check as the success path, done before any UI work.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The exception from the enclosing callback supplies the message for a
                        // long toast.
                        TipsUtils.showToast(activity, exception.getMessage(), Toast.LENGTH_LONG);
                    }
                });
            }
        });
    }
}
