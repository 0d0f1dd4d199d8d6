/*
 * Process-wide flag for whether the user has logged out. It is held in one eagerly created
 * instance, set with setLogout, read with isLogout, and starts false like any boolean field.
 */
package com.xy.chat.app.aschat.manager;

/**
 * 用户退出登录标志管理器
 *
 */
public class LoginStatusManager {

    /**
     * 单例模式
     */
    private static final LoginStatusManager Instance = new LoginStatusManager();
    public static LoginStatusManager getInstance() {
        return Instance;
    }

    /**
     * 该用户是否已经退出登录
     */
    private boolean isLogout;

    /**
     * 构造方法
     */
    private LoginStatusManager() {

    }

    /**
     * 标记用户是否退出登录
     * @param isLogout
     */
    public void setLogout(boolean isLogout) {
        this.isLogout = isLogout;
    }

    /**
     * 该用户是否已经退出登录
     * @return
     */
    public boolean isLogout() {
        return isLogout;
    }
}
