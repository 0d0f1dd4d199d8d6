/*
 * Process-wide singleton over Android SharedPreferences files, each picked by name and opened in
 * private mode on every call. init has to supply a Context before any other method runs, and
 * destroy clears it again. Strings are stored as small JSON objects that hold the value and, when
 * asked, a creation time and a lifetime in milliseconds; getString checks that lifetime and
 * removes entries that have expired. Floats and longs are stored directly and read back with 0 as
 * the default. Every write goes through apply, which updates memory at once and writes to disk in
 * the background.
 */
package com.rallarix.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sp存储器管理器
 * 注意：不能保证SharedPreferences内容一定被保存
 */
public class SharedPreferencesManager {
    private final static String TAG = SharedPreferencesManager.class.getSimpleName();
    private static final SharedPreferencesManager INSTANCE = new SharedPreferencesManager();

    private SharedPreferencesManager() {
    }

    /**
     * @return 获得单例
     */
    public static SharedPreferencesManager getInstance() {
        return INSTANCE;
    }

    /**
     * Every accessor dereferences this field, so it must be set by init before use; destroy sets
     * it back to null.
     */
    private Context context;

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context) {
        Log.d(TAG, "初始化SharedPreferencesManager");
        this.context = context;
    }

    /**
     * 销毁
     */
    public void destroy() {
        Log.d(TAG, "销毁SharedPreferencesManager");
        this.context = null;
    }

    /**
     * 判断指定key是否存在于指定名称的shared preferences中
     *
     * @param spName
     * @param key
     * @return
     */
    public boolean contains(String spName, String key) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    /**
     * 保存字符串
     *
     * @param spName
     * @param key
     * @param value
     */
    public void putString(String spName, String key, String value) {
        // -1 stores the value without createTime and timeout, so the entry does not expire.
        putString(spName, key, value, -1);
    }

    /**
     * 保存字符串
     *
     * @param spName
     * @param key
     * @param value
     * @param validTime 有效期时长，单位：毫秒；如果小于等于0表示不设置有效期
     */
    public void putString(String spName, String key, String value, int validTime) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("value", value);
            // Example: validTime 60000 saved at time T stores value, createTime T and timeout
            // 60000, and getString returns the value until T + 60000 ms.
            if (validTime > 0) {
                jsonObject.put("createTime", new Date().getTime());
                jsonObject.put("timeout", validTime);
            }

            SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, jsonObject.toString());
            editor.apply();
        } catch (JSONException e) {
        }

    }

    /**
     * 获取字符串
     *
     * @param spName
     * @param key
     * @return
     */
    public String getString(String spName, String key) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        // Values written by putString are JSON text. A raw string stored under the same key by
        // other code fails to parse and comes back as null.
        String jsonString = sp.getString(key, null);
        if (jsonString == null) {
            return null;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            // Expiry is checked only when both fields are present. Entries saved without a
            // lifetime skip this block.
            if (jsonObject.has("createTime") && jsonObject.has("timeout")) {
                long createTime = jsonObject.getLong("createTime");
                long timeout = jsonObject.getLong("timeout");
                // Example: createTime 1000 and timeout 500 count as expired from time 1500 on, the
                // bound itself included.
                if (new Date().getTime() >= createTime + timeout) {
                    // 已过期，删除并返回null
                    remove(spName, key);
                    return null;
                }
            }
            // Android's JSONObject.put drops the key when the value is null, so a stored null ends
            // up here and reads back as null instead of throwing.
            if (!jsonObject.has("value")) {
                return null;
            }
            return jsonObject.getString("value");
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * 删除SharedPreferences
     *
     * @param spName
     * @param key
     */
    public void remove(String spName, String key) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.remove(key);
        e.apply();
    }

    /**
     * 保存浮点数
     *
     * @param spName
     * @param key
     * @param value
     */
    public void putFloat(String spName, String key, float value) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putFloat(key, value);
        e.apply();
    }

    /**
     * 获得浮点数
     *
     * @param spName
     * @param key
     * @return
     */
    public float getFloat(String spName, String key) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        // A missing key also returns 0, so a stored 0 looks the same as no entry; contains tells
        // the two apart.
        return sp.getFloat(key, 0);
    }

    /**
     * 保存长整型
     *
     * @param spName
     * @param key
     * @param value
     */
    public void putLong(String spName, String key, long value) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putLong(key, value);
        e.apply();
    }

    /**
     * 获取长整型
     *
     * @param spName
     * @param key
     * @return
     */
    public long getLong(String spName, String key) {
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        // As with getFloat, a missing key and a stored 0 both return 0.
        return sp.getLong(key, 0);
    }
}
