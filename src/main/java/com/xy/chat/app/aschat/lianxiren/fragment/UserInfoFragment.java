package com.xy.chat.app.aschat.lianxiren.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 陌生人资料: shows a user who is not a friend. The "data" argument is a JSON string with
 * nickname, uniqueIdentifier, id and avatar (a local path or a file-host key).
 */
public class UserInfoFragment extends MatchParentDialogFragment {
    private static final String TAG = UserInfoFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lianxiren_userinfo_layout, container, false);
        ((TextView) view.findViewById(R.id.tv_core_title)).setText(R.string.userinfo_title);
        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        try {
            JSONObject data = new JSONObject(getArguments().getString("data"));
            ((TextView) view.findViewById(R.id.tv_userinfo_nickname)).setText(data.optString("nickname"));
            ((TextView) view.findViewById(R.id.tv_userinfo_identifier)).setText(getString(R.string.userinfo_identifier, data.optString("uniqueIdentifier")));

            // The avatar is drawn like a contact's: cached file, local path, or download.
            Lianxiren lianxiren = new Lianxiren();
            lianxiren.setLianxirenId(data.optLong("id"));
            lianxiren.setAvatarThumbnailPath(data.optString("avatar"));
            LianxirenViewModel.getInstance(getActivity()).renderAvatarView(lianxiren, (ImageView) view.findViewById(R.id.iv_userinfo_avatar));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return view;
    }
}
