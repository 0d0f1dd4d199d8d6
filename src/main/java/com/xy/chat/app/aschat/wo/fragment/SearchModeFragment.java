/*
 * Shows a full-screen dialog with one switch that controls whether other users can find the
 * current account by searching for it. The switch starts from the closeUserSearch argument. Each
 * change goes through switchUniqueIdentifierListener, which asks for confirmation before turning
 * search off and then calls setUniqueIdentifierClose to post the setting to the API gateway. On
 * success the user's stored row gets the new extend version and a CloseUserSearchEvent is posted;
 * on failure the switch is put back. Two boolean fields let the listener tell user toggles apart
 * from the ones the code makes itself.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.suke.widget.SwitchButton;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.wo.evenBus.CloseUserSearchEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索模式
 */
public class SearchModeFragment extends MatchParentDialogFragment {
    private View view;
    private SwitchButton btnSwitchUniqueIdentifier;
    /**
     * Set when the user cancels the turn-off dialog, so that putting the switch back on sends no
     * request. It is cleared only when a turn-off is confirmed.
     */
    private boolean cancelCloseUniqueIdentifierSearch;
    /**
     * Set just before a failed request reverts the switch. The listener ignores the toggle while
     * this is set, and it clears the flag at the end of every call.
     */
    private boolean uniqueIdentifierSearchSetError;
    /**
     * Row for the logged-in user, loaded in init; its extend version is overwritten with the one
     * the server returns.
     */
    private Lianxiren lianxiren;
    private LianxirenDao lianxirenDao;
    private ImageView callBack;
    private TextView Back;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.wo_search_mode, null);
        // init runs before events, so the initial setChecked happens before the listener is
        // attached and sends no request.
        init();
        events();
        return view;
    }

    /**
     * Checked means search is open, so closeUserSearch=true starts the switch off. Any exception
     * here, such as from absent arguments, is only printed, and the switch keeps its layout state.
     */
    private void init() {
        callBack = (ImageView) view.findViewById(R.id.iv_back);
        Back = (TextView) view.findViewById(R.id.tv_back);
        btnSwitchUniqueIdentifier = (SwitchButton) view.findViewById(R.id.btnSwitchUniqueIdentifier);
        try {
            lianxirenDao = Manager.getInstance().getLianxirenDao();
            long userId = MySharedPreferences.getUserId(getActivity());
            lianxiren = lianxirenDao.getByLianxirenId(userId);
            boolean closeUserSearch = getArguments().getBoolean("closeUserSearch", false);
            btnSwitchUniqueIdentifier.setChecked(!closeUserSearch);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void events() {
        callBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btnSwitchUniqueIdentifier.setOnCheckedChangeListener(switchUniqueIdentifierListener);
    }

    /**
     * Sends the new setting asynchronously. Checked gives config 0 and unchecked gives config 1;
     * turning the switch off, for example, posts config=1.
     */
    private void setUniqueIdentifierClose(final boolean isChecked) {
        final int config = isChecked ? 0 : 1;
        RestClient restClient = RestClient.getInstance();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("config", config);
        String token = MySharedPreferences.getToken(getActivity());
        restClient.postAsyn(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/extend/closeUserSearch", params, token,
                new CallbackSuccess() {
                    @Override
                    public void callback(org.json.JSONObject jsonObject) throws Exception {
                        // The response's data object carries both the new version and the note
                        // shown to the user.
                        final JSONObject data = jsonObject.getJSONObject("data");
                        int version = data.getInt("version");
                        lianxiren.setExtendVersion(version);
                        lianxirenDao.updateFriendExtend(Arrays.asList(lianxiren));
                        CloseUserSearchEvent closeUserSearchEvent = new CloseUserSearchEvent();
                        // True when the switch was turned off, that is config 1.
                        closeUserSearchEvent.closeUserSearch = config != 0;
                        EventBus.getDefault().post(closeUserSearchEvent);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    TipsUtils.showToast(getActivity(), data.getString("note"), Toast.LENGTH_LONG);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, new CallbackFail() {
                    @Override
                    public void callback(final Exception exception) {
                        // The fragment may be detached by the time the request fails, so nothing
                        // is done without an activity.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TipsUtils.showToast(activity, exception.getMessage(), Toast.LENGTH_LONG);
                                // Marks the next toggle as made by the code, so reverting to
                                // !isChecked does not start another request.
                                uniqueIdentifierSearchSetError = true;
                                btnSwitchUniqueIdentifier.setChecked(!isChecked);
                            }
                        });
                    }
                });
    }

    /**
     * Turning off opens a confirmation. Confirming sends the request; cancelling sets the cancel
     * flag and flips the switch back on, and that re-check then sends nothing. Turning on sends
     * the request unless it is that re-check.
     */
    SwitchButton.OnCheckedChangeListener switchUniqueIdentifierListener = new SwitchButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(SwitchButton view, final boolean isChecked) {
            if (!uniqueIdentifierSearchSetError) {
                if (!isChecked) {
                    //弹框
                    TipsUtils.tips(false, "关闭账号搜索", null, null, "关闭后用户将无法通过账号搜索到你", new TipsListener() {
                        @Override
                        public void define() {
                            TipsUtils.destroy();
                            setUniqueIdentifierClose(isChecked);
                            cancelCloseUniqueIdentifierSearch = false;
                        }

                        @Override
                        public void cancel() {
                            TipsUtils.destroy();
                            if (!isChecked) {
                                cancelCloseUniqueIdentifierSearch = true;
                                btnSwitchUniqueIdentifier.setChecked(true);
                            }
                        }
                    });
                } else {
                    if (!cancelCloseUniqueIdentifierSearch) {
                        setUniqueIdentifierClose(isChecked);
                    }
                }
            }
            // Cleared on every call, so the error flag suppresses exactly one change.
            uniqueIdentifierSearchSetError = false;
        }
    };
}
