/*
 * Stores contact rows through ORMLite in the per-user database that DatabaseHelperManager
 * supplies, and every method reaches it through getDao. Batch insert skips contacts whose
 * lianxirenId is already stored and attaches an avatar thumbnail to each new one. A thumbnail with
 * the remote-key prefix is kept as the path and announced on EventBus for download; any other
 * thumbnail is Base64-decoded into a file in the avatar directory. Most updates target rows by
 * lianxirenId and write only the columns they name, so other columns keep their stored values.
 * Removing a contact clears its message summaries and messages first, then deletes or un-friends
 * the row depending on group membership.
 */
package com.xy.chat.app.aschat.lianxiren.dao;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.DatabaseHelper;
import com.xy.chat.app.aschat.dao.DatabaseHelperManager;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.lianxiren.event.DownloadAvatarFromOssEvent;
import com.xy.chat.app.aschat.manager.StorageManager;
import com.xy.chat.app.aschat.manager.StoragePathManager;
import com.xy.chat.app.aschat.util.Base64Utils;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class LianxirenDao {
	
	private static final String TAG = Lianxiren.class.getSimpleName();
	
	/**
	 * Inserts only contacts whose lianxirenId has no stored row; stored ones are skipped, not
	 * refreshed. For example, with input ids [5, 5, 7] and 7 already stored, the lookup asks for
	 * [5, 7] and both entries with id 5 reach createOrUpdate. Empty or null input returns before
	 * any database access.
	 */
	public void add(List<Lianxiren> lianxirens) throws SQLException {
		
		if (lianxirens == null || lianxirens.size() == 0) {
			return;
		}
		
		
		// Distinct ids keep the IN clause free of repeated values; the linear contains check is
		// quadratic, which matters only for very large batches.
		List<Long> userIds = new ArrayList<>();
		for(Lianxiren lianxiren : lianxirens){
			long lianxirenId = lianxiren.getLianxirenId();
			if (userIds.contains(lianxirenId)) continue;
			userIds.add(lianxirenId);
		}
		
		Map<Long, Lianxiren> exists = queryByUserIds(userIds);
		
		
		List<Lianxiren> adds = new ArrayList<>();
		for(Lianxiren lianxiren : lianxirens){
			long lianxirenId = lianxiren.getLianxirenId();
			
			// queryByUserIds returns null rather than an empty map when nothing is stored, so the
			// null check lets every entry through in that case.
			if (exists != null && exists.containsKey(lianxirenId)) continue;
			
			adds.add(lianxiren);
		}
		
		if (adds.size() <= 0) return;
		
		Dao<Lianxiren, Integer> dao = getDao();
		
		// Read once for the whole batch, since every generated file lands in the same directory.
		String avatarDirectoryPath = StoragePathManager.getInstance().getAvatarDirectory();
		
		for(Lianxiren lianxiren : adds){
			
			String avatarThumbnail = lianxiren.getAvatarThumbnail();
			
			// A thumbnail with this prefix is a remote key: the path column holds the key itself,
			// and the event carries contact id, key and version so a subscriber can fetch the
			// image.
			if (avatarThumbnail != null && avatarThumbnail.startsWith("obs-default-epu-")) {
				
				lianxiren.setAvatarThumbnailPath(avatarThumbnail);
				
				{
					DownloadAvatarFromOssEvent event = new DownloadAvatarFromOssEvent();
					event.lianxirenId = lianxiren.getLianxirenId();
					event.avatarOssUrl = avatarThumbnail;
					event.version = lianxiren.getVersion();
					EventBus.getDefault().post(event);
				}
				
			}else{
				
				// A missing thumbnail or a null decode result becomes a zero-length file, so every
				// contact without a remote key still gets a file path.
				byte[] avatarThumbnailData = null;
				if (!TextUtils.isEmpty(avatarThumbnail)) {
					avatarThumbnailData = Base64Utils.decode(avatarThumbnail);
				}
				if(avatarThumbnailData==null){
					avatarThumbnailData = new byte[0];
				}
				
				// A random name per contact keeps files from overwriting one another within and
				// across batches.
				String avatarName = UUID.randomUUID().toString();
				String avatarThumbnailPath = avatarDirectoryPath + File.separator + avatarName;
				// A write failure is only logged; the path stays unset and the contact is still
				// saved below.
				try {
					StorageManager.getInstance().write(new File(avatarThumbnailPath), avatarThumbnailData);
					lianxiren.setAvatarThumbnailPath(avatarThumbnailPath);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				
			}
			
			
			// createOrUpdate decides by the Integer primary key id, not by lianxirenId.
			dao.createOrUpdate(lianxiren);
		}
		
		
	}
	
	/**
	 * Returns null for a non-positive id without touching the database; otherwise the first
	 * matching row or null.
	 */
	public Lianxiren getById(int id) throws SQLException {
		if (id <= 0) return null;
		Dao<Lianxiren, Integer> dao = getDao();
		QueryBuilder<Lianxiren, Integer> builder = dao.queryBuilder();
		builder.where().eq("id", id);
		Lianxiren lianxiren = builder.queryForFirst();
		return lianxiren;
	}
	
	/**
	 * Same contract as getById, but matched on lianxirenId, the key most other methods here use.
	 */
	public Lianxiren getByLianxirenId(long lianxirenId) throws SQLException {
		if (lianxirenId <= 0) return null;
		Dao<Lianxiren, Integer> dao = getDao();
		QueryBuilder<Lianxiren, Integer> builder = dao.queryBuilder();
		builder.where().eq("lianxirenId", lianxirenId);
		Lianxiren lianxiren = builder.queryForFirst();
		return lianxiren;
	}

	public long countFriends() throws SQLException{
		Dao<Lianxiren, Integer> dao = getDao();
		QueryBuilder<Lianxiren, Integer> builder = dao.queryBuilder();
		builder.where().eq("friend", true);
		long count = builder.countOf();
		return count;
	}

	/**
	 * Only the lianxirenId column is selected, so other fields of the loaded objects stay unset.
	 * Returns null, never an empty list, when no friend rows match; unlike queryFriendIds, it
	 * keeps rows of every uniqueIdentifier.
	 */
	public List<Long> queryFriendIds2(long exceptLianxirenId) throws SQLException {
		Dao<Lianxiren, Integer> dao = getDao();
		QueryBuilder<Lianxiren, Integer> builder = dao.queryBuilder();
		builder.selectColumns("lianxirenId");
		builder.where().eq("friend", true).and().ne("lianxirenId", exceptLianxirenId);
		List<Lianxiren> lianxirens = builder.query();
		if (lianxirens != null && lianxirens.size() > 0) {
			List<Long> userIds = new ArrayList<>();
			for(Lianxiren lianxiren : lianxirens){
				long lianxirenId = lianxiren.getLianxirenId();
				if (userIds.contains(lianxirenId)) continue;
				userIds.add(lianxirenId);
			}

			return userIds;
		}
		return null;
	}
	
	public List<Long> queryFriendIds(long exceptLianxirenId) throws SQLException {
		Dao<Lianxiren, Integer> dao = getDao();
		QueryBuilder<Lianxiren, Integer> builder = dao.queryBuilder();
		builder.selectColumns("lianxirenId");
		// Also drops rows whose uniqueIdentifier equals this literal.
		builder.where().eq("friend", true).and().ne("lianxirenId", exceptLianxirenId).and().ne("uniqueIdentifier", "Azp");
		List<Lianxiren> lianxirens = builder.query();
		if (lianxirens != null && lianxirens.size() > 0) {
			List<Long> userIds = new ArrayList<>();
			for(Lianxiren lianxiren : lianxirens){
				long lianxirenId = lianxiren.getLianxirenId();
				if (userIds.contains(lianxirenId)) continue;
				userIds.add(lianxirenId);
			}
			
			return userIds;
		}
		return null;
	}
	
	/**
	 * Returns null for empty input and for no matches. If several rows share a lianxirenId, the
	 * last one read wins the map entry.
	 */
	public Map<Long, Lianxiren> queryByUserIds(List<Long> userIds) throws SQLException {
		
		if (userIds != null && userIds.size() > 0) {
			Dao<Lianxiren, Integer> dao = getDao();
			QueryBuilder<Lianxiren, Integer> builder = dao.queryBuilder();
			builder.where().in("lianxirenId", userIds);
			List<Lianxiren> lianxirens = builder.query();
			
			if (lianxirens != null && lianxirens.size() > 0) {
				
				Map<Long, Lianxiren> map = new HashMap<Long, Lianxiren>();
				
				for(Lianxiren lianxiren : lianxirens){
					if (lianxiren == null) continue;
					
					map.put(lianxiren.getLianxirenId(), lianxiren);
				}
				
				return map;
			}
		}
		
		return null;
	}
	
	/**
	 * With input [1, 2, 3] and only 2 stored, the result is [1, 3]. When none are stored, the same
	 * input list instance comes back. When all are stored, the result is an empty list. Null or
	 * empty input gives null.
	 */
	public List<Long> checkUserIdsNotExists(List<Long> userIds) throws SQLException {
		
		if (userIds != null && userIds.size() > 0) {
			
			Map<Long, Lianxiren> exists = queryByUserIds(userIds);
			
			if (exists != null && exists.size() > 0) {
				
				List<Long> notExistsUserIds = new ArrayList<>();
				
				for (Long userId : userIds) {
					if (!exists.containsKey(userId)) {
						notExistsUserIds.add(userId);
					}
				}
				
				return notExistsUserIds;
			}
			
			return userIds;
		}
		
		return null;
	}
	
	/**
	 * Keyed by the primary key id; returns null for empty input or no matches.
	 */
	public Map<Integer, Lianxiren> queryByIds(List<Integer> ids) throws SQLException {
		
		if (ids != null && ids.size() > 0) {
			Dao<Lianxiren, Integer> dao = getDao();
			QueryBuilder<Lianxiren, Integer> builder = dao.queryBuilder();
			builder.where().in("id", ids);
			List<Lianxiren> lianxirens = builder.query();
			
			if (lianxirens != null && lianxirens.size() > 0) {
				
				Map<Integer, Lianxiren> map = new HashMap<Integer, Lianxiren>();
				
				for(Lianxiren lianxiren : lianxirens){
					if (lianxiren == null) continue;
					
					int id = lianxiren.getId();
					map.put(id, lianxiren);
				}
				
				return map;
			}
		}
		
		return null;
	}
	
	/**
	 * Updates every row with this lianxirenId; a missing row is silently left as is, since the
	 * update count is ignored.
	 */
	public void updateNickname(long lianxirenId, String nickname) throws SQLException{
		Dao<Lianxiren, Integer> dao = getDao();
		UpdateBuilder<Lianxiren, Integer> builder = dao.updateBuilder();
		builder.updateColumnValue("lianxirenName", nickname);
		builder.where().eq("lianxirenId", lianxirenId);
		builder.update();
	}
	
	/**
	 * The remark name overwrites lianxirenName, the same column the nickname uses.
	 */
	public void updateRemark(long lianxirenId, String realName, String remarkPhone, int remarkVersion) throws SQLException{
		Dao<Lianxiren, Integer> dao = getDao();
		UpdateBuilder<Lianxiren, Integer> builder = dao.updateBuilder();
		builder.updateColumnValue("lianxirenName", realName);
		builder.updateColumnValue("remarkVersion", remarkVersion);
		builder.updateColumnValue("remarkPhone", remarkPhone);
		builder.where().eq("lianxirenId", lianxirenId);
		builder.update();
	}
	
	public void updateUnique(long lianxirenId, String uniqueNumber) throws SQLException{
		Dao<Lianxiren, Integer> dao = getDao();
		UpdateBuilder<Lianxiren, Integer> builder = dao.updateBuilder();
		builder.updateColumnValue("uniqueIdentifier", uniqueNumber);
		builder.where().eq("lianxirenId", lianxirenId);
		builder.update();
	}
	
	/**
	 * Writes the bytes over the file at the stored avatar path, but only when the passed version
	 * differs from the stored one. This method changes neither the stored version nor the path;
	 * update() writes the version afterwards. Lookup and write errors are logged and swallowed, so
	 * only a failing close reaches the caller as IOException.
	 */
	public void updateAvatar(long lianxirenId, byte[] avatarThumbnail, int version) throws IOException{
		
		if (lianxirenId <= 0) throw new IllegalArgumentException("\u6307\u5b9a\u7528\u6237");
		if (avatarThumbnail == null) throw new IllegalArgumentException("avatarThumbnail==null");
		
		OutputStream outputStream = null;
		try {
			Lianxiren lianxiren = getByLianxirenId(lianxirenId);
			if (lianxiren == null) return;
			
			// An equal version means the stored file already matches this thumbnail, so nothing is
			// rewritten.
			if (lianxiren.getVersion() == version) return;
			
			String avatarPath = lianxiren.getAvatarThumbnailPath();
			
			File f= new File(avatarPath);
			
			outputStream = new FileOutputStream(f);
			
			IOUtils.write(avatarThumbnail, outputStream);
				
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}finally{
			if (outputStream != null) {
				outputStream.close();
			}
		}
		
		
	}
	
	/**
	 * Repoints the stored avatar path and, only for a positive version, the stored version, so
	 * update() passing -1 keeps the old version. Any error, including an unknown lianxirenId, is
	 * logged rather than thrown.
	 */
	public void updateAvatar(long lianxirenId, String avatarPath, int version) throws IOException{
		if (lianxirenId <= 0) throw new IllegalArgumentException("\u6307\u5b9a\u7528\u6237");
		
		try {
			Lianxiren lianxiren = getByLianxirenId(lianxirenId);
			lianxiren.setAvatarThumbnailPath(avatarPath);
			if (version > 0) {
				lianxiren.setVersion(version);
			}
			Dao<Lianxiren, Integer> dao = getDao();
			dao.update(lianxiren);
		
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		
	}
	
	public void update(Lianxiren lianxiren) throws SQLException, IOException{
		
		// Rejects null and non-positive ids before any avatar handling, so no file or event is
		// touched for invalid input.
		if (lianxiren == null || lianxiren.getLianxirenId() <= 0) throw new IllegalArgumentException("\u6307\u5b9a\u7528\u6237");
		
		{
			String avatarThumbnail = lianxiren.getAvatarThumbnail();
			if (!TextUtils.isEmpty(avatarThumbnail)) {
				
				long lianxirenId = lianxiren.getLianxirenId();
				
				
				if (avatarThumbnail.startsWith("obs-default-epu-")) {
					
					// A new key replaces the stored one, and the file downloaded for the old key goes.
					Lianxiren stored = getByLianxirenId(lianxirenId);
					// add and updateAvatar store a remote key in the path column, so comparing
					// with it detects a changed key. Example: stored "obs-default-epu-a", new
					// "obs-default-epu-b" deletes the file named from the contact id and repoints
					// the path. The event below is posted whether or not the key changed.
					if (stored != null && !avatarThumbnail.equals(stored.getAvatarThumbnailPath())) {
						new File(StoragePathManager.getInstance().getAvatarDirectory(), lianxirenId + "_avatar.jpg").delete();
						updateAvatar(lianxirenId, avatarThumbnail, -1);
					}
					{
						DownloadAvatarFromOssEvent event = new DownloadAvatarFromOssEvent();
						event.lianxirenId = lianxirenId;
						event.avatarOssUrl = avatarThumbnail;
						event.version = lianxiren.getVersion();
						EventBus.getDefault().post(event);
					}
					
				}else{
					
					// A Base64 thumbnail is written in place through the byte overload, which
					// skips the write when the versions already match.
					byte[] data = Base64Utils.decode(avatarThumbnail);
					
					if (data != null) {
						updateAvatar(lianxirenId, data, lianxiren.getVersion());
					}
					
				}
			}
		}
		
		
		// Only these columns are written. The avatar path, remark fields, uniqueIdentifier and the
		// mute and black-list settings (updateFriendExtend) keep their stored values: callers build
		// the object from findUsers, which carries no settings.
		String nicknameValue = lianxiren.getLianxirenName();
		String phoneValue = lianxiren.getPhone();
		int version = lianxiren.getVersion();
		boolean friend = lianxiren.isFriend();
		Dao<Lianxiren, Integer> dao = getDao();
		UpdateBuilder<Lianxiren, Integer> builder = dao.updateBuilder();
		// The friend flag is taken from the argument as well, so an update can turn a friend row
		// into a non-friend and back.
		builder.updateColumnValue("lianxirenName", nicknameValue);
		builder.updateColumnValue("phone", phoneValue);
		builder.updateColumnValue("friend", friend);
		builder.updateColumnValue("version", version);
		builder.where().eq("lianxirenId", lianxiren.getLianxirenId());
		builder.update();
		
	}

	/**
	 * The per-user database helper caches DAOs; on SQLException this logs and returns null, and
	 * callers use the result without a check.
	 */
	private Dao<Lianxiren, Integer> getDao() {
		DatabaseHelper helper = DatabaseHelperManager.getInstance().getDatabaseUser();
		Dao<Lianxiren, Integer> dao = null;
		try {
			dao = helper.getDao(Lianxiren.class);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return dao;
	}
	
	public void updatePhone(long lianxirenId, String phone) throws SQLException{
		Dao<Lianxiren, Integer> dao = getDao();
		UpdateBuilder<Lianxiren, Integer> builder = dao.updateBuilder();
		builder.updateColumnValue("phone", phone);
		builder.where().eq("lianxirenId", lianxirenId);
		builder.update();
	}

	/****
	 * 删除联系人，当成员在某个群中时，不删除，仅标记为非好友
	 */
	public void delete(long lianxirenId) throws Exception {

		// Messages are removed before the row lookup. stored.getId() is the primary key, which the
		// group check needs, not lianxirenId. With no stored row, the delete builder runs and
		// matches nothing.
		if (lianxirenId <= 0) throw new IllegalArgumentException("指定用户");

		//1.删除聊天记录
		Manager.getInstance().getMessageSummaryDao().delete(lianxirenId);
		Manager.getInstance().getMessageDao().deleteByUserId(lianxirenId);

		//2.删除联系人
		Lianxiren stored = getByLianxirenId(lianxirenId);
		boolean inGroup = stored != null && Manager.getInstance().getChatGroupDao().memberIsInGroup(stored.getId());
		if (inGroup){
			updateFriend(lianxirenId, false);
		}else {
			Dao<Lianxiren, Integer> dao = getDao();
			DeleteBuilder<Lianxiren, Integer> builder = dao.deleteBuilder();
			builder.where().eq("lianxirenId", lianxirenId);
			builder.delete();
		}
	}

	/**
	 * Deletes only when the row is not a friend, so friend rows survive this call. Every
	 * exception, including a null DAO, is swallowed without logging.
	 */
	public void delete(int id) {
		if (id <= 0) throw new IllegalArgumentException("id必须>0");
		
		try {
			Dao<Lianxiren, Integer> dao = getDao();
			DeleteBuilder<Lianxiren, Integer> builder = dao.deleteBuilder();
			builder.where().eq("id", id).and().eq("friend", false);
			builder.delete();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Maps lianxirenId to the stored version for the ids asked; ids with no row are absent.
	 * Returns null for empty input or no matches.
	 */
	public Map<Long, Integer> listVersions(List<Long> userIds) throws SQLException{
		if (userIds != null && userIds.size() > 0) {
			
			Dao<Lianxiren, Integer> dao = getDao();
			QueryBuilder<Lianxiren, Integer> builder = dao.queryBuilder();
			builder.selectColumns("lianxirenId", "version");
			builder.where().in("lianxirenId", userIds);
			List<Lianxiren> lianxirens = builder.query();
			
			if (lianxirens != null && lianxirens.size() > 0) {
				Map<Long, Integer> versions = new HashMap<>();
				
				for(Lianxiren lianxiren : lianxirens){
					long userId = lianxiren.getLianxirenId();
					int version = lianxiren.getVersion();
					versions.put(userId, version);
				}
				
				return versions;
			}
		}
		return null;
	}
	
	/**
	 * Keywords are wrapped in % wildcards for a substring match on name or uniqueIdentifier. Blank
	 * keywords return null, while no matches return an empty list. Only the first row carrying the
	 * current user's id is removed.
	 */
	public List<Lianxiren> queryContactsByNicknameOrUniqueIdentifier(String keywords) throws Exception{
		if (StringUtils.isBlank(keywords)) {
			return null;
		}
		Dao<Lianxiren, Integer> dao = getDao();
		QueryBuilder<Lianxiren, Integer> builder = dao.queryBuilder();
		builder.where().like("lianxirenName", "%" + keywords + "%").or().like("uniqueIdentifier", "%" + keywords + "%").and().eq("friend", true);
		List<Lianxiren> lianxirens = builder.query();
		if (lianxirens != null && lianxirens.size() > 0) {
			
			long myUserId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
			for (int i = 0; i < lianxirens.size(); i++) {
				if (lianxirens.get(i).getLianxirenId() == myUserId) {
					lianxirens.remove(i);	
					break;
				}
			}
			
			return lianxirens;
		}
		return new ArrayList<>();
	}
	
	/**
	 * Mirror of the contact search for non-friend rows, with the same null versus empty-list
	 * returns and the same removal of the current user's first row.
	 */
	public List<Lianxiren> queryGroupMembersByNicknameOrUniqueIdentifier(String keywords) throws Exception{
		if (StringUtils.isBlank(keywords)) {
			return null;
		}
		Dao<Lianxiren, Integer> dao = getDao();
		QueryBuilder<Lianxiren, Integer> builder = dao.queryBuilder();
		builder.where().like("lianxirenName", "%" + keywords + "%").or().like("uniqueIdentifier", "%" + keywords + "%").and().eq("friend", false);
		List<Lianxiren> lianxirens = builder.query();
		if (lianxirens != null && lianxirens.size() > 0) {
			
			long myUserId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
			for (int i = 0; i < lianxirens.size(); i++) {
				if (lianxirens.get(i).getLianxirenId() == myUserId) {
					lianxirens.remove(i);	
					break;
				}
			}
			
			return lianxirens;
		}
		return new ArrayList<>();
	}
	
	/**
	 * The only write to friend outside update(); delete(long) uses it to keep group members while
	 * dropping the friendship.
	 */
	public void updateFriend(long lianxirenId, boolean friend) throws SQLException{
		Dao<Lianxiren, Integer> dao = getDao();
		UpdateBuilder<Lianxiren, Integer> builder = dao.updateBuilder();
		builder.updateColumnValue("friend", friend);
		builder.where().eq("lianxirenId", lianxirenId);
		builder.update();
	}
	
	/**
	 * Each contact gets its own UPDATE, matched on lianxirenId, writing the extend version, the
	 * mute flag and the black-list flag. Unknown ids update nothing.
	 */
	public void updateFriendExtend(List<Lianxiren> lianxirens) throws Exception{
		if (lianxirens != null && lianxirens.size() > 0) {
			for(Lianxiren lianxiren : lianxirens){
				long lianxirenId = lianxiren.getLianxirenId();
				int isExtendVersion = lianxiren.getExtendVersion();
				boolean notNotify = lianxiren.isNotNotify();
				boolean blackList = lianxiren.isBlackList();
				Dao<Lianxiren, Integer> dao = getDao();
				UpdateBuilder<Lianxiren, Integer> builder = dao.updateBuilder();
				builder.updateColumnValue("extendVersion", isExtendVersion);
				builder.updateColumnValue("notNotify", notNotify);
				builder.updateColumnValue("isBlackList", blackList);
				builder.where().eq("lianxirenId", lianxirenId);
				builder.update();
			}
		}
	}
	/**
	 * Non-friend rows are excluded even when flagged as black-listed.
	 */
	public List<Lianxiren> allBlackList() throws Exception{//获取全部黑名单联系人
		Dao<Lianxiren, Integer> dao = getDao();
		QueryBuilder<Lianxiren, Integer> builder = dao.queryBuilder();
		builder.where().eq("isBlackList", true).and().eq("friend", true);
		return builder.query();
	}
	
	/**
	 * Remark versions of all friends except the current user, keyed by lianxirenId; null when
	 * there are none.
	 */
	public Map<Long, Integer> listRemarkVersions() throws SQLException{
		
		long uid = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
		Dao<Lianxiren, Integer> dao = getDao();
		QueryBuilder<Lianxiren, Integer> builder = dao.queryBuilder();
		builder.selectColumns("lianxirenId", "remarkVersion");
		builder.where().eq("friend", true).and().ne("lianxirenId", uid);
		List<Lianxiren> lianxirens = builder.query();
		
		if (lianxirens != null && lianxirens.size() > 0) {
			Map<Long, Integer> versions = new HashMap<>();
			
			for(Lianxiren lianxiren : lianxirens){
				long userId = lianxiren.getLianxirenId();
				int remarkVersion = lianxiren.getRemarkVersion();
				versions.put(userId, remarkVersion);
			}
			
			return versions;
		}
		return null;
	}
	
	//同步备注联系人信息到本地
	public void synFriendsRemarkInfo(List<Map<String, Object>> remarkContactsInfo) throws SQLException{
		
		// Each map must hold a Long lianxirenId and an Integer remarkVersion: a missing key makes
		// the unboxing cast throw, and a value of another boxed type fails the cast.
		if (remarkContactsInfo != null && remarkContactsInfo.size() > 0) {
			
			for (Map<String, Object> remarkContactInfo : remarkContactsInfo) {
				
				long lianxirenId = (long) remarkContactInfo.get("lianxirenId");
				int remarkVersion = (int) remarkContactInfo.get("remarkVersion");
				String lianxirenName = (String) remarkContactInfo.get("lianxirenName");
				String remarkPhone = (String) remarkContactInfo.get("remarkPhone");
				
				
				Dao<Lianxiren, Integer> dao = getDao();
				UpdateBuilder<Lianxiren, Integer> builder = dao.updateBuilder();
				// Blank names and the literal text "null" leave the stored name unchanged, but
				// remarkVersion is written in every case.
				if (!StringUtils.isBlank(lianxirenName) && !lianxirenName.equals("null")) {
					builder.updateColumnValue("lianxirenName", lianxirenName);
				}
				
				if (!StringUtils.isBlank(remarkPhone) && !remarkPhone.equals("null")) {
					builder.updateColumnValue("remarkPhone", remarkPhone);
				}
				
				builder.updateColumnValue("remarkVersion", remarkVersion);
				
				builder.where().eq("lianxirenId", lianxirenId);
				builder.update();
			}
			
			
			
		}
	}
}
