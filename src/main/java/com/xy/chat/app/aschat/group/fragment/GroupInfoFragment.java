/*
 * Shows one chat group's details in a full-screen dialog: it reads the group record and its
 * members from the local group DAO, fills a member grid, and wires buttons for the QR code,
 * renaming, clearing messages, quitting or dismissing the group, and a do-not-disturb switch.
 * onCreateView needs a "groupId" argument, and its order matters: initData sets the DAO and cached
 * group that isGroupLeader, reloadData and the switch handler read, and initAdapter must run
 * before reloadData fills the adapter. Server actions go through asynchronous RestClient posts
 * whose callbacks switch to the UI thread and post EventBus events. The fragment listens on
 * EventBus from onCreate to onDestroy and reloads when members, the name or avatars change.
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

import com.suke.widget.SwitchButton;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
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
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatAdapter;
import com.xy.chat.app.aschat.xiaoxi.eventBus.RefreshGroupMembersEvent;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoFragment extends MatchParentDialogFragment{

    private static final String TAG = GroupInfoFragment.class.getSimpleName();

    /**
     * Root view inflated in onCreateView; initView and the listeners in event look up their
     * widgets through it.
     */
    private View view;
    private View groupInfoViewUpdateGroupname;
    private View groupInfoViewQRCode;
    private View viewGroupInfoQuitGroup;
    private View dismissGroupView;
    private MyGridView groupInfoGridView;
    private GroupInfoGridViewAdapter adapter = null;
    private TextView viewGroupInfoTitleGroupName = null;
    private TextView viewGroupInfoGroupName = null;
    private View viewGroupInfoClearMessage;
    private long groupId;
    private SwitchButton btnSwitchGroupNotNotify;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // getLong answers 0 when the key is missing, and reloadData skips loading for any id not
        // above 0.
        this.groupId = bundle.getLong("groupId");

        view = inflater.inflate(R.layout.group_info, null);

        initView();
        initData();
        initAdapter();
        isGroupLeader();

        // Runs after initData and initAdapter because it reads groupDao and adds members to the
        // adapter.
        reloadData();
        // Listeners are attached last, so the switch state set in initData does not reach the
        // switch listener and sends no server request.
        event(bundle);

        return view;
    }

    private void initView() {
        groupInfoViewUpdateGroupname = view.findViewById(R.id.groupInfoViewUpdateGroupname);
        groupInfoViewQRCode = view.findViewById(R.id.groupInfoViewQRCode);
        viewGroupInfoQuitGroup = view.findViewById(R.id.groupInfoQuitGroup);
        viewGroupInfoClearMessage = view.findViewById(R.id.groupInfoClearMessage);
        groupInfoGridView = (MyGridView)view.findViewById(R.id.groupInfoGridView);
        viewGroupInfoTitleGroupName = (TextView)view.findViewById(R.id.viewGroupInfoTitleGroupName);
        viewGroupInfoGroupName = (TextView)view.findViewById(R.id.viewGroupInfoGroupName);
        dismissGroupView = view.findViewById(R.id.dismissGroup);
        btnSwitchGroupNotNotify = (SwitchButton)view.findViewById(R.id.btnSwitchGroupNotNotify);
    }

    /**
     * Loads the group DAO and caches this group's record, which setNotNotify later changes and
     * saves back. Any exception from the lookup is printed, and the switch then stays unchecked.
     */
    private void initData(){
        try {
            this.groupDao = Manager.getInstance().getChatGroupDao();
            this.chatGroup = groupDao.findByGroupId(this.groupId);
            if(this.chatGroup.getNotNotify()){
                btnSwitchGroupNotNotify.setChecked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void event(Bundle bundle){
        groupInfoViewQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putLong("groupId", groupId);

                GroupQRCodeFragment dialogFragment = new GroupQRCodeFragment();
                dialogFragment.setArguments(bundle);

                dialogFragment.show(getFragmentManager(), GroupQRCodeFragment.class.getSimpleName());
            }
        });

        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Both back buttons close the dialog and then post RefreshGroupMembersEvent so
                // that other subscribers can refresh their member data.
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
                Bundle bundle = new Bundle();
                bundle.putInt("type", 0);
                bundle.putLong("groupId", groupId);

                GroupNameUpdateFragment dialogFragment = new GroupNameUpdateFragment();
                dialogFragment.setArguments(bundle);

                // Shown through the current activity's fragment manager, not this fragment's.
                dialogFragment.show(ApplicationContext.getCurrentActivity().getFragmentManager(), "groupNameUpdateFragment");
            }
        });

        viewGroupInfoClearMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipsUtils.tips(false, "清空聊天记录", "", "", "你确定要清空当前群组聊天记录吗？", new TipsListener(){
                    public void define() {
                        TipsUtils.destroy();
                        // Deletes the local records first and then calls installAdapter on the
                        // shared ChatAdapter for this group id.
                        clearGroupMessage(groupId);
                        ChatAdapter.getInstance().installAdapter(0, groupId);
                    }
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });
            }
        });

        viewGroupInfoQuitGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipsUtils.tips(false, "退出群组", "", "", "你确定要退出该群组吗？", new TipsListener(){
                    public void define() {
                        TipsUtils.destroy();
                        // The confirmation is closed before the request is sent; the result
                        // arrives later in quitGroup's callbacks.
                        quitGroup(groupId);
                    }
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });
            }
        });

        dismissGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipsUtils.tips(true, "解散群聊", "", "", "确定要解散该群聊吗？", new TipsListener(){
                    public void define() {
                        TipsUtils.destroy();
                        dismissGroup();
                    }
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });
            }
        });


        // Requests the server change only on user toggles; see notNotifySetError for how a failed
        // request reverts the switch without sending again.
        btnSwitchGroupNotNotify.setOnCheckedChangeListener(switchBlackListListener);

    }

    /**
     * Set by initData; chatGroup is the cached record that setNotNotify changes and saves.
     */
    private ChatGroupDao groupDao;
    private ChatGroup chatGroup;

    /**
     * Creates a new adapter each time, so the member event handlers that call it start from an
     * empty grid before reloadData fills it.
     */
    private void initAdapter(){
        adapter = new GroupInfoGridViewAdapter(getActivity(), this.groupId);
        groupInfoGridView.setAdapter(adapter);
    }

    /**
     * When the stored group owner id equals the logged-in user id, the quit option is hidden and
     * the dismiss option is shown. In every other case, including a missing group, the visibility
     * from the layout stays as it is. SQL errors are printed and change nothing.
     */
    private void isGroupLeader() {
        try {
            ChatGroup group = groupDao.findByGroupId(this.groupId);
            if (group != null) {
                long groupOwnerId = group.getUserId();
                if (groupOwnerId == MySharedPreferences.getUserId(getActivity())) {
                    viewGroupInfoQuitGroup.setVisibility(View.GONE);
                    dismissGroupView.setVisibility(View.VISIBLE);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the id from the arguments again rather than from the field. It sets the group name,
     * then gives the adapter the member list and shows the name with the count, e.g. nickname
     * "Team" with 3 members gives the title "Team(3)". When the member list is null or empty, the
     * adapter and title are left as they were.
     */
    public void reloadData() {
        Bundle bundle = getArguments();
        long groupId = bundle.getLong("groupId");

        if(groupId > 0){
            try {
               ChatGroup group = groupDao.findByGroupId(groupId);
               if(group != null){
                   String nickName = group.getNickname();

                   viewGroupInfoGroupName.setText(nickName);

                   List<Lianxiren> members = groupDao.queryMembersByGroupId(groupId);
                   if(members != null && members.size() > 0) {
                       adapter.addMembers(members);
                       viewGroupInfoTitleGroupName.setText(nickName + "(" + members.size() + ")");
                   }
               }
           } catch (SQLException e) {
                Log.e(TAG, e.getMessage(), e);
           }
        }
    }

    /**
     * Posts the group id with the user's token to the escGroup endpoint. On success, and only
     * while the fragment is still attached to an activity, it deletes the group locally on the UI
     * thread, closes the dialog and posts OnQuitGroupEvent and OnSearchAzpInfoLoadEvent.
     * Exceptions in that step are ignored.
     */
    private void quitGroup(final long groupId) {

        String quitGroupUrl = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/group/escGroup";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupId", groupId);

        String token = MySharedPreferences.getToken(getActivity());

        RestClient.getInstance().postAsyn(quitGroupUrl, params, token, new CallbackSuccess() {
            @Override
            public void callback(final JSONObject response) throws Exception {

                // A null activity means the fragment is detached, so the result is dropped and no
                // local change is made.
                Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Manager.getInstance().getChatGroupDao().deleteGroupById(groupId);
                            dismiss();

                            EventBus.getDefault().post(new OnQuitGroupEvent());
                            EventBus.getDefault().post(new OnSearchAzpInfoLoadEvent());

                        } catch (Exception e) {
                        }
                    }
                });
            }
        }, new CallbackFail() {
            @Override
            public void callback(final Exception exception) {
                final Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                // Failure only shows the exception message in a long toast; no local data is
                // changed.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipsUtils.showToast(activity, exception.getMessage(), Toast.LENGTH_LONG);
                    }
                });
            }
        });

    }

    /**
     * Deletes this group's messages through the local message DAO only, with no server request,
     * and reports success or the SQL error message in a toast.
     */
    private void clearGroupMessage(long groupId) {
        try{
            Manager.getInstance().getMessageDao().deleteByGroupId(groupId);
            Toast.makeText(getActivity(), "清除成功", Toast.LENGTH_SHORT).show();
        }catch(SQLException e){
            Toast.makeText(getActivity(), "清除失败，原因：" + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Works the same way as quitGroup but posts to the deleteGroup endpoint, using the field
     * groupId; on success it deletes the local group and posts the same two events.
     */
    private void dismissGroup() {

        String dismissGroupUrl = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/group/deleteGroup";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupId", this.groupId);

        String token = MySharedPreferences.getToken(getActivity());

        RestClient.getInstance().postAsyn(dismissGroupUrl, params, token, new CallbackSuccess() {
            @Override
            public void callback(final JSONObject response) throws Exception {

                Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Manager.getInstance().getChatGroupDao().deleteGroupById(groupId);
                            dismiss();

                            EventBus.getDefault().post(new OnQuitGroupEvent());
                            EventBus.getDefault().post(new OnSearchAzpInfoLoadEvent());

                        } catch (Exception e) {
                        }
                    }
                });
            }
        }, new CallbackFail() {
            @Override
            public void callback(final Exception exception) {
                final Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike quitGroup, the failure toast here is built with Toast.makeText
                        // directly.
                        Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    // 是否设置群消息提醒失败
    private boolean notNotifySetError = false;

    /**
     * Skips the request when the change comes from the failure handler's revert, then clears the
     * flag so the next user toggle is sent again.
     */
    private SwitchButton.OnCheckedChangeListener switchBlackListListener = new SwitchButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(SwitchButton view, final boolean isChecked) {
            if(!notNotifySetError){
                setNotNotify(isChecked);
            }
            notNotifySetError = false;
        }
    };

    /**
     * Sends config 1 when the switch is on and 0 when it is off. On success it reads data.version,
     * stores the new flag and version on the cached group, saves it through updateGroupExtend and
     * then toasts data.note. A response without "data" or "version" throws out of the callback
     * before anything is stored.
     */
    private void setNotNotify(final boolean isChecked) {


        RestClient restClient = RestClient.getInstance();
        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/extend/setGroupIdDisturb";
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("groupId", groupId);
        parameters.put("config", isChecked? 1 : 0);

        String token = MySharedPreferences.getToken(getActivity());

        restClient.postAsyn(url, parameters, token, new CallbackSuccess(){

            @Override
            public void callback(JSONObject response) throws Exception {
                final JSONObject data = response.getJSONObject("data");
                int extendVersion = data.getInt("version");

                chatGroup.setNotNotify(isChecked);
                chatGroup.setExtendVersion(extendVersion);

                groupDao.updateGroupExtend(Arrays.asList(chatGroup));

                // Local storage has already been updated before this check, so a detached fragment
                // still keeps the saved setting and only the toast is skipped.
                final Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TipsUtils.showToast(activity, data.getString("note"), Toast.LENGTH_SHORT);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, new CallbackFail(){

            @Override
            public void callback(final Exception e) {
                final Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipsUtils.showToast(activity, e.getMessage(), Toast.LENGTH_SHORT);
                        // The flag must be set before setChecked, so the listener call caused by
                        // the revert does not send the opposite value to the server.
                        notNotifySetError = true;
                        btnSwitchGroupNotNotify.setChecked(!isChecked);
                    }
                });
            }

        });
    }

    /**
     * Pairs with the register call in onCreate, so events stop reaching this fragment once it is
     * destroyed.
     */
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * On a member removal or addition the adapter is rebuilt before reloading, so the grid starts
     * from a fresh adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on1(OnGroupDeleteMemberEvent event){
        initAdapter();
        reloadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on2(OnGroupAddMemberEvent event){
        initAdapter();
        reloadData();
    }

    /**
     * A rename only needs the title and name text refreshed, so the adapter is kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on3(OnUpdateGroupNameEvent event){
        reloadData();
    }

    /**
     * Reloading gives the adapter the member list again, which makes the grid redraw with the
     * avatars that have just downloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadAvatarCompleteEvent(DownloadAvatarCompleteEvent event){
        reloadData();
    }
}
