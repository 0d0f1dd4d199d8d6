package com.xy.chat.app.aschat.lianxiren.event;

import com.xy.chat.app.aschat.event.Event;

/**
 * 从OSS上下载头像事件。
 * 
 */
public class DownloadAvatarFromOssEvent extends Event {

	/**
	 * 联系人Id。
	 */
	public long	lianxirenId;

	/**
	 * 头像在OSS上的URL。
	 */
	public String avatarOssUrl;

	/**
	 * OSS上头像版本号。
	 */
	public int version;

}
