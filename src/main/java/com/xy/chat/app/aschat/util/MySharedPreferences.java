/*
 * Keeps login data, per-user speakerphone mode, the SIP session id and general key/value entries
 * in one private SharedPreferences file. Login data is stored as a single JSON string under
 * "loginInfo", with a "createTime" stamp added on save; getToken, getCreateTime and getUserId
 * parse it again on every call. setValue wraps any string in a JSON object, optionally with an
 * expiry, and getValue unwraps it, deleting expired entries as it reads. increase builds an
 * expiring counter on top of that pair.
 */
package com.xy.chat.app.aschat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从SharedPreferences中获取SharedPreferences.
 * 
 */
public class MySharedPreferences {
	/**
	 * Log tag shared by every error log in this class.
	 */
	private static final String TAG=MySharedPreferences.class.getSimpleName();
	/** 
	 * 获取名为 "date" 的私有 SharedPreferences。
	 * @param context 上下文
	 */
	public static SharedPreferences share(Context context) {
		// Every accessor goes through here, so all keys in this class share the single file named
		// "date".
		return context.getSharedPreferences("date",Context.MODE_PRIVATE);
	}


	/**
	 * saveLoginInfo writes createTime in this pattern and getCreateTime parses it back with the
	 * same pattern, so the two stay in step and the stamp has second precision.
	 */
	private static final String PatternDate="yyyy-MM-dd HH:mm:ss";


	/**
	 * 在SharedPreferences中以JSON字符串保存登录信息，并写入当前时间作为createTime。
	 * @param info JSON字符串。
	 * @param context 当前上下文。
	 * @return 写入是否成功。
	 */
	public static boolean saveLoginInfo(String info,Context context) {
		JSONObject json;
		try {
			// info must be the text of a JSON object. Otherwise a JSONException is logged, false
			// is returned and nothing is written.
			json=new JSONObject(info);
			// Any createTime already present in info is replaced by the current time.
			json.put("createTime", DateFormatUtils.format(new Date(), PatternDate));
			info=json.toString();
			SharedPreferences.Editor editor=share(context).edit();
			editor.putString("loginInfo", info);
			// commit writes synchronously and its boolean becomes the result.
			return editor.commit();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(),e);
			return false;
		}

	}
	
	/**
	 * 获取登录信息中的token。
	 * @param context 上下文。
	 * @return 登录token值，没有取到则返回null。
	 */
	public static String getToken(Context context) {
		// A missing key and an empty string are both treated as "not logged in".
		String info=share(context).getString("loginInfo", null);
		if(TextUtils.isEmpty(info))
			return null;
		else {
			try {
				JSONObject json=new JSONObject(info);
				// A login JSON without "token" throws here and ends in the catch, which returns
				// null.
				return json.getString("token");
			} catch (JSONException e) {
				return null;
			}
		}
	}

	/**
	 * 获取登录信息中的生成日期数据。
	 * @param context 上下文。
	 * @return 登录信息生成可能值，没有则返回null。
	 */
	public static Date getCreateTime(Context context) {
		String info=share(context).getString("loginInfo", null);
		if(TextUtils.isEmpty(info))
			return null;
		else {
			try {
				JSONObject json=new JSONObject(info);
				// A missing createTime throws and is caught. A present but empty one returns null
				// below. Any other text is parsed with PatternDate, and a ParseException also
				// yields null.
				String value=json.getString("createTime");
				if(StringUtils.isEmpty(value))
					return null;
				else
					return DateUtils.parseDate(value, new String[]{PatternDate});
			} catch (JSONException | ParseException e) {
				Log.e(TAG, e.getMessage(),e);
				return null;
			}
		}
	}
	
	/**
	 * 获取登录信息中的userID。
	 * @param context 上下文。
	 * @return userID 值，没有取到则返回0。
	 */
	public static long getUserId(Context context) {
		String info=share(context).getString("loginInfo", null);
		if(TextUtils.isEmpty(info))
			return 0;
		else {
			try {
				JSONObject json=new JSONObject(info);
				// No stored login, a missing userId or a non-numeric userId all give 0. Callers
				// such as the speakerphone methods then use 0 as the id.
				return json.getLong("userId");
			} catch (JSONException e) {
				return 0;
			}
		}
	}
	
	
	/**
	 * 清除登录信息。
	 * @param context
	 */
	public static void delteToken(Context context) {
		// The whole login JSON goes, so getToken, getCreateTime and getUserId afterwards return
		// null, null and 0.
		SharedPreferences.Editor editor=share(context).edit();
		editor.remove("loginInfo");
		editor.commit();
	}
	
	 public static boolean getBuyStatus(Context context){
			// Gives false when "isBuy" has never been written.
			return share(context).getBoolean("isBuy",false);
	 }
	 
	 //按用户保存扬声器播放状态
	public static void setVoicePlayMode(Context context,boolean speakerphoneOn){
		 SharedPreferences.Editor editor=share(context).edit();
		 // The key is suffixed with the current user id. Without login data the id is 0, so the
		 // key becomes "speakerphoneOn0".
		 editor.putBoolean("speakerphoneOn" + getUserId(context), speakerphoneOn);
		 editor.commit();
	 }
	    

	 public static boolean getVoicePlayMode(Context context){
		 long userId=getUserId(context);
		 // Defaults to true, so the speakerphone counts as on until this user has stored false.
		 return share(context).getBoolean("speakerphoneOn" + userId,true);
	 }
	 
	 public static void setSipSessionId(Context context,String sid){
			SharedPreferences.Editor editor=share(context).edit();
			editor.putString("sipSessionId", sid);
			editor.commit();
	 }
	 
	 public static String getSipSessionId(Context context){
		 // Null until setSipSessionId has stored a value.
		 return share(context).getString("sipSessionId",null);
	 }

	 public static void setValue(Context context,String key,String value){
			// -1 fails the timeout > 0 test in the overload, so the entry gets no expiry.
			setValue(context, key, value, -1);
	 }
			 
	 public  static void setValue(Context context,String key,String value,long timeout){
		 if(key==null)throw new IllegalArgumentException("key is null");
		 try {
			 JSONObject json=new JSONObject();
			 json.put("value", value);
			 // Only a positive timeout adds the expiry fields. It is in milliseconds, because
			 // getValue compares it against Date.getTime(): 60000 expires the entry one minute
			 // after this write.
			 if(timeout>0){
				 json.put("createTime", (new Date()).getTime());
				 json.put("timeout", timeout);
			 }
			 String str=json.toString();
			 SharedPreferences.Editor editor=share(context).edit();
			 editor.putString(key, str);
			 // apply writes asynchronously, unlike the commit used for login data, but getValue
			 // sees the new value at once.
			 editor.apply();
		 } catch (JSONException e) {
			Log.e(TAG, e.getMessage(),e);
		 }
	 }
	 
	 public static String getValue(Context context,String key){
		 if(key==null)throw new IllegalArgumentException("key is null");
		 String value=share(context).getString(key, null);
		 if(value==null)return null;
		 try{
			 JSONObject json=new JSONObject(value);
			 // Entries written without a timeout lack both fields and never expire.
			 if(json.has("createTime")&&json.has("timeout")){
				 long date=json.getLong("createTime");
				 long timeout=json.getLong("timeout");
				 Date now=new Date();
				 // With createTime T and timeout 60000, a read at T+60000 or later deletes the
				 // entry and returns null. Expired entries are therefore removed lazily, on read.
				 if(now.getTime()>=date+timeout){
					 remove(context, key);
					 return null;
				 }
			 }
			 // A null value passed to setValue leaves no "value" field in the JSON, so reading it
			 // back gives null.
			 if(json.has("value"))
				return json.getString("value");
			 else
				 return null;
			
		 } catch (JSONException e) {
				Log.e(TAG, e.getMessage(),e);
		 }
		 
		 // Reached only when the stored text is not a JSON object, for example a plain string
		 // written under this key by other code. That raw string is returned as is.
		 return value;
	 }
	 
	 
	 public static void remove(Context context,String key){
		 if(key==null)throw new IllegalArgumentException("key is null");
		 SharedPreferences.Editor editor=share(context).edit();
		 editor.remove(key);
		 editor.apply();
	 }
	 
	 public static int increase(Context context,String key,int timeout){
		 // A missing or expired entry yields null, so counting restarts at 1.
		 String value=getValue(context, key);
		 int n=1;
		 if(!StringUtils.isEmpty(value)){
			  // The stored value must be decimal integer text, or parseInt throws a
			  // NumberFormatException to the caller.
			  n=Integer.parseInt(value)+n;
		 }
		 // Each increment writes a fresh createTime, so the timeout counts from the latest call.
		 // With timeout 60000, calls every 30 seconds keep the counter alive indefinitely.
		 setValue(context, key, String.valueOf(n), timeout);
		 return n;
	 }
	 
}
