package com.xy.chat.app.aschat.lianxiren.event;

import com.xy.chat.app.aschat.event.Event;

/**
 * 下载头像完成事件。
 * 
 */
public class DownloadAvatarCompleteEvent extends Event {

	/**
	 * 联系人Id。
	 */
	public long	lianxirenId;

	/**
	 * 头像存储路径。
	 */
	public String avatarStoragePath;

}
