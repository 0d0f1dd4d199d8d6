/*
 * Full-screen dialog for finding another user from one search string and opening a profile dialog
 * for the match. On submit it shows a loading dialog and posts the query, with the stored token,
 * to the findUser path under the API gateway's base URL. On success it closes the loading dialog
 * and branches on the returned friendRelation flag: friends get HaoyouInfoFragment with just the
 * id, and others get UserInfoFragment with the whole returned object. On failure it closes the
 * loading dialog and shows the exception message in a tips dialog on the UI thread.
 */
package com.xy.chat.app.aschat.lianxiren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SearchUserFragment extends MatchParentDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.searchuser,container,false);
        // Listeners are wired here, before the view is returned, so they are attached once for
        // each inflated view.
        events(root);
        return root;
    }

    public void events(View root) {
        SearchView userinfo = root.findViewById(R.id.searchuser);
        userinfo.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Focus leaves the search field before the request starts.
                userinfo.clearFocus();

                // The loading dialog stays up until one of the two callbacks below calls
                // dialogLoadingClose.
                TipsUtils.dialogLoadingShow(getActivity(),null,false);

                RestClient restClient=RestClient.getInstance();
                // The base URL comes from GatewayManager for the API gateway type, and the fixed
                // endpoint path is appended to it.
                String url=GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/user/retrieve/findUser";
                Map<String,String> data=new HashMap<>();
                // The whole submitted text goes unchanged under one key, so nothing here tells a
                // phone number, unique name or user id apart.
                data.put("phoneOrUniqueOrUserId",s);
                restClient.postAsyn(url, data, MySharedPreferences.getToken(ApplicationContext.getCurrentActivity()), new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject res) throws Exception {
                        // The loading dialog is closed before parsing, so a response missing data,
                        // id or friendRelation throws from this callback after the dialog is
                        // already gone.
                        TipsUtils.dialogLoadingClose();
                        // This local data, the response's data object, hides the request map of
                        // the same name and is the object forwarded to UserInfoFragment.
                        JSONObject data=res.getJSONObject("data");
                        long userId=data.getLong("id");
                        boolean friendRelation = data.getBoolean("friendRelation");

                        Bundle bundle = new Bundle();
                        if (friendRelation) {
                            //已经是好友了，直接显示好友信息
                            if (userId == MySharedPreferences.getUserId(getActivity())) {
                                // The toast is posted to the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "不能添加自己", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                // The friend profile dialog receives only the id, under the key
                                // userId.
                                HaoyouInfoFragment haoyouInfoFragment = new HaoyouInfoFragment();
                                bundle.putLong("userId", userId);
                                haoyouInfoFragment.setArguments(bundle);
                                // This dialog is shown with this fragment's own fragment manager,
                                // while the non-friend branch below uses the activity's.
                                haoyouInfoFragment.show(getFragmentManager(), HaoyouInfoFragment.class.getSimpleName());
                            }
                        } else {
                            //添加好友,先显示好友信息，然后再选择加好友
                            bundle.putString("data", data.toString());
                            // For a non-friend the full data object is serialized to a string
                            // under the key data.
                            UserInfoFragment userInfoFragment = new UserInfoFragment();
                            userInfoFragment.setArguments(bundle);
                            userInfoFragment.show(getActivity().getFragmentManager(), UserInfoFragment.class.getSimpleName());
                        }
                    }
                }, new CallbackFail() {
                    @Override
                    public void callback(Exception e) {
                        // The loading dialog is closed first, so the error tip never appears over
                        // a spinner.
                        TipsUtils.dialogLoadingClose();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Pressing the tip's confirm button calls define, which tears the
                                // tips dialog down through TipsUtils.destroy.
                                TipsUtils.tips(true, null, null, e.getMessage(), new TipsListener() {
                                    @Override
                                    public void define() {
                                        TipsUtils.destroy();
                                    }
                                });
                            }
                        });
                    }
                });
                // Returning true marks the submit as handled, so SearchView runs no default search
                // action of its own.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typing to SearchView's default handling, so a search is
                // sent only on submit.
                return false;
            }
        });

        // The back arrow and the back text, wired below, both just dismiss this dialog.
        ImageView imageView = root.findViewById(R.id.iv_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView textView = root.findViewById(R.id.tv_back);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


}
