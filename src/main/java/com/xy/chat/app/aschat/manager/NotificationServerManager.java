/*
 * Posts and clears the app's status-bar notifications: per-conversation message alerts with
 * running unread counts, a call alert, a friend-request alert and a persistent running indicator.
 * Message alerts go out under a conversation tag with id 0, and userMessagesMap keeps the count
 * per tag, so cleanNotify can cancel exactly those and reset the counts. Each notification opens
 * MainActivity with extras telling it what was tapped. All members are static and take their
 * Context from the current activity.
 */
package com.xy.chat.app.aschat.manager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.constant.MessageTypeConstant;
import com.xy.chat.app.aschat.constant.MobileManufacturer;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class NotificationServerManager {

    /**
     * Channel shared by the message, call and friend alerts; on Android O and later it is created
     * with high importance.
     */
    public static final String channelId = "AzpMessageChannel";
    /**
     * Separate channel for the ongoing running indicator.
     */
    private static final String channelId2 = "AzpWorking";
    /**
     * Request code for the friend-alert PendingIntent.
     */
    public static final int notifyId = 1000;
    /**
     * Id of the ongoing running notification, which is posted without a tag.
     */
    public static final int notifyId2 = 999;
    /**
     * Tag for alerts posted without a message, such as call invitations; cleanCallInvitation
     * cancels it.
     */
    private static final String callInvitationTag = "callInvitationTag";

    /**
     * Resolved once at class load, so an activity must be current the first time this class is
     * used.
     */
    private static NotificationManager notificationManager = (NotificationManager) ApplicationContext.getCurrentActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Unread count per conversation tag, such as group_7 or user_42; cleanNotify and
     * cleanAllNotify reset it.
     */
    private static Map<String, Integer> userMessagesMap = new HashMap<>();
    public static boolean isNotificationPrompt = true;

    public static void cleanNotify() {
        if (userMessagesMap != null && userMessagesMap.size() > 0) {
            for (String key : userMessagesMap.keySet()) {
                // Message alerts use id 0 under their conversation tag, so this cancels exactly
                // one conversation's alert and leaves the call and running notifications alone.
                notificationManager.cancel(key, 0);
            }
        }

        userMessagesMap.clear();
    }

    public static void cleanAllNotify() {
        notificationManager.cancel(NotificationServerManager.notifyId2);
        // cancelAll also removes the ongoing running indicator and any call alert.
        notificationManager.cancelAll();
        userMessagesMap.clear();

        // On Xiaomi devices the notifications are also cleared through the MiPush client.
        if (MobileManufacturer.XIAOMI.equals(Build.MANUFACTURER)) {
            MiPushClient.clearNotification(ApplicationContext.getCurrentActivity());
        }
    }

    public static void cleanCallInvitation() {
        notificationManager.cancel(callInvitationTag, 0);
    }

    public static void notify(int msgType, String title, String content, Message message) {
        // Type 100 keeps the content as given; other types are turned into display text by
        // notifyTypeConversion.
        if (msgType != 100) {
            content = MessageTypeConstant.notifyTypeConversion(msgType, content);
        }

        Context context = ApplicationContext.getCurrentActivity();

        Intent intent = new Intent(context, MainActivity.class);

        // Stays empty when no message is given, and the alert is then posted under
        // callInvitationTag.
        String key = "";
        if (message != null) {
            long userIdFrom = message.getUserIdFrom();
            long groupId = message.getGroupId();

            intent.putExtra("userIdFrom", userIdFrom);
            intent.putExtra("groupId", message.getGroupId());
            intent.putExtra("nickname", title);
            // 按会话统计未读条数
            if (groupId > 0) {
                // A group id above zero wins, so all group messages share one alert per group
                // rather than one per sender.
                key = "group_" + groupId;
            } else {
                key = "user_" + userIdFrom;
            }

            // Example: a third message from user 42 finds 2 under user_42, stores 3, and the
            // content becomes [3条] followed by the text.
            if (userMessagesMap.containsKey(key)) {
                int size = userMessagesMap.get(key);
                userMessagesMap.put(key, size + 1);
            } else {
                userMessagesMap.put(key, 1);
            }

            int cw = userMessagesMap.get(key);

            content = "[" + cw + "条]" + content;
        }

        // The request code comes from the key, so each conversation gets its own PendingIntent,
        // and FLAG_UPDATE_CURRENT replaces its extras with this message's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context, channelId);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon))
                .setSmallIcon(R.drawable.appicon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Channels exist only on Android O and later; on older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Azp消息", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        builder.setContentTitle(title)
                .setContentText(content);

        Notification notification = builder.build();

        // The same tag and id replace the earlier alert, so each conversation shows one
        // notification with its latest count.
        notificationManager.notify(StringUtils.isBlank(key) ? callInvitationTag : key, 0, notification);
    }

    public static void addIconToStatusBar(Activity activity) {
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(activity, channelId2);
        builder.setSmallIcon(R.drawable.appicon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel2 = new NotificationChannel(channelId2, "Azp", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel2);
        }

        builder.setContentTitle(null)
                .setContentText("正在运行中");

        Notification notification = builder.build();
        // The ongoing and no-clear flags keep the indicator from being swiped away or removed by
        // clear-all, and autoCancel false keeps it after a tap.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;

        notificationManager.notify(NotificationServerManager.notifyId2, notification);
    }


    /**
     * 添加好友通知，点击转到通知详情
     * @param title
     */
    public static void addFriendNotify(String title) {
        Context context = ApplicationContext.getCurrentActivity();

        // 新建一个Intent 携带标识，以便启动后知道到哪一页
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("type", "friendNotice"); //添加好友的通知
        //FLAG_UPDATE_CURRENT  通知点击后将intent传递过去，并更新intent的参数
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //获取NotificationManager实例
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //实例化NotificationCompat.Builde并设置相关属性
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        //设置图标
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon))
                .setSmallIcon(R.drawable.appicon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true); //点击后自动取消

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Azp消息", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Posted with id 0 and no tag, so a new friend request replaces the previous one without
        // clashing with message alerts, which carry a tag.
        builder.setContentTitle(title).setContentText("请求添加你为好友");
        //建立通知
        Notification notification = builder.build();

        //发送通知
        notificationManager.notify(0, notification);

    }
}
