/*
 * Shows the action menu for one friend, named by the "userId" argument, with entries to edit a
 * remark, delete the friend, and toggle do-not-disturb and blacklist switches. onCreateView runs
 * init to read the friend id and local contact row, then events to wire the click and switch
 * listeners, then loadFriendInfo to fetch the current blacklist state from the server. Each switch
 * change is posted through setNotNotify or setBlackList; on success the server's extend version is
 * saved to the contact row, and on failure the switch is flipped back. The error flags are shared
 * between these callbacks and the switch listeners so that a flip made by code skips the next
 * listener call.
 */
package com.xy.chat.app.aschat.lianxiren.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.suke.widget.SwitchButton;
import com.xy.chat.app.aschat.QunfaActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.eventBus.LoadChatRecordEvent;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class GongnengdaohangFragment extends MatchParentDialogFragment {
    private static final String TAG = GongnengdaohangFragment.class.getSimpleName();
    private View view;
    private SwitchButton btnSwitchNotNotify;
    /**
     * Local contact row for friendId, loaded in init; setNotNotify and setBlackList change and
     * save this object, so they rely on init having found the row.
     */
    private Lianxiren lianxiren;
    private LianxirenDao lianxirenDao;
    /**
     * Taken from the "userId" argument; it is the id sent in every request this menu makes.
     */
    private long friendId;

    /**
     * Set just before the do-not-disturb switch is flipped back after a failed request; the
     * listener then sends nothing and clears it, so exactly one change event is skipped.
     */
    private boolean notNotifySetError;
    private SwitchButton btnSwitchBlackList;
    /**
     * Set before a code-driven change of the blacklist switch (remote load or failed request) so
     * that the listener neither opens the confirmation dialog nor sends a request for that one
     * event.
     */
    private boolean blackListSetError;
    /**
     * True after the user declined the blacklist confirmation, so the unchecked event caused by
     * reverting the switch sends no removal request; it stays set until a later confirmation
     * clears it.
     */
    private boolean cancelJoinBlackList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init must run before events because events registers listeners on the switches that init
        // looks up; loadFriendInfo runs last, after the listener exists, which is why it needs the
        // error flag.
        view = inflater.inflate(R.layout.lianxiren_haoyouziliao_gongnengdaohang_layout, container, false);
        init();
        events();
        loadFriendInfo();
        return view;
    }

    private void init() {
        // A missing contact row makes the isNotNotify call throw; the catch only prints it, so
        // lianxiren stays null and the do-not-disturb switch stays unchecked.
        try {
            friendId = getArguments().getLong("userId");
            btnSwitchNotNotify = (SwitchButton) view.findViewById(R.id.btnSwitchNotNotify);
            btnSwitchBlackList = (SwitchButton) view.findViewById(R.id.btnSwitchBlackList);

            lianxirenDao = Manager.getInstance().getLianxirenDao();
            lianxiren = lianxirenDao.getByLianxirenId(friendId);
            // This runs before events registers listeners, so showing the stored state sends no
            // request.
            if (lianxiren.isNotNotify()) btnSwitchNotNotify.setChecked(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the friend id to getUserById and applies the returned "blackList" flag to the switch;
     * no failure callback is passed, so on error the switch keeps its initial unchecked state.
     */
    private void loadFriendInfo() {
        RestClient restClient = RestClient.getInstance();
        Map<String, Object> data = new HashMap<>();
        data.put("id", friendId);
        String token = MySharedPreferences.getToken(getActivity());
        restClient.postAsyn(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/pc/getUserById", data, token, new CallbackSuccess() {
            @Override
            public void callback(final JSONObject result) throws Exception {
                JSONObject data = result.getJSONObject("data");
                final boolean blackList = data.getBoolean("blackList");
                data.getBoolean("mute");
                // The switch is changed only inside a Runnable posted to the UI thread, since
                // Android views are touched there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Suppress the listener so loading the remote state does not send it back
                        if (blackList && !btnSwitchBlackList.isChecked()) blackListSetError = true;
                        btnSwitchBlackList.setChecked(blackList);
                    }
                });
            }
        }, null);
    }

    public void events() {
        view.findViewById(R.id.setbeizhu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //设置备注
                BeizhuFragment beizhuFragment = new BeizhuFragment();
                // Copies this fragment's arguments so the remark dialog receives the same
                // "userId".
                beizhuFragment.setArguments(new Bundle(getArguments()));
                beizhuFragment.show(getActivity().getFragmentManager(), BeizhuFragment.class.getSimpleName());
            }
        });
        view.findViewById(R.id.deleteuser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final long userId = getArguments().getLong("userId");
                try {

                    final LianxirenDao userDao = Manager.getInstance().getLianxirenDao();
                    // The confirmation text includes the contact's name, so a missing row throws
                    // here and is only logged, and no dialog appears.
                    TipsUtils.tips(true, "删除联系人", null, null, "将联系人‘" + userDao.getByLianxirenId(userId).getLianxirenName() + "’删除，同时删除与该联系人的聊天记录",
                            new TipsListener() {
                                @Override
                                public void define() {
                                    //删除好友请求发送
                                    RestClient restClient = RestClient.getInstance();
                                    Map<String, Object> data = new HashMap<>();
                                    data.put("id", userId);
                                    String token = MySharedPreferences.getToken(getActivity());
                                    restClient.postAsyn(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/friend/deleteFriend", data, token, new CallbackSuccess() {
                                        @Override
                                        public void callback(JSONObject result) throws Exception {
                                            // The local row is deleted only after the server
                                            // accepts the deletion; the two events ask the contact
                                            // list and the chat records to reload.
                                            userDao.delete(userId);
                                            EventBus.getDefault().post(new LianxirenFragment.LianxirenEvent());
                                            EventBus.getDefault().post(new LoadChatRecordEvent());

                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    TipsUtils.destroy();
                                                    //删除本地缓存的头像
                                                    File avatar = new File(FileUtils.getAvatarStoragePath(getActivity()), userId + "_avatar.jpg");
                                                    if (avatar.exists()) avatar.delete();
                                                    //取消显示好友详情
                                                    Fragment fragment = getActivity().getFragmentManager().findFragmentByTag(HaoyouInfoFragment.class.getSimpleName());
                                                    if (fragment instanceof HaoyouInfoFragment && fragment != null) {
                                                        ((HaoyouInfoFragment) fragment).dismiss();
                                                    }
                                                    dismiss();
                                                    // A chat or group-send activity in front is finished
                                                    // as well; any other current activity stays open.
                                                    if (ApplicationContext.getCurrentActivity() instanceof XiaoxiActivity || ApplicationContext.getCurrentActivity() instanceof QunfaActivity) {
                                                        ApplicationContext.getCurrentActivity().finish();
                                                    }
                                                }
                                            });
                                        }
                                    }, new CallbackFail() {
                                        @Override
                                        public void callback(Exception e) {
                                            // On failure only the dialog is closed; the local row,
                                            // avatar file and open screens are left as they were.
                                            TipsUtils.destroy();
                                        }
                                    });
                                }

                                @Override
                                public void cancel() {
                                    TipsUtils.destroy();
                                }
                            });
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        ((ImageView) view.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((TextView)view.findViewById(R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Listeners are attached after init has set the stored do-not-disturb state, so that
        // initial change triggers no request.
        btnSwitchNotNotify.setOnCheckedChangeListener(switchNotNotifyListener);


        btnSwitchBlackList.setOnCheckedChangeListener(switchBlackListListener);
    }

    private SwitchButton.OnCheckedChangeListener switchNotNotifyListener = new SwitchButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(SwitchButton view, final boolean isChecked) {
            // The flag is cleared after every event, set or not, so it can suppress at most one
            // call.
            if (!notNotifySetError) setNotNotify(isChecked);
            notNotifySetError = false;
        }
    };

    private SwitchButton.OnCheckedChangeListener switchBlackListListener = new SwitchButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(SwitchButton view, final boolean isChecked) {
            if (!blackListSetError) {
                if(isChecked) {
                    // Turning the blacklist on first asks for confirmation; the request is posted
                    // only from define.
                    TipsUtils.tips(false, "加入黑名单", null, null, "将好友加入黑名单后将不再收到对方的消息"
                            , new TipsListener() {
                                @Override
                                public void define() {
                                    TipsUtils.destroy();
                                    setBlackList(isChecked);
                                    cancelJoinBlackList = false;
                                }

                                @Override
                                public void cancel() {
                                    TipsUtils.destroy();
                                    // isChecked is always true in this branch; reverting the
                                    // switch fires the listener again with false, and
                                    // cancelJoinBlackList stops that event from posting a removal.
                                    if(isChecked) {
                                        cancelJoinBlackList = true;
                                        btnSwitchBlackList.setChecked(false);
                                    }
                                }
                            });
                } else {
                    // Turning the blacklist off posts the removal at once, with no dialog, unless
                    // the change came from a cancelled confirmation.
                    if(!cancelJoinBlackList) setBlackList(isChecked);
                }
            }

            blackListSetError = false;
        }
    };

    /**
     * Posts friendId with config 1 or 0 to the do-not-disturb endpoint; on success it stores the
     * new state and extend version locally and toasts the server's "note", on failure it toasts
     * the error and reverts the switch.
     */
    private void setNotNotify(final boolean isChecked) {
        RestClient restClient = RestClient.getInstance();
        Map<String, Object> data = new HashMap<>();
        data.put("friendId", friendId);
        data.put("config", isChecked?1:0);//免打扰：1开，0关
        String token = MySharedPreferences.getToken(getActivity());
        restClient.postAsyn(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/extend/setFriendIdDisturb", data, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject result) throws Exception {
                final JSONObject data = result.getJSONObject("data");
                int remoteVersion = data.getInt("version");//服务器的最新extend版本
                // Example: checking the switch posts config 1; a reply with version 7 sets
                // notNotify true and extendVersion 7 on the row, which is then saved.
                lianxiren.setNotNotify(isChecked);
                lianxiren.setExtendVersion(remoteVersion);
                //保存到本地
                lianxirenDao.updateFriendExtend(Arrays.asList(lianxiren));

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TipsUtils.showToast(getActivity(), data.getString("note"), Toast.LENGTH_SHORT);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, new CallbackFail() {
            @Override
            public void callback(final Exception e) {
                // getActivity returns null once the fragment is detached, in which case the
                // failure is dropped and the switch is not reverted.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipsUtils.showToast(activity, e.getMessage(), Toast.LENGTH_SHORT);
                        // The flag is set before the revert so that the listener does not post the
                        // reverted value back to the server.
                        notNotifySetError = true;
                        btnSwitchNotNotify.setChecked(!isChecked);
                    }
                });
            }
        });
    }

    private void setBlackList(final boolean isChecked) {
        RestClient restClient = RestClient.getInstance();
        Map<String, Object> data = new HashMap<>();
        data.put("friendId", friendId);
        data.put("config", isChecked?1:0);//黑名单：1开，0关
        String token = MySharedPreferences.getToken(getActivity());
        restClient.postAsyn(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/extend/setFriendIdBlackList", data, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject result) throws Exception {
                final JSONObject data = result.getJSONObject("data");
                int remoteVersion = data.getInt("version");//服务器的最新extend版本
                // Only the extend version is stored; the blacklist state itself is not written to
                // the contact row, and loadFriendInfo reads it from the server each time the menu
                // opens.
                lianxiren.setExtendVersion(remoteVersion);
                //保存到本地
                lianxirenDao.updateFriendExtend(Arrays.asList(lianxiren));

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TipsUtils.showToast(getActivity(), data.getString("note"), Toast.LENGTH_SHORT);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, new CallbackFail() {
            @Override
            public void callback(final Exception e) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipsUtils.showToast(activity, e.getMessage(), Toast.LENGTH_SHORT);
                        // Set before the revert so that the listener neither opens the
                        // confirmation dialog nor posts the reverted value.
                        blackListSetError = true;
                        btnSwitchBlackList.setChecked(!isChecked);
                    }
                });
            }
        });
    }
}
