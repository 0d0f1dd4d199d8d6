/*
 * Receives push SDK callbacks. A pass-through message becomes a high-importance notification that
 * opens MainActivity, wakes the screen and starts ringing and vibration. A successful register
 * result stores the push token and its type in MySharedPreferences. Other command results and
 * notification callbacks only update this instance's alias, account, topic and accept-time fields,
 * and a permission request launches PermissionActivity.
 */
package com.xy.chat.app.aschat.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.activity.PermissionActivity;
import com.xy.chat.app.aschat.manager.RingManager;
import com.xy.chat.app.aschat.manager.VibrationManager;
import com.xy.chat.app.aschat.manager.WakeLockManager;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小米消息推送接收服务
 * SDK收到的通知和命令都是通过该类中相应回调函数返回。
 */
public class XiaomiMessageReceiver extends PushMessageReceiver {
    private static final String TAG = XiaomiMessageReceiver.class.getSimpleName();

    private String mRegId;
    private String mAlias;
    private String mAccount;
    private String mStartTime;
    private String mEndTime;
    private String mTopic;

    @SuppressLint("SimpleDateFormat")
    private static String getSimpleDate() {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
        return format.format(new Date());
    }

    /**
     * 收到透传消息后弹出来电通知，并亮屏、响铃、振动
     *
     * @param context 上下文对象
     * @param msg     透传消息对象
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage msg) {
        //解析data数据中的内容key
        String content = msg.getContent();
        // The defaults stay when content is null or empty, or is not valid JSON. Once it parses, a
        // missing title or content key becomes an empty string; for example, {"title":"Call"}
        // gives the title Call and empty text.
        String title = "未知title";
        String contentText = "未知content";
        if (!StringUtils.isEmpty(content)) {
            try {
                JSONObject contentData = new JSONObject(content);
                if (contentData.has("title")) {
                    title = (String) contentData.get("title");
                } else {
                    title = "";
                }
                if (contentData.has("content")) {
                    contentText = (String) contentData.get("content");
                } else {
                    contentText = "";
                }
            } catch (JSONException e) {
            }
        }
        //构建通知点击
        Intent intent = new Intent(context, MainActivity.class);
        // Tapping the notification starts MainActivity through this PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        // The channel id must match the channel created below, or on Android 8.0+ the notification
        // is not shown.
        builder = new NotificationCompat.Builder(context,"sipIncomingCallChanel");
        builder.setContentTitle(title)
                .setContentText(contentText)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  //Android 8.0 以上
            NotificationChannel notificationChannel = new NotificationChannel("sipIncomingCallChanel", "channelName", NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel whose id already exists leaves the existing channel in place, so
            // this can run on every message.
            manager.createNotificationChannel(notificationChannel);
        }
        // The fixed id makes each new message replace the previous notification instead of
        // stacking a new one.
        manager.notify(1000, builder.build());

        // 加上wakeLock使得屏幕能亮、30秒后结束
        WakeLockManager.getInstance().acquire(30);

        // 启动响铃
        RingManager.getInstance().start(30);

        // 启动振动
        VibrationManager.getInstance().start(30);
    }

    /**
     * 通知消息被点击时回调
     *
     * @param context 上下文对象
     * @param msg     通知消息对象
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage msg) {
        // The topic takes precedence over the alias: when a topic is present, the alias field is
        // left unchanged.
        if (!TextUtils.isEmpty(msg.getTopic())) {
            mTopic = msg.getTopic();
        } else if (!TextUtils.isEmpty(msg.getAlias())) {
            mAlias = msg.getAlias();
        }

        Message message = Message.obtain();
    }

    /**
     * 通知消息到达时回调
     *
     * @param context 上下文对象
     * @param msg     通知消息对象
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage msg) {
        // The same topic-over-alias rule as the click callback applies here.
        if (!TextUtils.isEmpty(msg.getTopic())) {
            mTopic = msg.getTopic();
        } else if (!TextUtils.isEmpty(msg.getAlias())) {
            mAlias = msg.getAlias();
        }
    }

    /**
     * 命令执行结果回调
     *
     * @param context 上下文对象
     * @param msg     命令消息对象
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage msg) {
        String command = msg.getCommand();
        List<String> arguments = msg.getCommandArguments();
        // These are the first and second command arguments, or null when the list is null or too
        // short; for example, [regId] gives cmdArg1=regId and cmdArg2=null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
                .get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
                .get(1) : null);

        String log;
        if ("register".equals(command)) {
            // A result code of 0 means success; any other code leaves every field and preference
            // unchanged.
            if (msg.getResultCode() == 0L) {
                mRegId = cmdArg1;
                // These are the same keys and values that onReceiveRegisterResult writes, so the
                // token is stored whichever callback delivers the register result.
                MySharedPreferences.setValue(context,"tokenApns",mRegId);
                MySharedPreferences.setValue(context,"apnsType","AndroidXiaomi");
                Log.i(TAG,"小米推送token:"+mRegId);
            }
        } else if ("set-alias".equals(command)) {
            if (msg.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (msg.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("set-account".equals(command)) {
            if (msg.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("unset-account".equals(command)) {
            if (msg.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (msg.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (msg.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // accept-time carries two arguments, which are stored as the start and end times.
            if (msg.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        } else {
            log = msg.getReason();
        }
    }

    /**
     * 注册结果回调
     *
     * @param context 上下文对象
     * @param msg     命令消息对象
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage msg) {
        String command = msg.getCommand();
        List<String> arguments = msg.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        // Only the register command is handled. A failure logs the reason and leaves any stored
        // token as it was.
        if ("register".equals(command)) {
            if (msg.getResultCode() == 0L) {
                mRegId = cmdArg1;
                // 保存小米推送token
                MySharedPreferences.setValue(context,"tokenApns",mRegId);
                MySharedPreferences.setValue(context,"apnsType","AndroidXiaomi");
                Log.i(TAG,"小米推送token:"+mRegId);

            } else {
                Log.e(TAG, "小米推送token注册失败，原因："+msg.getReason());
            }
        }
    }

    /**
     * SDK需要申请权限时回调，跳转到权限申请界面
     *
     * @param context     上下文
     * @param permissions 待校验的权限
     */
    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        // The superclass runs first. The activity is launched only on Android 6.0+ when the app
        // targets API 23 or higher, because runtime permissions apply only in that case.
        super.onRequirePermissions(context, permissions);

        // 实现校验权限逻辑
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.getApplicationInfo().targetSdkVersion >= 23) {
                Intent i = new Intent();
                // The permission names travel as the permissions extra for PermissionActivity to
                // read.
                i.putExtra("permissions", permissions);
                i.setComponent(new ComponentName(context.getPackageName(),
                        PermissionActivity.class.getCanonicalName()));
                // NEW_TASK is required to start an activity from a receiver context;
                // EXCLUDE_FROM_RECENTS keeps the permission screen out of the recent-apps list.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(i);
            }
        }
    }


    /**
     * Builds a string that starts with one space and adds each value followed by a space; for
     * example, {"a","b"} gives " a b " and an empty array gives " ". A null array throws
     * NullPointerException in the loop.
     */
    public String arrayToString(String[] array) {
        String str = " ";
        for (String value : array) {
            str += value + " ";
        }
        return str;
    }
}
