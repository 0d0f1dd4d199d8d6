/*
 * Shows a full-screen list of contacts with checkboxes and, when the confirm button is tapped,
 * sends the checked contact ids to the API in one of three modes chosen from the fragment
 * arguments: delete members, create a broadcast group after asking for its name, or invite into an
 * existing group. The caller supplies the ids through setUserIds before the view is created,
 * because onCreateView hands that same list to the adapter. The checked contacts live in the
 * adapter's map keyed by contact id, and each mode joins those keys into one comma-separated
 * parameter. Network callbacks update local storage, post an EventBus event and close the loading
 * dialog, then switch to the UI thread with runOnUiThread to dismiss and toast.
 */
package com.xy.chat.app.aschat.group.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.local.storage.LocalStorageSyn;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.DialogUtil;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class QunfaUserPickerFragment extends MatchParentDialogFragment {


    private static final String TAG = QunfaUserPickerFragment.class.getSimpleName();
    private View view;
    /**
     * Read from the arguments in onCreateView. If isDelete is true it wins over isCreate, and when
     * both are false the fragment invites contacts.
     */
    private boolean isCreate;
    private boolean isDelete;
    /**
     * Used only by invite and delete. createGroup reads the new group's id from the response into
     * a local variable and never writes this field.
     */
    private long groupId;
    // 要显示的联系人
    private List<Long> userIds = new ArrayList<>();
    /**
     * Stays null until onCreateView runs, so getUsersSelected returns null before the view exists.
     */
    private InternalAdapter adapter = null;

    /**
     * Android fragments need a public no-argument constructor so the system can recreate them.
     * Configuration therefore comes through the arguments Bundle and setUserIds, not through
     * constructor parameters.
     */
    public QunfaUserPickerFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // getArguments() must be non-null or the getBoolean call below throws. A missing key reads
        // as false or 0, which selects invite mode with groupId 0.
        view = inflater.inflate(R.layout.user_picker, container, false);
        Bundle bundle = this.getArguments();
        this.isCreate = bundle.getBoolean("isCreate");
        this.isDelete = bundle.getBoolean("isDelete");
        //群发助手id
        this.groupId = bundle.getLong("groupId");
        ListView listView = (ListView) view.findViewById(R.id.userPickerListView);
        adapter = new InternalAdapter(QunfaUserPickerFragment.this.getActivity());
        // The adapter is given the list reference held right now. A setUserIds call after this
        // point replaces only the fragment's field, so the list on screen stays the same.
        adapter.setUserIds(userIds);
        listView.setAdapter(adapter);
        events();
        return view;
    }

    /**
     * Wires the two back controls to dismiss. The confirm control dispatches on the mode flags at
     * click time, not at wiring time.
     */
    private void events() {
        TextView cancel = (TextView) view.findViewById(R.id.tv_back);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QunfaUserPickerFragment.this.dismiss();
            }
        });
        ImageView backimg = (ImageView) view.findViewById(R.id.iv_back);
        backimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QunfaUserPickerFragment.this.dismiss();
            }
        });
        TextView finish = (TextView) view.findViewById(R.id.tv_create);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (QunfaUserPickerFragment.this.isDelete) {
                    deleteGroupMember();
                } else {
                    if (QunfaUserPickerFragment.this.isCreate) {
                        createGroup();
                    } else {
                        //邀请加入群聊
                        inviteJoinGroup();
                    }
                }

            }
        });
    }

    /**
     * 创建群发助手
     */
    private void createGroup() {
        final Map<Long, Lianxiren> users = QunfaUserPickerFragment.this.getUsersSelected();
        // A null map means the adapter was never created. Either null or empty stops here with a
        // hint toast and no dialog.
        if (users == null || users.size() <= 0) {
            TipsUtils.showToast(this.getActivity(), "选择群发助手成员",
                    Toast.LENGTH_LONG);
            return;
        }
        // 获取群发助手名称
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_shuru, null);
        TextView cancel = (TextView) dialogView.findViewById(R.id.cancel);
        TextView save = (TextView) dialogView.findViewById(R.id.save);
        final DialogUtil dialogUtil = new DialogUtil(this.getActivity(),
                0, 0, dialogView, R.style.edit_AlertDialog_style);
        dialogUtil.setCancelable(true);
        dialogUtil.show();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogUtil.dismiss();
            }
        });
        // Cancel only closes the name dialog, while the picker stays open so the selection can be
        // reused.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText dialogContent = (EditText) dialogView.findViewById(R.id.dialogContent);
                String content = dialogContent.getText().toString();
                if (StringUtils.isBlank(content)) {
                    TipsUtils.showToast(QunfaUserPickerFragment.this.getActivity(),
                            "群发助手名称不能为空", Toast.LENGTH_LONG);
                    return;
                }
                TipsUtils.dialogLoadingShow(QunfaUserPickerFragment.this.getActivity(),
                        "群发助手创建中...", false);
                final String url = GatewayManager.getInstance().getAvailableUrl
                        (GatewayManager.GatewayType.GATEWAY_TYPE_API)
                        + "/api/v1/user/group/addBroadcastGroup";
                Map<String, Object> params = new HashMap<>();
                // The keys are contact ids. For checked ids 12 and 34 this sends "12,34", in
                // HashMap iteration order, which is not guaranteed.
                params.put("ids", TextUtils.join(",", users.keySet()));
                params.put("groupName", content);
                String token = MySharedPreferences.getToken(
                        QunfaUserPickerFragment.this.getActivity());
                // On success the response's data.id is the new group. It is synced into local
                // storage and OnGroupCreatedEvent is posted before the UI thread closes both the
                // name dialog and the picker.
                RestClient.getInstance().postAsyn(url, params, token, new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject resultJson) throws Exception {
                        // 同步新建的群发助手
                        JSONObject jsonData = resultJson.getJSONObject("data");
                        final long groupId = jsonData.getLong("id");
                        LocalStorageSyn.getInstance().synChatGroup(
                                Arrays.asList(groupId),
                                MySharedPreferences.getToken(QunfaUserPickerFragment.this.getActivity()));
                        EventBus.getDefault().post(new OnGroupCreatedEvent());
                        TipsUtils.dialogLoadingClose();
                        QunfaUserPickerFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogUtil.dismiss();
                                QunfaUserPickerFragment.this.dismiss();
                                TipsUtils.showToast(QunfaUserPickerFragment.this.getActivity(),
                                        "创建成功", Toast.LENGTH_LONG);
                            }
                        });
                    }
                }, new CallbackFail() {
                    @Override
                    public void callback(final Exception exception) {
                        // On failure only the name dialog closes. The picker stays open with its
                        // selection, so the user can try again.
                        TipsUtils.dialogLoadingClose();
                        QunfaUserPickerFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogUtil.dismiss();
                                TipsUtils.showToast(QunfaUserPickerFragment.this.getActivity(),
                                        exception.getMessage(), Toast.LENGTH_LONG);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 邀请加入群发助手
     */
    private void inviteJoinGroup() {
        final Map<Long, Lianxiren> users = QunfaUserPickerFragment.this.getUsersSelected();
        if (users == null || users.size() <= 0) {
            Toast.makeText(QunfaUserPickerFragment.this.getActivity(), "选择联系人", Toast.LENGTH_SHORT).show();
            return;
        }
        TipsUtils.dialogLoadingShow(QunfaUserPickerFragment.this.getActivity(),
                "邀请中...", false);
        final String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)
                + "/api/v1/user/group/inviteFriends";
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", groupId);
        params.put("friendIds", TextUtils.join(",", users.keySet()));
        String token = MySharedPreferences.getToken(QunfaUserPickerFragment.this.getActivity());
        RestClient.getInstance().postAsyn(url, params, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject resultJson) throws Exception {
                // Copies the selected keys into a list, which the follow-up call uses for
                // membership checks.
                addInviteFriendsToGroupRelation(new ArrayList<Long>(users.keySet()));
            }
        }, new CallbackFail() {
            @Override
            public void callback(final Exception exception) {
                TipsUtils.dialogLoadingClose();
                QunfaUserPickerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(QunfaUserPickerFragment.this.getActivity(), exception.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * 保存被邀请人的群发助手成员关系
     * @param friends 邀请的人id
     */
    private void addInviteFriendsToGroupRelation(final List<Long> friends) {
        String token = MySharedPreferences.getToken(QunfaUserPickerFragment.this.getActivity());
        RestClient restClient = RestClient.getInstance();
        final String queryRelationsUrl = GatewayManager.getInstance().getAvailableUrl
                (GatewayManager.GatewayType.GATEWAY_TYPE_API)
                + "/api/v1/user/group/findGroupAllMembers";
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", groupId);
        restClient.postAsyn(queryRelationsUrl, params, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject resultJson) throws Exception {
                JSONArray jsonArray = resultJson.getJSONArray("data");
                // A null or empty data array skips persisting, but the invite is still reported as
                // successful below.
                if (jsonArray != null && jsonArray.length() > 0) {
                    List<Map<Long, Long>> relations = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        Map<Long, Long> map = new HashMap<>();
                        long memberId = jsonObj.getLong("id");
                        long groupMemberId = jsonObj.getLong("userId");
                        // Members already in the group before this invite are skipped, so only the
                        // newly invited users are written.
                        if (!friends.contains(groupMemberId)) {
                            continue;
                        }
                        if (map.containsKey(groupMemberId)) {
                            continue;
                        } else {
                            map.put(groupMemberId, memberId);
                            relations.add(map);
                        }
                    }
                    // 持久化成员关系
                    Manager.getInstance().getChatGroupDao().addMembers2(groupId, relations);
                }
                // Reached whether or not any relation was persisted. It closes the loading dialog
                // opened by inviteJoinGroup and posts OnGroupAddMemberEvent for other screens.
                TipsUtils.dialogLoadingClose();
                EventBus.getDefault().post(new OnGroupAddMemberEvent());
                QunfaUserPickerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QunfaUserPickerFragment.this.dismiss();
                        Toast.makeText(QunfaUserPickerFragment.this.getActivity(), "邀请成功",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, new CallbackFail() {
            @Override
            public void callback(final Exception exception) {
                // A failed member lookup comes after the invite already succeeded on the server.
                // Only the error message is shown, and the picker stays open.
                TipsUtils.dialogLoadingClose();
                QunfaUserPickerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(QunfaUserPickerFragment.this.getActivity(), exception.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
    /**
     * 删除群发助手成员
     */
    private void deleteGroupMember() {
        final Map<Long, Lianxiren> members = QunfaUserPickerFragment.this.getUsersSelected();
        if (members == null || members.size() <= 0) {
            Toast.makeText(QunfaUserPickerFragment.this.getActivity(), "选择删除群发助手成员", Toast.LENGTH_SHORT).show();
            return;
        }
        TipsUtils.dialogLoadingShow(QunfaUserPickerFragment.this.getActivity(),
                "删除中...", false);
        final String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)
                + "/api/v1/user/group/deleteUserOfGroup";
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", groupId);
        params.put("userIds", TextUtils.join(",", members.keySet()));
        String token = MySharedPreferences.getToken(QunfaUserPickerFragment.this.getActivity());
        RestClient restClient = RestClient.getInstance();
        restClient.postAsyn(url, params, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject resultJson) throws Exception {
                // 删除群发助手成员关系
                Manager.getInstance().getChatGroupDao().deleteChatGroupMemberRelations(groupId, new ArrayList<Long>(members.keySet()));
                EventBus.getDefault().post(new OnGroupDeleteMemberEvent());
                // The server's data string is shown to the user as the success message, in place
                // of fixed text.
                final String resultString = resultJson.getString("data");
                TipsUtils.dialogLoadingClose();
                QunfaUserPickerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QunfaUserPickerFragment.this.dismiss();
                        Toast.makeText(QunfaUserPickerFragment.this.getActivity(), resultString,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, new CallbackFail() {
            @Override
            public void callback(final Exception exception) {
                TipsUtils.dialogLoadingClose();
                QunfaUserPickerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(QunfaUserPickerFragment.this.getActivity(), exception.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * 设置要显示的联系人
     */
    public void setUserIds(List<Long> lianxirenIds) {
        // Null becomes an empty list. The list is stored by reference, so this must be called
        // before onCreateView for the adapter to see it.
        this.userIds = lianxirenIds == null ? new ArrayList<Long>() : lianxirenIds;
    }

    /**
     * 获取已经选择的联系人
     */
    public Map<Long, Lianxiren> getUsersSelected() {
        if (adapter == null) {
            return null;
        }
        return adapter.getUsersSelected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows one row per contact id, looked up from the DAO each time a row is bound. The selection
     * map is kept apart from the row views, so checks survive scrolling and view recycling.
     */
    static class InternalAdapter extends BaseAdapter {

        private Activity context = null;
        private List<Long> userIds = new ArrayList<>();
        // 使用lianxirenId作为Map的Key
        private Map<Long, Lianxiren> usersSelected = new HashMap<Long, Lianxiren>();
        /**
         * Fetched once when the adapter is built and reused for every row lookup.
         */
        private LianxirenDao userDao = null;

        InternalAdapter(Activity context) {
            this.context = context;
            userDao = Manager.getInstance().getLianxirenDao();
        }

        public Map<Long, Lianxiren> getUsersSelected() {
            return usersSelected;
        }

        public void setUserIds(List<Long> lianxirenIds) {
            userIds = lianxirenIds == null ? new ArrayList<Long>() : lianxirenIds;
        }

        @Override
        public int getCount() {
            return userIds.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed id. getItemId unboxes the same value, so each row's item id is the
            // contact id.
            return userIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return userIds.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);

            // Recycled rows are reused, so every field below must be reset for the current
            // position.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.user_picker_row, null);
            }

            CheckBox userPickerRowCheckbox = (CheckBox) convertView
                    .findViewById(R.id.userPickerRowCheckbox);
            // Attached again on every bind because the failed-lookup branch below detaches it from
            // a recycled row.
            userPickerRowCheckbox.setOnCheckedChangeListener(onCheckedChangeListener);
            // The same listener object is shared by all rows. It finds its checkbox from the
            // clicked view, so it needs no per-row state.
            convertView.setOnClickListener(viewClicklistener);

            long id = userIds.get(position);
            Lianxiren lianxiren = null;
            try {
                // A failed lookup is only logged. The row's checkbox is then cleared and detached
                // from the selection.
                lianxiren = userDao.getByLianxirenId(id);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            if (lianxiren != null) {
                // The tag is set before setChecked because setChecked fires the listener, which
                // reads the tag. A stale tag from a recycled row would otherwise add or remove the
                // wrong contact.
                userPickerRowCheckbox.setTag(lianxiren);
                // Restores the check from the map rather than the recycled view's old state. The
                // listener that fires then writes back the same value, so the map is unchanged.
                if (usersSelected.containsKey(lianxiren.getLianxirenId())) {
                    // 之前选择过、加上选择
                    userPickerRowCheckbox.setChecked(true);
                } else {
                    userPickerRowCheckbox.setChecked(false);
                }
                TextView userPickerRowNickname = (TextView) convertView
                        .findViewById(R.id.userPickerRowNickname);
                userPickerRowNickname.setText(lianxiren.getLianxirenName());
                // 显示缩略头像
                lianxiren.getAvatarThumbnailPath();
                ImageView imageView = (ImageView) convertView.findViewById(R.id.userPickerImageView);
                // Avatar drawing goes through the view model, which is obtained for this adapter's
                // Activity.
                LianxirenViewModel.getInstance(context).renderAvatarView(lianxiren, imageView);
            } else {
                // Detached before the tag is cleared and the box unchecked, because the listener
                // casts the tag and calls getLianxirenId. With a null tag that call would throw.
                userPickerRowCheckbox.setOnCheckedChangeListener(null);
                userPickerRowCheckbox.setTag(null);
                userPickerRowCheckbox.setChecked(false);
            }

            return convertView;
        }

        /**
         * Fires for user taps and for every programmatic setChecked in getView. Checking puts the
         * contact under its id, and unchecking removes it.
         */
        private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
                Lianxiren lianxiren = (Lianxiren) checkBox.getTag();
                if (checked) {
                    usersSelected.put(lianxiren.getLianxirenId(), lianxiren);
                } else {
                    usersSelected.remove(lianxiren.getLianxirenId());
                }
            }
        };

        /**
         * Makes the whole row tappable by flipping its checkbox. The flip goes through setChecked,
         * so the selection map updates through the check listener unless getView detached it.
         */
        private View.OnClickListener viewClicklistener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                CheckBox userPickerRowCheckbox = (CheckBox) view.findViewById(R.id.userPickerRowCheckbox);
                // Sets checked to the opposite of the current state.
                boolean checked = false;
                if (userPickerRowCheckbox.isChecked()) {
                    checked = false;
                } else {
                    checked = true;
                }
                userPickerRowCheckbox.setChecked(checked);
            }
        };
    }
}
