/*
 * Dialog for renaming a group. It reads a group id and a type flag from its arguments, fills an
 * edit box with the stored name, and remembers the stored version. Pressing update posts the group
 * id and the new name to the API gateway with the user's token. On success the local row gets that
 * name and the version plus one. Then, on the UI thread, the server's data text is shown, an
 * OnUpdateGroupNameEvent is posted and the dialog closes. On failure only the error message is
 * shown and the dialog stays open.
 */
package com.xy.chat.app.aschat.group.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GroupNameUpdateFragment extends MatchParentDialogFragment {

    private View view;

    private EditText etNickname;

    private String nickname;

    private long groupId;

    /**
     * The version read when the dialog opened; the success path writes this plus one, so 3 becomes
     * 4 whatever value is stored by then.
     */
    private int version;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

        this.view = inflater.inflate(R.layout.group_name_update, null);

        TextView titleView = (TextView)view.findViewById(R.id.groupNameUpdateTitle);
        Bundle bundle = this.getArguments();
        int type = bundle.getInt("type");
        this.groupId = bundle.getLong("groupId");

        // Type 1 only changes the title; every type sends the same update request.
        if(type == 1) {
            titleView.setText("修改群发助手名称");
        }

        try {
            ChatGroup chatGroup = Manager.getInstance().getChatGroupDao().findByGroupId(groupId);
            nickname = chatGroup.getNickname();
            version = chatGroup.getVersion();
            etNickname = (EditText) view.findViewById(R.id.et_nickname);
            etNickname.setText(nickname);
            // Places the cursor after the last character of the current name.
            etNickname.setSelection(nickname.length());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        this.events();

        return view;
    }

    private void events() {

        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.tv_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The name is sent exactly as typed, with no trimming or length check here.
                final String groupname = etNickname.getText().toString();

                com.xy.chat.app.aschat.manager.GatewayManager gatewayManager = com.xy.chat.app.aschat.manager.GatewayManager.getInstance();
                // The endpoint path is appended to whichever API gateway URL the gateway manager
                // currently reports as available.
                String url = gatewayManager.getAvailableUrl(com.xy.chat.app.aschat.manager.GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/group/updateGroupName";
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("groupId", groupId);
                params.put("groupName", groupname);
                String token = com.xy.chat.app.aschat.util.MySharedPreferences.getToken(getActivity());
                com.xy.chat.app.aschat.network.RestClient.getInstance().postAsyn(url, params, token, new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject response) throws Exception {

                        // Runs inside the callback before the switch to the UI thread, so the
                        // local name changes even if the fragment has since been detached.
                        com.xy.chat.app.aschat.dao.Manager.getInstance().getChatGroupDao().updateGroupName(groupId, groupname, version + 1);

                        final String resultString = response.getString("data");
                        // The response may arrive after the dialog is gone; with no activity, the
                        // toast, the event and the dismiss are all skipped.
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), resultString, Toast.LENGTH_SHORT).show();
                                    EventBus.getDefault().post(new OnUpdateGroupNameEvent());
                                    dismiss();
                                }
                            });

                        }
                    }
                }, new CallbackFail() {
                    @Override
                    public void callback(final Exception e) {
                        // The same detachment guard; the dialog is left open, so the user can
                        // press update again.
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });

            }
        });
    }
}
