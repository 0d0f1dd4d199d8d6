/*
 * Holds one Handler, made when the class loads, for posting work to the main thread.
 */
package com.xy.chat.app.aschat.manager;

import android.os.Handler;

/**
 * 主线程/UI线程 Handler管理器
 *
 */
public class HandlerMainManager {
    /**
     * 单件对象
     */
    private static HandlerMainManager manager = new HandlerMainManager();

    /**
     * 主线程/UI线程
     */
    private Handler handlerMain = new Handler();

    /**
     * 构造方法
     */
    private HandlerMainManager() {

    }

    /**
     * 获取单件对象
     * @return
     */
    public static HandlerMainManager getInstance() {
        return manager;
    }

    /**
     * 获取主/UI线程handler
     * @return
     */
    public Handler getHandlerMain() {
        // Handler() binds to the looper of the thread that constructs it, so this handler posts to
        // the UI only if the class is first loaded on the main thread.
        return handlerMain;
    }
}
