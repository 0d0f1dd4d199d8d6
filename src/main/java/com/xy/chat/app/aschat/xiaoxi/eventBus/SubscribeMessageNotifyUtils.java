/*
 * Posts a system notification titled with the given name; tapping it opens XiaoxiActivity with the
 * userId and nickname as extras. The Intent, the notification service and the builder all come
 * from ApplicationContext's current activity, so one must exist when notify runs. The userId, cast
 * to int, is both the PendingIntent request code and the notification id. A later call for the
 * same user therefore replaces that user's notification instead of adding another.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;

import java.sql.SQLException;

public class SubscribeMessageNotifyUtils {

    private static final String TAG = SubscribeMessageNotifyUtils.class.getSimpleName();

    public static void notify(long userId, String name) {
        try {
            Manager.getInstance().getMessageSummaryDao().getByUserId(userId);

            Intent intent = new Intent(ApplicationContext.getCurrentActivity(), XiaoxiActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("nickname", name);
            PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationContext.getCurrentActivity(), (int) (userId), intent, Intent.FLAG_ACTIVITY_NEW_TASK);

            NotificationManager notificationManager = (NotificationManager) ApplicationContext.getCurrentActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            // The userId as a string also serves as the notification channel id.
            Notification notification = new NotificationCompat.Builder(ApplicationContext.getCurrentActivity(), String.valueOf(userId))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(name)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .build();
            // FLAG_AUTO_CANCEL dismisses the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify((int) (userId), notification);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
