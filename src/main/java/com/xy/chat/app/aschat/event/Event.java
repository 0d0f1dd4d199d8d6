/*
 * Base for event objects, with an extra key-value map that is created lazily and synchronized; get
 * returns null until something is put.
 */
package com.xy.chat.app.aschat.event;

import com.alibaba.fastjson.JSONObject;

public abstract class Event {
	
	private JSONObject ext;
	
	public synchronized void put(String key, Object value){
		if(ext==null){
			ext = new JSONObject();
		}
		this.ext.put(key, value);
	}

	public synchronized Object get(String key){
		if(ext == null) return null;
		return ext.get(key);
	}
	
	
}
