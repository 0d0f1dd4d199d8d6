package com.xy.chat.app.aschat.local.storage;

import android.content.Context;
import android.util.Log;

import com.xy.chat.app.aschat.util.MySharedPreferences;

/**
 * 用户数据同步器: keeps the local friends, remarks, mute settings and groups in step with the
 * server. Runs once on start, then every 10 minutes, on its own thread.
 */
public class UserDataSynchronizer {

    private static final String TAG = "UserDataSynchronizer";

    //单位：毫秒，同步间隔为10分钟
    private static final int IntervalMilliseconds = 10 * 60 * 1000;

    private Context context = null;
    //定时同步的线程
    private Thread thread = null;
    //线程是否停止工作
    private volatile boolean stopped = false;

    public UserDataSynchronizer(Context context) {
        this.context = context;
    }

    /**
     * 启动
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!stopped) {
                        synchronize();

                        try {
                            Thread.sleep(UserDataSynchronizer.IntervalMilliseconds);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            });

            thread.start();

            Log.i(TAG, getClass().getSimpleName() + " 启动");
        }
    }

    /**
     * Each step runs on its own, so one failing request does not skip the others. Nothing runs
     * without a stored token.
     */
    private void synchronize() {
        String token = MySharedPreferences.getToken(context);
        LocalStorageSyn localStorageSyn = LocalStorageSyn.getInstance();
        if (token == null || localStorageSyn == null) {
            return;
        }

        //a.好友列表
        try {
            localStorageSyn.synUsers(token);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        //b.好友备注
        try {
            localStorageSyn.synFriendsRemarkInfo(null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        //c.免打扰设置
        try {
            localStorageSyn.synNotNotify(token);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        //d.群列表：删除已退出的群，保存新加入的群
        try {
            localStorageSyn.checkGroupIsAgreement(token);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        //e.群信息和群成员
        try {
            localStorageSyn.synGroupInfoAndMember(token);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 停止
     */
    public void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
        thread = null;

        Log.i(TAG, getClass().getSimpleName() + " 销毁退出");
    }
}
