/*
 * Builds the full-screen info dialog for one group: it reads `groupId` from the arguments, fills
 * the name, the title and the member grid from the local `ChatGroupDao`, and wires up back,
 * rename, clear-history and dismiss actions. `onCreateView` runs its steps in a fixed order.
 * `initView` must come first because the later steps use the views it finds, and `reloadData`
 * needs the adapter built by `initAdapter`. The fragment registers with EventBus in `onCreate` and
 * unregisters in `onDestroy`. While registered, member add/delete, rename and avatar-download
 * events reload the grid on the main thread. Dismissing the group changes local data only after
 * the server accepts the request.
 */
package com.xy.chat.app.aschat.group.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.OnSearchAzpInfoLoadEvent;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.event.DownloadAvatarCompleteEvent;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.adapter.QunfaAdapter;
import com.xy.chat.app.aschat.xiaoxi.eventBus.RefreshGroupMembersEvent;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class QunfaInfoFragment extends MatchParentDialogFragment {

    private static final String TAG = QunfaInfoFragment.class.getSimpleName();

    /**
     * Set from the arguments in `onCreateView` and captured by the click listeners and the grid
     * adapter; `reloadData` reads its own copy from the arguments instead.
     */
    private long groupId;//群id

    private View view;

    private QunfaInfoGridViewAdapter adapter = null;

    private View dismissGroupView;
    private View viewGroupInfoClearMessage;
    private View groupInfoViewUpdateGroupname;
    private MyGridView groupInfoGridView;
    private TextView viewGroupInfoTitleGroupName = null;
    private TextView viewGroupInfoGroupName = null;

    /**
     * Fetched once when the fragment is constructed and shared by `isGroupLeader` and
     * `reloadData`.
     */
    private ChatGroupDao groupDao = Manager.getInstance().getChatGroupDao();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in `onDestroy`, so the `@Subscribe` methods below receive
        // events only between these two lifecycle calls.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = this.getArguments();
        // The arguments must be set before showing; a missing "groupId" key makes `getLong` return
        // 0, which `reloadData` treats as nothing to load.
        groupId = bundle.getLong("groupId");
        view = inflater.inflate(R.layout.group_helper_info, null);

        // Order matters: the adapter, owner check and data load all use views found by `initView`,
        // and `reloadData` calls `adapter.addMembers`, so the adapter must exist first.
        initView();
        initAdapter();
        isGroupLeader();
        reloadData();
        event(bundle);
        return view;
    }

    /**
     * 初始化
     */
    private void initView() {
        groupInfoViewUpdateGroupname = view.findViewById(R.id.groupInfoViewUpdateGroupname);
        viewGroupInfoClearMessage = view.findViewById(R.id.groupInfoClearMessage);
        groupInfoGridView = (MyGridView) view.findViewById(R.id.groupInfoGridView);
        viewGroupInfoTitleGroupName = (TextView) view.findViewById(R.id.viewGroupInfoTitleGroupName);
        viewGroupInfoGroupName = (TextView) view.findViewById(R.id.viewGroupInfoGroupName);
        dismissGroupView = (View) view.findViewById(R.id.dismissGroup);
    }

    /**
     * 监听
     *
     * @param bundle
     */
    private void event(Bundle bundle) {
        // Both back controls close the dialog and post `RefreshGroupMembersEvent`, so subscribers
        // elsewhere can reload member data after changes made here.
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                EventBus.getDefault().post(new RefreshGroupMembersEvent());
            }
        });
        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                EventBus.getDefault().post(new RefreshGroupMembersEvent());
            }
        });


        groupInfoViewUpdateGroupname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rename dialog gets type 1 and this group's id; if an
                // `OnUpdateGroupNameEvent` later arrives, `on3` reloads the shown name.
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                bundle.putLong("groupId", groupId);
                GroupNameUpdateFragment groupNameUpdateFragment = new GroupNameUpdateFragment();
                groupNameUpdateFragment.setArguments(bundle);
                groupNameUpdateFragment.show(getActivity().getFragmentManager(),
                        GroupNameUpdateFragment.class.getSimpleName());
            }
        });
        viewGroupInfoClearMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipsUtils.tips(false, "清空聊天记录", "", "", "你确定要清空当前群发助手聊天记录吗？", new TipsListener() {
                    @Override
                    public void define() {
                        TipsUtils.destroy();
                        // Local messages are deleted first, then the shared `QunfaAdapter` is
                        // asked to reinstall with 0L and this `groupId` so the open chat list
                        // reflects the empty history.
                        clearGroupMessage(groupId);
                        //清空消息的时候 刷新聊天列表
                        QunfaAdapter.getInstance().installAdapter(0L, groupId);
                    }

                    @Override
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });
            }
        });
        /*解散群*/
        dismissGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is deleted on confirm itself; `dismissGroup` only changes local data
                // after the server call succeeds.
                TipsUtils.tips(true, "解散群发助手", "", "", "确定要解散该群发助手吗？", new TipsListener() {
                    @Override
                    public void define() {
                        TipsUtils.destroy();
                        dismissGroup();
                    }

                    @Override
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });
            }
        });
    }

    /**
     * 初始化适配器
     */
    private void initAdapter() {
        adapter = new QunfaInfoGridViewAdapter(getActivity(), groupId);
        groupInfoGridView.setAdapter(adapter);
    }

    /**
     * 判断自己是否是群主
     */
    private void isGroupLeader() {
        // The dismiss control is made visible only when the stored owner id equals the logged-in
        // user id; otherwise it keeps the visibility it was inflated with. A database error is
        // only printed.
        try {
            ChatGroup group = groupDao.findByGroupId(groupId);
            /**群主**/
            if (group != null && group.getUserId() == MySharedPreferences.getUserId(getActivity())) {
                dismissGroupView.setVisibility(View.VISIBLE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so it can be called again to refresh; each call replaces the adapter's whole member
     * list rather than appending to it.
     */
    public void reloadData() {
        Bundle bundle = getArguments();
        long groupId = bundle.getLong("groupId");

        // A `groupId` of 0 or less, such as a missing argument, skips loading entirely and leaves
        // the views untouched.
        if (groupId > 0) {
            try {
                ChatGroup group = groupDao.findByGroupId(groupId);
                // Starts empty so a group missing from the database still yields a title: 4
                // members and no group row give "(4)".
                String nickname = "";
                if (group != null) {
                    nickname = group.getNickname();
                    viewGroupInfoGroupName.setText(nickname);
                }

                List<Lianxiren> members = groupDao.queryMembersByGroupId(groupId);
                adapter.addMembers(members);
                // Example: nickname "Team" with 3 members gives "Team(3)"; a null member list
                // counts as 0, and `addMembers(null)` leaves only the two action tiles.
                viewGroupInfoTitleGroupName.setText(nickname + "(" + (members == null ? 0 : members.size()) + ")");
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * 退出群
     *
     * @param groupId
     */
    private void quitGroup(final long groupId) {
        GatewayManager gatewayManager = GatewayManager.getInstance();

        String url = gatewayManager.getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/group/escGroup";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupId", groupId);

        String cookie = MySharedPreferences.getToken(getActivity());

        RestClient.getInstance().postAsyn(url, params, cookie, new CallbackSuccess() {
            @Override
            public void callback(JSONObject json) throws Exception {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            ChatGroupDao groupDao = Manager.getInstance().getChatGroupDao();
                            groupDao.deleteGroupById(groupId);

                            dismiss();
                            EventBus.getDefault().post(new OnQuitGroupEvent());
                            EventBus.getDefault().post(new OnSearchAzpInfoLoadEvent());
                        } catch (Exception ex) {

                        }
                    }

                });
            }
        }, null);
    }

    /**
     * 清除群聊天记录
     *
     * @param groupId
     */
    private void clearGroupMessage(long groupId) {
        // Runs the delete on the calling thread and reports the outcome with a toast; a failure
        // includes the exception message.
        try {
            Manager.getInstance().getMessageDao().deleteByGroupId(groupId);
            Toast.makeText(getActivity(), "清除成功", Toast.LENGTH_SHORT).show();
        } catch (SQLException e) {
            Toast.makeText(getActivity(), "清除失败，原因：" + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 解散群
     */
    private void dismissGroup() {
        GatewayManager gatewayManager = GatewayManager.getInstance();
        // The request carries only the `groupId`, with the stored token passed as the cookie.
        String url = gatewayManager.getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/group/deleteGroup";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupId", groupId);

        String cookie = MySharedPreferences.getToken(getActivity());
        RestClient.getInstance().postAsyn(url, params, cookie, new CallbackSuccess() {
            @Override
            public void callback(JSONObject json) throws Exception {
                // The callback may run after the dialog is detached, so a null activity ends it
                // early; otherwise the work hops to the UI thread because it dismisses the dialog.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            ChatGroupDao groupDao = Manager.getInstance().getChatGroupDao();
                            // The local group row is removed only after the server accepts the
                            // request. `OnQuitGroupEvent` and `OnSearchAzpInfoLoadEvent` are then
                            // posted so other screens can reload.
                            groupDao.deleteGroupById(groupId);

                            dismiss();
                            EventBus.getDefault().post(new OnQuitGroupEvent());
                            EventBus.getDefault().post(new OnSearchAzpInfoLoadEvent());
                        } catch (Exception ex) {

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
                    public void run() {
                        // On failure nothing local changes; the user sees the exception message.
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregisters before `super.onDestroy`, so no event is delivered to a fragment being torn
        // down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on1(OnGroupDeleteMemberEvent event) {
        // After membership changes a fresh adapter is bound to the grid before reloading, so no
        // cell state from the old list is kept.
        initAdapter();
        reloadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on2(OnGroupAddMemberEvent event) {
        initAdapter();
        reloadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on3(OnUpdateGroupNameEvent event) {
        // Name changes and avatar downloads only reload data into the existing adapter;
        // `addMembers` notifies the grid, so cells redraw with the new name or avatar.
        reloadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadAvatarCompleteEvent(DownloadAvatarCompleteEvent event) {
        reloadData();
    }
}
