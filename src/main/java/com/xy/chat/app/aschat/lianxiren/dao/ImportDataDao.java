package com.xy.chat.app.aschat.lianxiren.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, per user, that the first-login import of friends and groups has finished. Kept in its
 * own preferences file, so clearing the login data does not make the next login import again.
 */
public class ImportDataDao {

    private static ImportDataDao instance;

    private final SharedPreferences preferences;

    private ImportDataDao(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("import_data", Context.MODE_PRIVATE);
    }

    public static synchronized ImportDataDao getInstance(Context context) {
        if (instance == null) {
            instance = new ImportDataDao(context);
        }
        return instance;
    }

    public boolean checkIfImported(long userId) {
        return preferences.getBoolean(String.valueOf(userId), false);
    }

    public void setImported(long userId) {
        preferences.edit().putBoolean(String.valueOf(userId), true).apply();
    }
}
