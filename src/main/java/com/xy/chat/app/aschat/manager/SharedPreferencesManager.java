/*
 * Wraps Android SharedPreferences in a singleton that needs init(context) before any other call,
 * because every method opens the named file through that context; after destroy() clears it, calls
 * throw NullPointerException. Strings are stored as a small JSON object with an optional lifetime,
 * so getString expires them lazily on read, while floats and longs are stored as they are. Writes
 * use apply(), so they are written to disk asynchronously.
 */
package com.xy.chat.app.aschat.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 保存键值对数据
 *
 */
public class SharedPreferencesManager {
    private static final Logger logger = LoggerFactory.getLogger(SharedPreferencesManager.class);

    private static final SharedPreferencesManager INSTANCE = new SharedPreferencesManager();

    private SharedPreferencesManager() {
    }

    private Context context;

    public static SharedPreferencesManager getInstance() {
        return INSTANCE;
    }

    public void init(Context ctx) {
        logger.info("初始化SharedPreferencesManager");
        this.context = ctx;
    }

    public void destroy() {
        logger.info("销毁SharedPreferencesManager");
        this.context = null;
    }

    public boolean contains(String name, String key) {
        return this.context.getSharedPreferences(name, Context.MODE_PRIVATE).contains(key);
    }

    public void putString(String name, String key, String value) {
        this.putString(name, key, value, -1);
    }

    /**
     * expirationDate is a lifetime in milliseconds, because getString adds it to a millisecond
     * timestamp; zero or negative stores no expiry. For example, a lifetime of 60000 writes
     * {"value":"v","createTime":now,"timeout":60000}.
     */
    public void putString(String name, String key, String value, int expirationDate) {
        try {
            JSONObject json = new JSONObject();
            json.put("value", value);
            if (expirationDate > 0) {
                json.put("createTime", new Date().getTime());
                json.put("timeout", expirationDate);
            }

            SharedPreferences preferences = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, json.toString());
            editor.apply();
        } catch (JSONException ex) {

        }
    }

    public String getString(String name, String key) {
        SharedPreferences preferences = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
        String result = preferences.getString(key, null);
        // A missing key returns null without parsing.
        if (result == null) return null;
        try {
            JSONObject json = new JSONObject(result);
            if (json.has("createTime") && json.has("timeout")) {
                long createTime = json.getLong("createTime");
                long timeout = json.getLong("timeout");
                long currentTime = new Date().getTime();
                // Example: createTime 1000 and timeout 500 still return the value at time 1499; at
                // 1500 the entry is removed and null is returned.
                if (currentTime >= createTime + timeout) {
                    this.remove(name, key);
                    return null;
                }
            }

            // A null value was never stored, because JSONObject.put with null removes the key, so
            // such entries read as null.
            if (json.has("value")) {
                return json.getString("value");
            } else {
                return null;
            }
        } catch (JSONException e) {
            // Text under the key that is not this JSON form also reads as null.
            return null;
        }
    }

    public void remove(String name, String key) {
        SharedPreferences preferences = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public void putFloat(String name, String key, float value) {
        SharedPreferences preferences = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);

        editor.apply();
    }

    public float getFloat(String name, String key) {
        SharedPreferences preferences = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // A missing key reads as 0, the same as a stored zero.
        return preferences.getFloat(key, 0.0f);
    }

    public void putLong(String name, String key, long value) {
        SharedPreferences preferences = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public long getLong(String name, String key) {
        SharedPreferences preferences = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // A missing key reads as 0, the same as a stored zero.
        return preferences.getLong(key, 0L);
    }
}
