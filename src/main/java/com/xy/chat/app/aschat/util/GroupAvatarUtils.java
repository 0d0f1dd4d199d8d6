/*
 * Builds a grid avatar for a chat group from the thumbnails of up to nine members, stores it in
 * the shared bitmap LruCache and shows it in an ImageView. cacheGroupAvatarByGroupId looks up
 * member ids and their thumbnail paths, records the member count in MySharedPreferences under the
 * group id, then composes the bitmap on a worker thread and hands it to the UI thread.
 * loadGroupAvatar reads that stored count back and compares it with the current member count to
 * decide between rebuilding and showing a bitmap the caller already holds.
 */
package com.xy.chat.app.aschat.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.xy.chat.app.aschat.cache.Manager;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 获取群头像工具类
 *
 */
public class GroupAvatarUtils {
	/**
	 * Resolved once when the class initializes and shared by every call.
	 */
	private static LruCache<String, Bitmap> lruCache = Manager.getInstance().getBitmapCache();
	private static ChatGroupDao chatGroupDao = com.xy.chat.app.aschat.dao.Manager.getInstance().getChatGroupDao();
	private static LianxirenDao lianxirenDao = com.xy.chat.app.aschat.dao.Manager.getInstance().getLianxirenDao();

	/**
	 * The cache key is this prefix followed by the id, so group 42 is cached as "group42".
	 */
	public static String cacheKeyPrefix = "group";

	/**
	 * 根据群id缓存群头像并显示到ImageView
	 */
	public static void cacheGroupAvatarByGroupId(long groupId, ImageView imageView) {
		// A non-positive id does no work and leaves the view unchanged.
		if (groupId <= 0) {
			return;
		}
		try {
			List<Long> memberIds = chatGroupDao.queryMemberIdsByGroupId(groupId);//所有群成员id
			int memberLen = memberIds.size();
			List<Long> checkedMemberIds = memberIds;
			// Only the first nine ids in DAO order feed the grid, but memberLen keeps the full
			// count, and that full count is what gets stored below.
			if (memberLen > 9) {
				checkedMemberIds = memberIds.subList(0, 9);//取前9个群成员
			}

			List<String> cachedMemberAvatars = new ArrayList<>();
			for (Long memberId : checkedMemberIds) {
				Lianxiren lianxiren = lianxirenDao.getByLianxirenId(memberId);
				String avatarThumbnailPath = lianxiren.getAvatarThumbnailPath();

				// Paths with this prefix are replaced by the local file <avatar storage
				// dir>/<contactId>_avatar.jpg; blank and other paths are passed on as they are.
				if (!StringUtils.isBlank(avatarThumbnailPath) && avatarThumbnailPath.startsWith("obs-default-epu-")) {
					avatarThumbnailPath = FileUtils.getAvatarStoragePath(ApplicationContext.getCurrentActivity()) + File.separator + lianxiren.getLianxirenId() + "_avatar.jpg";
				}

				cachedMemberAvatars.add(avatarThumbnailPath);
			}

			Activity activity = ApplicationContext.getCurrentActivity();
			// The full member count is saved as text under the group id; loadGroupAvatar compares
			// it with the live count to detect membership changes.
			MySharedPreferences.setValue(activity, "" + groupId, "" + memberLen);
			// Decoding and composing the member bitmaps runs off the UI thread, using the activity
			// that was current when this method was called.
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<Bitmap> bitmapList = PortraitBitmapUtil.generateBitmapList(activity, cachedMemberAvatars, null);
					final Bitmap combineBitmap = PortraitBitmapUtil.getCombineBitmaps(bitmapList);//宫格图

					// The grid is put in the cache before it is shown, so later lookups by
					// "group"+groupId find it even if the view is gone.
					lruCache.put(cacheKeyPrefix + groupId, combineBitmap);//添加到缓存

					// The ImageView may only be touched on the UI thread, so the finished bitmap
					// is posted there.
					activity.runOnUiThread(new Runnable() {//主线程显示宫格图
						@Override
						public void run() {
							// A null view lets callers use this method only to fill the cache.
							if (imageView != null) {
								imageView.setImageBitmap(combineBitmap);
							}
						}
					});
				}
			}).start();

		} catch (Exception e) {
			//查询群成员或联系人出错时忽略
		}
	}

	/***以方正队列头像作为群头像进行显示***/
	public static void loadGroupAvatar(long groupId, ImageView chatGroupAvatarView, Bitmap groupAvatarBitmap) {
		// With no stored count nothing happens at all; e.g. stored "5" with 6 members now triggers
		// a rebuild, while stored "5" with 5 members shows the supplied bitmap.
		try {
			List<Long> memberIds = chatGroupDao.queryMemberIdsByGroupId(groupId);//所有群成员id
			String value = MySharedPreferences.getValue(ApplicationContext.getCurrentActivity(), "" + groupId);
			if (!StringUtils.isBlank(value)) {
				int memberLen = Integer.parseInt(value);
				if (memberIds.size() != memberLen) {
					cacheGroupAvatarByGroupId(groupId, chatGroupAvatarView);
				} else {
					if (chatGroupAvatarView != null) {
						chatGroupAvatarView.setImageBitmap(groupAvatarBitmap);
					}
				}
			}
		} catch (Exception e) {
			// A bad stored value or a DAO error is printed and the view is left unchanged.
			e.printStackTrace();
		}
	}
}
