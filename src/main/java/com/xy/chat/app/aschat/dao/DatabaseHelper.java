/*
 * Opens either the shared common SQLite file or a per-user file through ORMLite, and picks the
 * create and upgrade logic from the file name. The constructor builds the path. onCreate and
 * onUpgrade then check whether that name ends with the common name. If it does, they call the
 * common hooks, which take no action. Otherwise they call the per-user hooks, which create five
 * tables or add columns step by step up to the current version.
 */
package com.xy.chat.app.aschat.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupMemberRelations;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageSummary;

import java.sql.SQLException;

public final class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Suffix that onCreate and onUpgrade test the database name against to tell the common file
     * from per-user files.
     */
    private static final String DatabaseCommon = "chat-common";

    /**
     * A per-user file name is this prefix followed by the user id, so user 42 gets
     * chat-specific-42.
     */
    public static final String DatabaseSpecificPrefix = "chat-specific-";

    /**
     * Passed to the open helper; an existing file with a lower stored number goes through
     * onUpgrade with its old number, so each increase needs a matching oldVersion step in
     * onUpgradeDatabaseSpecific.
     */
    private static final int DatabaseVersion = 5;

    /**
     * <p>Title 私有库建表</p>
     */
    private void onCreateDatabaseSpecific(SQLiteDatabase db,
                                          ConnectionSource connectionSource) {
        // Any SQLException is rethrown unchecked, so a failed table creation makes opening the
        // database fail.
        try {
            TableUtils.createTable(connectionSource, Message.class);
            TableUtils.createTable(connectionSource, Lianxiren.class);
            TableUtils.createTable(connectionSource, MessageSummary.class);
            TableUtils.createTable(connectionSource, ChatGroup.class);
            TableUtils.createTable(connectionSource, ChatGroupMemberRelations.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void onUpgradeDatabaseSpecific(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {

            // Each step runs for every file older than its version, so an upgrade from 1 to 5 runs
            // them all in order.
            if (oldVersion < 2) { // 群新增type字段
                db.execSQL("alter table `t_chat_group` add column `type` int default 0");
            }
            if (oldVersion < 3) { // 联系人新增remarkPhone字段
                db.execSQL("alter table `t_lianxiren` add column `remarkPhone` varchar(20) default null");
            }
            // A file at version 3 skips the first two steps and runs only this block and the
            // version 5 block.
            if (oldVersion < 4) {
                db.execSQL("alter table `t_lianxiren` add column `notNotify` SMALLINT default 0");
                db.execSQL("alter table `t_lianxiren` add column `isBlackList` SMALLINT default 0");
                db.execSQL("alter table `t_lianxiren` add column `extendVersion` int default 0");
                db.execSQL("alter table `t_chat_group` add column `notNotify` SMALLINT default 0");
                db.execSQL("alter table `t_chat_group` add column `extendVersion` int default 0");
            }
            if (oldVersion < 5) {

                db.execSQL("alter table `t_lianxiren` add column `remarkVersion` int default 0");
            }
        } catch (Exception ex) {
            // The error is printed and then rethrown, so the open fails and the upgrade is not
            // recorded as done.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Both common-file hooks take no action, so the common file gets no tables and no migrations.
     */
    private void onCreateDatabaseCommon(SQLiteDatabase db,
                                        ConnectionSource connectionSource) {
    }

    private void onUpgradeDatabaseCommon(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }


    /**
     * 公共库
     */
    public DatabaseHelper(Context context, String databasePath) {
        // Joins directory and common name with exactly one slash, so /data/db and /data/db/ both
        // give /data/db/chat-common; a null directory passes an empty name instead.
        super(context, (databasePath == null) ? "" :
                ((!databasePath.endsWith("/")) ?
                        (databasePath + "/" + DatabaseCommon) :
                        (databasePath + DatabaseCommon)), null, DatabaseVersion);
    }

    /**
     * 私有库
     */
    public DatabaseHelper(Context context, String databasePath, long userId) {

        // Same slash handling with the user id appended: /data/db and id 7 give
        // /data/db/chat-specific-7.
        super(context, (databasePath == null) ? "" :
                ((!databasePath.endsWith("/")) ?
                        (databasePath + "/" + DatabaseSpecificPrefix) + userId :
                        (databasePath + DatabaseSpecificPrefix) + userId), null, DatabaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Only the common file matches this suffix test, because per-user names end in the numeric
        // id.
        if (this.getDatabaseName().endsWith(DatabaseCommon)) {
            onCreateDatabaseCommon(db, connectionSource);
        } else {
            onCreateDatabaseSpecific(db, connectionSource);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        if (this.getDatabaseName().endsWith(DatabaseCommon)) {
            onUpgradeDatabaseCommon(db, connectionSource, oldVersion, newVersion);
        } else {
            onUpgradeDatabaseSpecific(db, connectionSource, oldVersion, newVersion);
        }
    }
}
