/*
 * Dialog that shows a group's name and avatar, and a QR code encoding a small JSON object with a
 * type, the group id and the current user's id. onCreateView wires the back controls, finds the
 * name and QR views, then calls reload. reload reads the group id from the arguments and fills
 * everything in. Any error from reload is logged, and the dialog still opens with whatever was set
 * before the failure.
 */
package com.xy.chat.app.aschat.group.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.cache.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.util.CreateQRCodeBitmap;
import com.xy.chat.app.aschat.util.GroupAvatarUtils;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupQRCodeFragment extends MatchParentDialogFragment {

    private static final String TAG = "GroupQRCodeFragment";

    private TextView groupQRCodeViewGroupname = null;

    /**
     * The shared bitmap cache also used by the group list, with the same key format for avatars.
     */
    private LruCache<String, Bitmap> lruCache = Manager.getInstance().getBitmapCache();

    private ImageView groupQRCodeImageView = null;

    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        this.view = inflater.inflate(R.layout.group_qr_code, null);

        this.view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.groupQRCodeViewGroupname = (TextView)this.view.findViewById(R.id.groupQRCodeViewGroupname);
        this.groupQRCodeImageView = (ImageView)view.findViewById(R.id.groupQRCodeImageView);

        try {
            this.reload();

        } catch(Exception e) {
            // Logging instead of rethrowing keeps a database or JSON error from stopping the view
            // being returned.
            Log.e(TAG, e.getMessage(), e);
        }

        return this.view;
    }

    private void reload() throws SQLException, JSONException {

        Bundle bundle = getArguments();
        long groupId = bundle.getLong("groupId");

        // An id of 0 or below, including a missing argument, which reads as 0, leaves the name,
        // avatar and QR code empty.
        if(groupId > 0) {
            ChatGroupDao chatGroupDao = com.xy.chat.app.aschat.dao.Manager.getInstance().getChatGroupDao();
            ChatGroup chatGroup = chatGroupDao.findByGroupId(groupId);
            // A group that is not stored locally still gets a QR code; only its name and avatar
            // are skipped.
            if(chatGroup != null) {
                String nickname = chatGroup.getNickname();
                this.groupQRCodeViewGroupname.setText(nickname);

                ImageView groupAvatar = (ImageView)this.view.findViewById(R.id.groupAvatar);
                if(groupId > 0) {
                    String cacheKey = GroupAvatarUtils.cacheKeyPrefix + groupId;
                    Bitmap bitmap = this.lruCache.get(cacheKey);
                    // A cache hit applies the bitmap directly; a miss passes the id and view to
                    // cacheGroupAvatarByGroupId.
                    if(bitmap != null) {
                        GroupAvatarUtils.loadGroupAvatar(groupId, groupAvatar, bitmap);
                    } else {
                        GroupAvatarUtils.cacheGroupAvatarByGroupId(groupId, groupAvatar);
                    }
                }
            }
            // Embeds the viewer's own user id beside the group id, so group 7 viewed by user 12
            // encodes type qrCodeGroup, groupId 7 and userId 12.
            long userId = com.xy.chat.app.aschat.util.MySharedPreferences.getUserId(getActivity());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "qrCodeGroup");
            jsonObject.put("groupId", groupId);
            jsonObject.put("userId", userId);

            String str = jsonObject.toString();

            Bitmap bitmap = CreateQRCodeBitmap.createQRCodeBitmap(str);

            groupQRCodeImageView.setImageBitmap(bitmap);
        }
    }
}
