/*
 * Runs a background thread that acts once at start and then every five minutes. On each pass it
 * sets the triggerOnSipClientLoginEvent preference, posts an OnRefreshTokenEvent marked as
 * ticker-triggered, and sends a message to PjsipManager's handler when one exists. start creates
 * the thread only while none is held. stop sets the volatile flag, interrupts the sleep and drops
 * the thread reference.
 */
package com.xy.chat.app.aschat.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.xy.chat.app.aschat.manager.PjsipManager;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import org.greenrobot.eventbus.EventBus;

/**
 * token刷新定时器
 */
public class TokenRefresherTicker {

    private static final String TAG = "TokenRefresherTicker";

    //单位：毫秒，刷新间隔为5分钟
    private static final int IntervalMilliseconds = 5 * 60 * 1000;

    //持有上下文，方便使用成员变量
    private Context context = null;
    //定时刷新的线程
    private Thread thread = null;
    //线程是否停止工作
    private volatile boolean stopped = false;

    /**
     * 构造函数
     * @param context
     */
    public TokenRefresherTicker(Context context){
        this.context = context;
    }

    /**
     * 启动
     */
    public void start() {
        // Guards against a second thread: calling start again while one is held does nothing.
        if(thread == null){
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The first pass runs at once, before any sleep.
                    while(!stopped){
                        try {
                            //a.更新SP表triggerOnSipClientLoginEvent字段值
                            MySharedPreferences.setValue(context, "triggerOnSipClientLoginEvent", "1", 7000L);

                            //b.刷新token
                            OnRefreshTokenEvent event = new OnRefreshTokenEvent();
                            event.isTickerTrigger = true;
                            EventBus.getDefault().post(event);

                            //c.向PjsipManager的Handler发送消息
                            Handler handler = PjsipManager.getInstance().getHandler();
                            if(null != handler) {
                                //使用Message.obtain()获取消息对象，比new Message更高效
                                Message.obtain(handler, 10000001, "1").sendToTarget();
                            }
                        }catch (Exception e){
                            // Any failure in steps a to c is logged, and the loop carries on to
                            // the sleep and the next pass.
                            Log.e(TAG, e.getMessage(), e);
                        }

                        //d.sleep
                        try {
                            // An interrupt ends the sleep early, and the loop re-checks stopped;
                            // if stopped is still false, the next pass starts right away.
                            Thread.sleep(TokenRefresherTicker.IntervalMilliseconds);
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
     * 停止
     */
    public void stop(){
        // The thread is interrupted so it wakes from its sleep and sees the flag at once.
        stopped = true;
        if(thread != null){
            thread.interrupt();
        }
        thread = null;

        Log.i(TAG, getClass().getSimpleName() + " 销毁退出");
    }
}
