/*
 * Singleton that owns the single open per-user DatabaseHelper. init must run once with a Context
 * before getInstance returns non-null. openDatabaseUser closes any previous helper and opens the
 * file for the given id under the app's databases directory. closeDatabaseUser or destroy releases
 * it, and every method that touches the helper is synchronized on the manager.
 */
package com.xy.chat.app.aschat.dao;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class DatabaseHelperManager {
    private static final String TAG = DatabaseHelperManager.class.getSimpleName();

    private Context context;

    /**
     * 全局共享的数据库LINK变量，登录后创建，退出后销毁
     */
    private DatabaseHelper databaseUser = null;

    private static DatabaseHelperManager instance = null;

    /**
     * 构造函数
     *
     * @param context 环境上下文
     */
    private DatabaseHelperManager(Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context is null");
        }

        this.context = context;
    }

    /**
     * Later calls keep the first instance and ignore their context.
     */
    public synchronized static void init(Context context) {
        if (null == instance) {
            instance = new DatabaseHelperManager(context);
        }
    }

    /**
     * 销毁
     */
    public void destroy() {
        closeDatabaseUser();
    }

    /**
     * 单例
     */
    public static DatabaseHelperManager getInstance() {
        return instance;
    }

    /**
     * 获取当前用户的数据库
     */
    public synchronized DatabaseHelper getDatabaseUser() {
        return this.databaseUser;
    }

    /**
     * 打开当前用户的数据库
     *
     * @param staffId 当前用户id，登录后调用
     */
    public synchronized void openDatabaseUser(long staffId) {
        // Ids of zero or below throw before the current database is closed.
        if (0 >= staffId) {
            throw new IllegalArgumentException("指定用户");
        }

        // Closing first keeps at most one user database open when switching users.
        this.closeDatabaseUser();
        this.databaseUser = new DatabaseHelper(this.context, getDatabaseDir(this.context), staffId);
    }

    /**
     * 关闭当前用户的数据库
     */
    public synchronized void closeDatabaseUser() {
        if (null != this.databaseUser) {
            this.databaseUser.close();
            this.databaseUser = null;
        }
    }

    /**
     * 获取数据库文件所在目录
     *
     * @param context 环境上下文
     * @return 数据库文件目录
     */
    public String getDatabaseDir(Context context) {
        File file = context.getExternalFilesDir(null);
        // Takes the parent of the app's external files directory and adds /databases, so
        // /a/b/files gives /a/b/databases.
        String path = file.getPath().substring(0, file.getPath().lastIndexOf("/")) + "/databases";
        Log.i(TAG, "数据库文件：" + path);
        return path;
    }
}
