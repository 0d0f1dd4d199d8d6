package com.xy.chat.app.aschat.dao;

import android.app.Activity;

import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.manager.StoragePathManager;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import org.robolectric.Robolectric;

/** Logs a user in for the DAO tests the way the login screens do: prefs, storage, the user's database. */
public final class UserDatabase {

    public static Activity login(long userId) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationContext.setCurrentActivity(activity);
        MySharedPreferences.saveLoginInfo("{\"userId\":" + userId + "}", activity);
        StoragePathManager.init(activity);
        DatabaseHelperManager.init(activity);
        Manager.getInstance().initDaos(userId);
        return activity;
    }

    /** A friend as the server describes one. */
    public static Lianxiren contact(long id, String name) {
        Lianxiren lianxiren = new Lianxiren();
        lianxiren.setLianxirenId(id);
        lianxiren.setLianxirenName(name);
        lianxiren.setFriend(true);
        return lianxiren;
    }

    private UserDatabase() {
    }
}
