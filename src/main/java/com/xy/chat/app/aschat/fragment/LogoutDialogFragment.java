/*
 * Bottom-sheet dialog with three choices: clear chat records then log out, log out only, or
 * cancel. Both logout paths release the account through PjsipManager, post OnLogoutEvent on the
 * default EventBus and dismiss the dialog. Cancel only dismisses it.
 */
package com.xy.chat.app.aschat.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.OnLogoutEvent;
import com.xy.chat.app.aschat.manager.PjsipManager;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatRecordAdapter;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;
import com.xy.chat.app.aschat.xiaoxi.dialog.MatchParentBottomSheetDialog;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;

public class LogoutDialogFragment extends MatchParentBottomSheetDialog {

    public LogoutDialogFragment(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // events must run after setContentView, because its findViewById lookups search this
        // layout and return null before it is set.
        setContentView(R.layout.logout_option);
        events();
    }

    private void events() {
        TextView tv_logoutAndCleanRecord = findViewById(R.id.tv_logoutAndCleanRecord);
        tv_logoutAndCleanRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDao messageDao = Manager.getInstance().getMessageDao();
                // A failed clear is reported to the user and the logout does not follow.
                try {
                    messageDao.clearRecords();
                } catch (SQLException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "清理失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The success toast is shown only after clearRecords returns without an
                // SQLException.
                Toast.makeText(getContext(), "清理成功", Toast.LENGTH_SHORT).show();
                // Empties the adapter's static data source as well as the stored records, so the
                // list held in memory matches the database.
                ChatRecordAdapter.getInstance();
                ChatRecordAdapter.cleanDataSource();

                logout();
            }
        });

        TextView tv_logout = findViewById(R.id.tv_logout);
        tv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        TextView tv_cancel = findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void logout() {
        // A failure while releasing the account is only logged, and the logout event is still
        // posted and the dialog dismissed.
        try {
            PjsipManager.getInstance().releaseAccount();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        EventBus.getDefault().post(new OnLogoutEvent());
        dismiss();
    }

    /**
     * Log tag taken from the simple class name.
     */
    private static final String TAG = LogoutDialogFragment.class.getSimpleName();
}
