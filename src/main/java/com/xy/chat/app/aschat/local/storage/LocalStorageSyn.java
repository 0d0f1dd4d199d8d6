/*
 * Keeps the local contact and group tables in step with the server by posting to the API gateway
 * and comparing server version numbers with stored ones. Friend sync fetches (userId, version)
 * pairs, inserts users missing locally, refreshes users whose version differs, and deletes local
 * friends absent from the server list. Group sync fetches group ids, requests group details ten
 * ids per call, stores each group with its members, then fetches mute settings asynchronously.
 * Other entry points react to incoming messages, kicks and exits, deleting local groups and their
 * messages when the server no longer has them, and results reach screens only through EventBus
 * posts.
 */
package com.xy.chat.app.aschat.local.storage;

import android.content.Context;
import android.text.TextUtils;

import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.OnSearchAzpInfoLoadEvent;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.group.fragment.OnGroupDeleteMemberEvent;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.fragment.ImportDataTaskProgressEvent;
import com.xy.chat.app.aschat.lianxiren.fragment.LianxirenFragment.LianxirenEvent;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.manager.GatewayManager.GatewayType;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.SynFriendUtils;
import com.xy.chat.app.aschat.xiaoxi.eventBus.CloseWindowByGetKickedEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.LoadChatRecordEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.RefreshGroupMembersEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalStorageSyn {
	private Logger logger = LoggerFactory.getLogger(LocalStorageSyn.class);
	
	/**
	 * Set once by the constructor and used only to read the stored token from MySharedPreferences;
	 * some methods use the current activity instead.
	 */
	private Context context = null;
	
	private LocalStorageSyn(Context context) {
		this.context = context;
	}
	
	/**
	 * Singleton slot filled by init; getInstance returns null until init has run, and a second
	 * init replaces the instance with one holding the new context.
	 */
	private static LocalStorageSyn Instance = null;
	private static final String TAG = "LocalStorageSyn";
	
	public static void init(Context context) {
		Instance = new LocalStorageSyn(context);
	}
	
	public static LocalStorageSyn getInstance() {
		return Instance;
	}
	
	/**
	 * Importing friends is the same operation as a full friend sync.
	 */
	public void importFriends(String token) throws Exception {
		synUsers(token);
	}
	
	/**
	 * Posts with no parameters to get the current user's friend id and version list. getJSONArray
	 * throws when "data" is missing or not an array, so the whole sync fails rather than skipping.
	 * An empty array does nothing at all, so no local friend is deleted when the server returns
	 * none.
	 */
	public void synUsers(String token) throws Exception {
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API);
		url += "/api/v1/user/getUserFriendVersions";
	
		RestClient rc = RestClient.getInstance();

		JSONObject resObj = rc.postAndReturnJSONObject(url, null, token);
		JSONArray jsonArray = resObj.getJSONArray("data");
		
		if (jsonArray != null && jsonArray.length() > 0) {
			// Each entry is a map with a boxed Long under "userId" and a boxed Integer under
			// "version", the shape the private synUsers and synDeleteNotExistsFriends cast back
			// from.
			List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jo = jsonArray.getJSONObject(i);
				long userId = jo.getLong("userId");
				int version = jo.getInt("version");
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("userId", userId);
				map.put("version", version);
				
				users.add(map);
			}
			
			// Pulling and refreshing run before deletion; synDeleteNotExistsFriends then compares
			// local friend ids against this same list.
			synUsers(users, token);
			//删除不存在的
			synDeleteNotExistsFriends(users);
		}
	}
	
	
	/**
	 * Fetches the full group id list, imports group details ten ids per request, then asks for
	 * mute settings for every id. A null or empty "data" array leaves local groups untouched;
	 * nothing is deleted here.
	 */
	public void importChatGroups(String token) throws Exception {
		RestClient rc = RestClient.getInstance();
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API);
		url += "/api/v1/user/group/findGroupListVersions";
		JSONObject jsonObject = rc.postAndReturnJSONObject(url, null, token);
		
		JSONArray jsonArray = null;
		if(!jsonObject.isNull("data")) {
			jsonArray = jsonObject.getJSONArray("data");
		}
		
		if(jsonArray != null && jsonArray.length() > 0) {
			// Deduplicates with contains while keeping server order; each id appears once in the
			// batches below.
			List<Long> groupIds = new ArrayList<Long>();
			for(int i = 0; i < jsonArray.length(); i ++) {
				long groupId = jsonArray.getJSONObject(i).getLong("groupId");
				if(!groupIds.contains(groupId)) {
					groupIds.add(groupId);
				}
			}
			// Batch example: 23 ids give totalPages 3, and pages 1, 2 and 3 cover index ranges
			// [0,10), [10,20) and [20,23). Ten or fewer ids go in a single call.
			if(groupIds.size() > 10) {
				int total = groupIds.size();
				int totalPages = total % 10 == 0 ? total / 10 : total / 10 + 1;
				for(int i = 1; i <= totalPages; i ++) {
					int startIndex;
					int endIndex;
					
					if(i != totalPages) {
						startIndex = (i - 1) * 10;
						endIndex = startIndex + 10;
					}else {
						startIndex = (i - 1) * 10;
						endIndex = total;
					}
					
					// subList is a view over groupIds, so groupIds must not change while a batch
					// is in progress.
					List<Long> sublist = groupIds.subList(startIndex, endIndex);
					synChatGroup(sublist, token);
				}
			}else {
				synChatGroup(groupIds, token);
			}
			
			//同步群的扩展信息
			synGroupExtend(groupIds, token);
		}
	}
	/**
	 * Requests details for the given ids in one call, writes each group with addGroup, then pulls
	 * member profiles before storing member links. Any exception, from network, JSON or date
	 * parsing, is printed and swallowed, so callers cannot tell failure from success and the
	 * groups after the failing one in this batch are not processed.
	 */
	public void synChatGroup(List<Long> groupIds, String token) {
		if(groupIds == null || groupIds.size() <= 0) {
			return;
		}
		RestClient rc = RestClient.getInstance();
		Map<String, Object>reqParams = new HashMap<String, Object>();
		// Ids are sent as one comma-separated string, for example [3, 7] becomes "3,7".
		reqParams.put("groupIds", TextUtils.join(",", groupIds));
		try {
			JSONObject obj = rc.postAndReturnJSONObject(
					GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/group/getGroupInfos", reqParams, token);
			
			ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();
			JSONArray jsonArray = obj.getJSONArray("data");
			if(jsonArray != null || jsonArray.length() > 0) {

				int total = jsonArray.length();
				int index = 0;
				for(int i = 0; i < jsonArray.length(); i ++) {
					// index starts at 1 for the first group, so three groups post progress 1, 2
					// and 3 out of 3, each before that group is stored.
					index ++;
					ImportDataTaskProgressEvent event = new ImportDataTaskProgressEvent();
					event.setProgress("共" + total + "个群，第" + index + "个资料导入中...");
					EventBus.getDefault().post(event);
					
					JSONObject jo = (JSONObject) jsonArray.get(i);
					String nickName = jo.getString("nickname");
					long groupId = jo.getLong("groupId");
					long masterId = jo.getLong("masterId");
					int version = jo.getInt("version");
					// Any other date format throws, which ends this batch through the catch below.
					Date createTime = DateUtils.parseDate(jo.getString("createTime"), new String[]{"yyyy-MM-dd HH:mm:ss"});
					int type = jo.getInt("type");
					ChatGroup chatGroup = new ChatGroup();
					chatGroup.setGroupId(groupId);
					chatGroup.setNickname(nickName);
					chatGroup.setUserId(masterId);
					chatGroup.setVersion(version);
					chatGroup.setCreateTime(createTime);
					chatGroup.setType(type);
					// The group row is written before its members, so it stays stored even when
					// the member import that follows fails.
					chatGroupDao.addGroup(chatGroup);
					JSONArray jsonArray2 = jo.getJSONArray("memberVOList");
					if(jsonArray2 != null && jsonArray2.length() > 0) {
						List<Map<String, Object>>users = new ArrayList<Map<String, Object>>();
						// Holds one single-entry map per member, member user id to membership
						// record id, which is the shape addMembers2 receives.
						List<Map<Long, Long>>listMap = new ArrayList<Map<Long, Long>>();
						for(int k = 0; k < jsonArray2.length(); k ++) {
							JSONObject jo2 = jsonArray2.getJSONObject(k);
							Map<Long, Long>map = new HashMap<Long, Long>();
							long id = jo2.getLong("id");
							long memberId = jo2.getLong("memberId");
							int version2 = jo2.getInt("version");
							Map<String, Object> user = new HashMap<String, Object>();
							user.put("userId", memberId);
							user.put("version", version2);
							users.add(user);
							if(!map.containsKey(memberId)) {
								map.put(memberId, id);
								listMap.add(map);
							}
						}
						// Member profiles are inserted or refreshed before the member links are
						// stored.
						synUsers(users, token);
						
						chatGroupDao.addMembers2(groupId, listMap);
					}
				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 同步群组信息
	 * @param token
	 * @throws Exception
	 */
	public void synGroupInfoAndMember(String token) throws Exception {
		RestClient rc = RestClient.getInstance();
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API);
		url += "/api/v1/user/group/findGroupListVersions";
		JSONObject jsonObject = rc.postAndReturnJSONObject(url, null, token);
		
		JSONArray jsonArray = null;
		if(!jsonObject.isNull("data")) {
			jsonArray = jsonObject.getJSONArray("data");
		}
		
		if(jsonArray != null && jsonArray.length() > 0) {
			List<Long> groupIds = new ArrayList<Long>();
			for(int i = 0; i < jsonArray.length(); i ++) {
				long groupId = jsonArray.getJSONObject(i).getLong("groupId");
				if(!groupIds.contains(groupId)) {
					groupIds.add(groupId);
				}
			}
			if(groupIds.size() > 10) {
				int total = groupIds.size();
				int totalPages = total % 10 == 0 ? total / 10 : total / 10 + 1;
				for(int i = 1; i <= totalPages; i ++) {
					int startIndex;
					int endIndex;
					
					if(i != totalPages) {
						startIndex = (i - 1) * 10;
						endIndex = startIndex + 10;
					}else {
						startIndex = (i - 1) * 10;
						endIndex = total;
					}
					
					List<Long> sublist = groupIds.subList(startIndex, endIndex);
					synGroupInfoAndMember(sublist, token);
				}
			}else {
				synGroupInfoAndMember(groupIds, token);
			}
		}
	}
	/**
	 * 同步群组信息
	 * @param groupIds
	 * @param token
	 */
	public void synGroupInfoAndMember(List<Long> groupIds, String token) {
		if(groupIds == null || groupIds.size() <= 0) {
			return;
		}
		
		
		RestClient rc = RestClient.getInstance();
		Map<String, Object>reqParams = new HashMap<String, Object>();
		reqParams.put("groupIds", TextUtils.join(",", groupIds));
		try {
			JSONObject obj = rc.postAndReturnJSONObject(
					GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/group/getGroupInfos", reqParams, token);
			
			ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();
			JSONArray jsonArray = obj.getJSONArray("data");
			if(jsonArray != null || jsonArray.length() > 0) {
				
				//同步群组信息
				
				List<ChatGroup> list = Manager.getInstance().getChatGroupDao().queryAll();
				// Keeps the first version seen per group id.
				Map<Long, Integer>map = new HashMap<Long, Integer>();
				if(list != null && list.size() > 0){
					for(ChatGroup chatGroup : list){
						long groupId = chatGroup.getGroupId();
						int version = chatGroup.getVersion();
						if(!map.containsKey(groupId)){
							map.put(groupId, version);
						}
					}
				}
				
				for(int i = 0; i < jsonArray.length(); i ++) {
					JSONObject jo = (JSONObject) jsonArray.get(i);
					String nickName = jo.getString("nickname");
					long groupId = jo.getLong("groupId");
					int version = jo.getInt("version");
					// Example: stored version 4 and server 5 update the group; server 4 skips it;
					// an id not stored locally is skipped too. The map's Integer is unboxed for
					// the comparison.
					if(map.containsKey(groupId) && version != map.get(groupId)){
						ChatGroup chatGroup = new ChatGroup();
						chatGroup.setGroupId(groupId);
						chatGroup.setVersion(version);
						chatGroup.setNickname(nickName);
						chatGroupDao.addGroup(chatGroup);
						//同步完群组信息，刷新聊天记录
						EventBus.getDefault().post(new LoadChatRecordEvent());
					}
				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 同步用户
	 */
	private void synUsers(List<Map<String, Object>> users, String token) throws Exception {
		if(users != null && users.size() > 0) {
			//TODO 可优化，麻烦，先简单点string
			
			Map<Long, Map<String, Object>> userVersionMap = new HashMap<Long, Map<String, Object>>();
			List<Long> userIds = new ArrayList<Long>();
			
			for(Map<String, Object> user : users) {
				// The cast needs a boxed Long in the map; a boxed Integer would throw
				// ClassCastException.
				long userId = (long) user.get("userId");
				
				userVersionMap.put(userId, user);
				
				if(!userIds.contains(userId)) {
					userIds.add(userId);
				}
			}
			
			
			
			if(userIds != null && userIds.size() > 0) {
				pullUsersIfNotExists(userIds, token);
				pullUsersIfVersionNotSame(users, token);
			}
			
			
		}
	}
	
	
	/**
	 * 本地已有用户版本号与服务器不一致时，拉取用户的基础信息并更新到本地
	 * @param users
	 * @param token
	 * @throws Exception
	 */
	private void pullUsersIfVersionNotSame(List<Map<String, Object>> users, String token) throws Exception {
		if(StringUtils.isBlank(token) || users == null || users.size() <= 0) {
			return;
		}
		
		Map<Long, Integer> userVersionMap = new HashMap<Long, Integer>();
		List<Long> userIds = new ArrayList<Long>();
		for(Map<String, Object> user : users) {
			long userId = (long) user.get("userId");
			int version = (int) user.get("version");
			userVersionMap.put(userId, version);
			
			if(!userIds.contains(userId)) {
				userIds.add(userId);
			}
		}
		
		LianxirenDao lianxiDao = Manager.getInstance().getLianxirenDao();
		
		// Version lookup for every id in one DAO call; ids without a row have no entry.
		Map<Long, Integer> dbUserVersionMap = lianxiDao.listVersions(userIds);
		
		//剩余需要取服务器数据的
		List<Long> remainUserIds = new ArrayList<Long>();
		
		for(Map<String, Object> user : users) {
			long userId = (long) user.get("userId");
			int version = (int) user.get("version");
			
			Integer dbVersion = dbUserVersionMap.get(userId);
			// Users with no local row are left to pullUsersIfNotExists.
			if(dbVersion == null) {
				continue;
			}
			
			// Example: stored 3 and given 5 queue the user once; stored 5 and given 5 skip it.
			if(dbVersion != version && !remainUserIds.contains(userId)) {
				remainUserIds.add(userId);
			}
		}
		
		if(remainUserIds != null && remainUserIds.size() > 0) {
			RestClient rc = RestClient.getInstance();
			
			int pageSize = 10;
			// Page count example: 23 ids give 23 % 10 = 3, so (23 + 10) / 10 = 3 pages; 20 ids
			// give exactly 2 pages.
			int totalPage = remainUserIds.size() % pageSize == 0 ? remainUserIds.size() / pageSize : (remainUserIds.size() + pageSize) / pageSize;
			for(int p = 0; p < totalPage; p ++) {
				int fromIndex = p*pageSize;
				int toIndex = fromIndex + pageSize;
				// The last page is shortened, for example page index 2 of 23 ids runs from 20 to
				// 23 instead of 30.
				if(toIndex > remainUserIds.size()) {
					toIndex = remainUserIds.size();
				}
				
				String ids = TextUtils.join(",", remainUserIds.subList(fromIndex, toIndex));
				Map<String, Object>reqParams = new HashMap<String, Object>();
				reqParams.put("ids", ids);
				JSONObject obj = rc.postAndReturnJSONObject(
						GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/findUsers", reqParams, token);
				JSONArray jsonArray = obj.getJSONArray("data");

				if(jsonArray != null && jsonArray.length() > 0) {
					for(int i = 0; i < jsonArray.length(); i ++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						
						String avatarThumbnail = jo.getString("avatarThumbnail");
						Date createTime = DateUtils.parseDate(jo.getString("createTime"), new String[]{"yyyy-MM-dd HH:mm:ss"});
						boolean friend = jo.getBoolean("friend");
						long id = jo.getLong("id");
						String nickname = jo.getString("nickname");
						String phone = jo.getString("phone");
						String uniqueIdentifier = jo.getString("uniqueIdentifier");
						int version = jo.getInt("version");
						String remarkPhone = jo.getString("remarkFriendPhone");
						
						Lianxiren lianxiren = new Lianxiren();
						
						lianxiren.setLianxirenId(id);
						lianxiren.setAvatarThumbnail(avatarThumbnail);
						lianxiren.setCreateTime(createTime);
						lianxiren.setFriend(friend);
						lianxiren.setLianxirenName(nickname);
						lianxiren.setPhone(phone);
						lianxiren.setUniqueIdentifier(uniqueIdentifier);
						lianxiren.setVersion(version);
						lianxiren.setRemarkPhone(remarkPhone);
						
						lianxiDao.update(lianxiren);
						
						// The cached bitmap is dropped for each updated user so the old profile's
						// avatar is not reused.
						com.xy.chat.app.aschat.cache.Manager.getInstance().cleanAvatarBitmapCache(Arrays.asList(id));
					}
				}
				
			}
			
			LianxirenEvent re = new LianxirenEvent();
			EventBus.getDefault().post(re);
		}
		
	}

	/** 
	 * 拉取本地不存在的用户信息到本地，并同步用户的扩展信息
	 */
	private void pullUsersIfNotExists(List<Long> userIds, String token) throws Exception { 
		if(userIds != null && userIds.size() > 0) {
			LianxirenDao lianxiDao = Manager.getInstance().getLianxirenDao();
			
			RestClient rc = RestClient.getInstance();
			
			List<Long> notExistUserIds = lianxiDao.checkUserIdsNotExists(userIds);
			if(notExistUserIds != null && notExistUserIds.size() > 0) {
				int pageSize = 10;
				int totalPage = notExistUserIds.size() % pageSize == 0 ? notExistUserIds.size() / pageSize : (notExistUserIds.size() + pageSize) / pageSize;
				// index runs across all pages, so progress counts from 1 to the total number of
				// missing users, not per page.
				int index = 0;
				int totalIndex = notExistUserIds.size();
				for(int p = 0; p < totalPage; p ++) {
					int fromIndex = p*pageSize;
					int toIndex = fromIndex + pageSize;
					if(toIndex > notExistUserIds.size()) {
						toIndex = notExistUserIds.size();
					}
					
					String ids = TextUtils.join(",", notExistUserIds.subList(fromIndex, toIndex));
					Map<String, Object>reqParams = new HashMap<String, Object>();
					reqParams.put("ids", ids);
					JSONObject obj = rc.postAndReturnJSONObject(
							GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/findUsers", reqParams, token);
					JSONArray jsonArray = obj.getJSONArray("data");

					if(jsonArray != null && jsonArray.length() > 0) {
						List<Lianxiren> lianxirens = new ArrayList<Lianxiren>();
						
						for(int i = 0; i < jsonArray.length(); i ++) {
							
							JSONObject jo = jsonArray.getJSONObject(i);
							
							String avatarThumbnail = jo.getString("avatarThumbnail");
							Date createTime = DateUtils.parseDate(jo.getString("createTime"), new String[]{"yyyy-MM-dd HH:mm:ss"});
							boolean friend = jo.getBoolean("friend");
							long id = jo.getLong("id");
							String nickname = jo.getString("nickname");
							String phone = jo.getString("phone");
							String uniqueIdentifier = jo.getString("uniqueIdentifier");
							int version = jo.getInt("version");
							String remarkPhone = jo.getString("remarkFriendPhone");
							
							Lianxiren lianxiren = new Lianxiren();
							
							lianxiren.setLianxirenId(id);
							lianxiren.setAvatarThumbnail(avatarThumbnail);
							lianxiren.setCreateTime(createTime);
							lianxiren.setFriend(friend);
							lianxiren.setLianxirenName(nickname);
							lianxiren.setPhone(phone);
							lianxiren.setUniqueIdentifier(uniqueIdentifier);
							lianxiren.setVersion(version);
							lianxiren.setRemarkPhone(remarkPhone);
							
							lianxirens.add(lianxiren);
							
							index ++;
						
							ImportDataTaskProgressEvent event = new ImportDataTaskProgressEvent();
							event.setProgress("共" + totalIndex + "个成员，第" + index + "个资料导入中...");
							EventBus.getDefault().post(event);
						}
						
						// One batch insert per page of up to ten users.
						lianxiDao.add(lianxirens);
					}
					
				}
				//同步用户的扩展信息
				if(userIds != null && userIds.size() > 0) {
					// Extension settings are requested for every given id, not only the newly
					// inserted ones, and arrive asynchronously, possibly after this method
					// returns.
					synUserExtend(userIds, token);
				}
				
				
				LianxirenEvent re = new LianxirenEvent();
				EventBus.getDefault().post(re);
			}
		}
	}

	/**
	 * Collects distinct sender ids and distinct positive group ids from the message maps, then
	 * inserts missing users and then missing groups using the stored token. Each map must hold
	 * boxed Long values under "userIdFrom" and "groupId"; a groupId of 0 or less is left out of
	 * the group check.
	 */
	public void makeSureGroupAndUserExistsBeforeReceiveMessage(Map<String, Map<String, Object>> receiveMessages) throws Exception{
		if(receiveMessages != null && receiveMessages.size() > 0) {
			List<Long> userIds = new ArrayList<Long>();
			List<Long> groupIds = new ArrayList<Long>();
			for(String key : receiveMessages.keySet()) {
				Map<String, Object> map = receiveMessages.get(key);
				long userIdFrom = (long) map.get("userIdFrom");
				long groupId = (long) map.get("groupId");
				if(!userIds.contains(userIdFrom)) {
					userIds.add(userIdFrom);
				}
				if(groupId > 0) {
					if(!groupIds.contains(groupId)) {
						groupIds.add(groupId);
					}
				}
			}
			// Token is read through the context given to init.
			String token = MySharedPreferences.getToken(this.context);

			pullUsersIfNotExists(userIds, token);
			//检查是否群不存在
			pullGroupsIfNotExists(groupIds, token);
		}
	}
	/**
	 * Only ids the DAO reports as missing are imported, and mute settings are then requested for
	 * just those ids.
	 */
	private void pullGroupsIfNotExists(List<Long> groupIds, String token) throws Exception {
		if(groupIds != null && groupIds.size() > 0) {
			ChatGroupDao groupDao = Manager.getInstance().getChatGroupDao();
			List<Long> notExistGroupIds = groupDao.checkGroupIdsNotExists(groupIds);
			if(notExistGroupIds != null && notExistGroupIds.size() > 0) {
				synChatGroup(notExistGroupIds, token);
				//同步群的扩展信息
				synGroupExtend(notExistGroupIds, token);
			}
		}
	}

	/**
	 * 收到踢人或退群消息，处理群组详情
	 * @param groupIds 
	 * @throws Exception
	 */
	public void retreatOrKickSynGroup(final List<Long> groupIds) throws Exception {
		if(groupIds != null && groupIds.size() > 0) {
			RestClient rc = RestClient.getInstance();
			final String token = MySharedPreferences.getToken(this.context);
			final ChatGroupDao groupDao = Manager.getInstance().getChatGroupDao();
			for(final long groupId : groupIds) {
				Map<String, Object>reqParams = new HashMap<String, Object>();
				reqParams.put("groupId", groupId);
				rc.postAsyn(GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/group/findGroupAllMembers", reqParams, token, new CallbackSuccess() {
					
					@Override
					public void callback(JSONObject o) throws Exception {
						JSONArray jsonArray = o.getJSONArray("data");
						if(jsonArray != null && jsonArray.length() > 0) {
							// Keeps the first membership record id per user id; later used to
							// build links for newly added members.
							Map<Long, Long> userIdAndId = new HashMap<Long, Long>();
							if(jsonArray != null && jsonArray.length() > 0) {
								for(int i = 0; i < jsonArray.length(); i ++) {
									JSONObject jo = jsonArray.getJSONObject(i);
									long id = jo.getLong("id");
									long userId = jo.getLong("userId");
									Map<String, Object>user = new HashMap<String, Object>();
									user.put("userId", userId);
									if(!userIdAndId.containsKey(userId)) {
										userIdAndId.put(userId, id);
									}
								}
							}
							// Distinct member user ids in server order, compared against the
							// stored member ids below.
							List<Long>groupUserIds = new ArrayList<Long>();
							for(int i = 0; i < jsonArray.length(); i ++) {
								JSONObject jo = jsonArray.getJSONObject(i);
								long userId = jo.getLong("userId");
								if(!groupUserIds.contains(userId)) {
									groupUserIds.add(userId);
								}
							}
							//查询该群所属的成员id
							List<Long> memberIds = groupDao.queryMemberIdsByGroupId(groupId);
							//比较该群新增或者删除的成员
							List<Long> deleteMemberIds = new ArrayList<Long>();
							// Example: stored members [1, 2, 3] and server members [2, 3, 4]
							// delete links for 1 and add 4.
							for(long memberId : memberIds) {
								if(!groupUserIds.contains(memberId)) {
									deleteMemberIds.add(memberId);
								}
							}
							//删除群成员及相关联的对应关系
							if(deleteMemberIds.size() > 0) {
								groupDao.deleteChatGroupMemberRelations(groupId, deleteMemberIds);
							}
							
							List<Long>insertIds = new ArrayList<Long>();
							for(long groupUserId : groupUserIds) {
								if(!memberIds.contains(groupUserId)) {
									if(!insertIds.contains(groupUserId)) {
										insertIds.add(groupUserId);
									}
								}
							}
							if(insertIds.size() > 0) {
								//同步用户信息
								pullUsersIfNotExists(insertIds, token);
								// Every insert id comes from the same response that filled
								// userIdAndId, so each lookup finds a record id.
								List<Map<Long, Long>>group2UserMap = new ArrayList<Map<Long,Long>>();
									for(long insertId : insertIds) {
										Map<Long, Long>map = new HashMap<Long, Long>();
										long id = userIdAndId.get(insertId);
										map.put(insertId, id);
										group2UserMap.add(map);
									}
								//保存新增群成员到对应的群中
								groupDao.addMembers2(groupId, group2UserMap);
							}
							
							//修改群组信息
							synGroupName(groupId);
							//刷新群成员
							RefreshGroupMembersEvent event = new RefreshGroupMembersEvent();
							// Both refresh events are posted after the deletions, insertions and
							// name update have finished.
							EventBus.getDefault().post(event);
							//发送刷新群成员事件
							EventBus.getDefault().post(new OnGroupDeleteMemberEvent());
						}
						
					}
				}, new CallbackFail() {
					
					// Only the two server error messages compared here trigger deletion; other
					// failures leave the group as it is. The findByGroupId check keeps the delete
					// sequence and its events from running for a group already removed.
					@Override
					public void callback(Exception o) {
						//找不到群组或者用户，删除该群
						if(o.getMessage().equals("非法用户") || o.getMessage().equals("群不存在")) {
							try {
								if(groupDao.findByGroupId(groupId) != null) {
									deleteGroupEvent(groupDao, groupId);
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Synchronously fetches one group's info with the stored token and writes only its nickname
	 * and version. getJSONObject throws when "data" is missing, and the exception propagates to
	 * the caller.
	 */
	private void synGroupName(long groupId) throws Exception {
		
		Map<String, Object>reqParams = new HashMap<String, Object>();
		reqParams.put("groupId", groupId);
		
		RestClient rc = RestClient.getInstance();
		
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/group/searchGroupInfo";
		JSONObject rs = rc.postAndReturnJSONObject(url, reqParams, MySharedPreferences.getToken(this.context));
		JSONObject jo = rs.getJSONObject("data");
		String nickname = jo.getString("nickname");
		int version = jo.getInt("version");
		Manager.getInstance().getChatGroupDao().updateGroupName(groupId, nickname, version);
	}
	/**
	 * 同步关联关系，将本地已存在但不是好友的用户更新为好友
	 * @param notifyUserIds
	 */
	public void synGroupMembersToFriendsRelation(List<Long> notifyUserIds) {
		if(notifyUserIds != null && notifyUserIds.size() > 0) {
			boolean hasUpdate = false;
			Lianxiren lianxiren;
			LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
			for(int i = 0; i < notifyUserIds.size(); i ++) {
				long userId = notifyUserIds.get(i);
				try {
					lianxiren = lianxirenDao.getByLianxirenId(userId);
					if(lianxiren != null) {
						if(!lianxiren.isFriend()) {
							hasUpdate = true;
							//与用户添加为好友，关联关系
							lianxirenDao.updateFriend(userId, true);
						}
					} 
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(hasUpdate) {
				LianxirenEvent le = new LianxirenEvent();
				EventBus.getDefault().post(le);
			}
		}
		
	}

	/**
	 * 同步群基本信息
	 * @throws Exception
	 */
	public void checkGroupIsAgreement(String token) throws Exception {
		RestClient rc = RestClient.getInstance();
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API);
		url += "/api/v1/user/group/findGroupListVersions";
		JSONObject jsonObject = rc.postAndReturnJSONObject(url, null, token);
		ChatGroupDao groupDao = Manager.getInstance().getChatGroupDao();
		JSONArray jsonArray = null;
		if(!jsonObject.isNull("data")) {
			jsonArray = jsonObject.getJSONArray("data");
		}
		
		if(jsonArray != null && jsonArray.length() > 0) {
			//保存服务器返回的所有群id
			List<Long> groupIds = new ArrayList<Long>();
			for(int i = 0; i < jsonArray.length(); i ++) {
				long groupId = jsonArray.getJSONObject(i).getLong("groupId");
				if(!groupIds.contains(groupId)) {
					groupIds.add(groupId);
				}
			}
			if(groupIds.size() > 0) {
				//查询本地所有群
				List<ChatGroup> chatGroups = groupDao.queryAll();
				if(chatGroups != null && chatGroups.size() > 0) {
					//删除本地多余群
					for(ChatGroup chatGroup : chatGroups) {
						long groupId = chatGroup.getGroupId();
						boolean isOk = false;
						for(int i = 0; i < groupIds.size(); i ++) {
							// The long is boxed for equals, so ids compare by value.
							if(groupIds.get(i).equals(groupId)) {
								isOk = true;
								break;
							}
						}
						if(!isOk) {
							//删除多余群
							deleteGroupEvent(groupDao, groupId);
						}
					}
					//做差集处理本地群
					List<Long>groupIdsList = new ArrayList<Long>();
					for(int i = 0; i < groupIds.size(); i ++) {
						long groupId = groupIds.get(i);
						boolean isOk = false;
						for(ChatGroup chatGroup : chatGroups) {
							if(chatGroup.getGroupId() == groupId) {
								isOk = true;
								break;
							}
						}
						if(!isOk) {
							groupIdsList.add(groupId);
						}
					}
					//保存新的群到本地
					synChatGroup(groupIdsList, token);
					if(groupIdsList.size() > 0) {
						//同步群的扩展信息
						synGroupExtend(groupIdsList, token);
					}
				}else {
					// With no local groups, all server groups are imported in a single request,
					// without the ten-per-call batching used by importChatGroups.
					synChatGroup(groupIds, token);
					//同步群的扩展信息
					synGroupExtend(groupIds, token);
				}
			}
		}else {
			//如果没有群，删除本地所有群
			List<ChatGroup> chatGroups = groupDao.queryAll();
			if(chatGroups != null && chatGroups.size() > 0) {
				//删除多余群
				for(ChatGroup chagGroup : chatGroups) {
					long groupId = chagGroup.getGroupId();
					//删除本地群
					deleteGroupEvent(groupDao, groupId);
				}
			}
		}
	}
	/**
	 * 删除本地群
	 * @param groupDao
	 */
	private void deleteGroupEvent(ChatGroupDao groupDao, long groupId) {
		try {
			CloseWindowByGetKickedEvent cwbgke = new CloseWindowByGetKickedEvent();
			cwbgke.groupId = groupId;
			EventBus.getDefault().post(cwbgke);

			Thread.sleep(200);
			
			Manager.getInstance().getMessageDao().deleteByGroupId(groupId);
			
			groupDao.deleteGroupById(groupId);

			LoadChatRecordEvent logEvent = new LoadChatRecordEvent();
			EventBus.getDefault().post(logEvent);
			
			Thread.sleep(200);
			
			//eventbus加载联系人列表缓存
			OnSearchAzpInfoLoadEvent ol=new OnSearchAzpInfoLoadEvent();
			EventBus.getDefault().post(ol);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 同步好友列表，有时不会收到删除好友的通知，需要靠接口来实现
	 * @param users
	 * @throws Exception
	 */
	private void synDeleteNotExistsFriends(List<Map<String, Object>> users) throws Exception {
		if(users != null && users.size() > 0) {
			List<Long> userIds = new ArrayList<Long>();
			
			for(Map<String, Object> user : users) {
				long userId = (long) user.get("userId");
				
				if(!userIds.contains(userId)) {
					userIds.add(userId);
				}
			}
			
			if(userIds.size() <= 0) {
				return;
			}
			
			LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
			long userId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
			List<Long> localFriendIds = lianxirenDao.queryFriendIds2(userId);
			if(localFriendIds != null && localFriendIds.size() > 0) {
				for(long localFriendId : localFriendIds) {
					// Example: server ids [5, 8] and local friends [5, 7, 8] delete friend 7 only.
					if(!userIds.contains(localFriendId)) {
						try {
							SynFriendUtils.deleteFriend(localFriendId);
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
	}
	/**
	 * 同步用户的扩展信息
	 * @param userIds
	 * @param token
	 * @throws Exception
	 */
	public void synUserExtend(final List<Long>userIds, final String token) throws Exception{
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API);
		url += "/api/v1/user/extend/getFriendIdConfig";

		RestClient.getInstance().postAsyn(url, null, token, new CallbackSuccess() {
			
			@Override
			public void callback(JSONObject o) throws Exception {
				LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
				
				List<Lianxiren> list=new ArrayList<Lianxiren>();
				
				JSONArray jsonArray =o.getJSONArray("data");
				
				
				for(int i = 0; i < jsonArray.length(); i ++) {
					JSONObject jo = (JSONObject) jsonArray.get(i);

					long friendId = jo.getLong("friendId");
					int version = jo.getInt("version");
					boolean mute = jo.getBoolean("mute");
					boolean blackList = jo.getBoolean("blackList");
					if(userIds!=null&&userIds.size() > 0) {					
						if(userIds.contains(friendId)) {
							Lianxiren l=new Lianxiren();
							
							l.setLianxirenId(friendId);
							l.setExtendVersion(version);
							l.setNotNotify(mute);
							l.setBlackList(blackList);
							
							list.add(l);
						}
					}else {
						Lianxiren l=new Lianxiren();
						
						l.setLianxirenId(friendId);
						l.setExtendVersion(version);
						l.setNotNotify(mute);
						l.setBlackList(blackList);
						
						list.add(l);
					}
				}
				// Called even when no entry matched, in which case the list is empty.
				lianxirenDao.updateFriendExtend(list);
			}
		}, null);
	}
	/**
	 * 同步群的扩展信息
	 * @param groupIds
	 * @param token
	 * @throws Exception
	 */
	public void synGroupExtend(final List<Long> groupIds, final String token) throws Exception{
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API);
		url += "/api/v1/user/extend/getGroupDisturb";

		RestClient.getInstance().postAsyn(url, null, token, new CallbackSuccess() {
			
			@Override
			public void callback(JSONObject o) throws Exception {
				JSONArray jsonArray =o.getJSONArray("data");
				if(jsonArray != null && jsonArray.length() > 0) {
					ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();
					
					List<ChatGroup> list=new ArrayList<ChatGroup>();
					for(int i = 0; i < jsonArray.length(); i ++) {
						JSONObject jo = (JSONObject) jsonArray.get(i);
						long groupId = jo.getLong("groupId");
						int version = jo.getInt("version");
						boolean mute = jo.getBoolean("mute");
						if(groupIds!=null&&groupIds.size() > 0) {
							if(groupIds.contains(groupId)) {
								ChatGroup g=new ChatGroup();
								
								g.setGroupId(groupId);
								g.setExtendVersion(version);
								g.setNotNotify(mute);
								list.add(g);
							}
						}else {
							ChatGroup g=new ChatGroup();
							
							g.setGroupId(groupId);
							g.setExtendVersion(version);
							g.setNotNotify(mute);
							list.add(g);
						}
					}
					
					chatGroupDao.updateGroupExtend(list);
				}
			}
		}, null);
	}
	/**
	 * 同步好友的备注信息
	 * @throws Exception
	 */
	public void synFriendsRemarkInfo(final List<Long> lianxirenIds) throws Exception {
		RestClient reClient = RestClient.getInstance();
		String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/friend/getFriendInfos";
		Map<String, Object> reqParams = new HashMap<String, Object>();
		if(lianxirenIds != null && lianxirenIds.size() > 0) {
			reqParams.put("ids", TextUtils.join(",", lianxirenIds));
		}
		reClient.postAsyn(url, reqParams, token, new CallbackSuccess() {
			
			@Override
			public void callback(JSONObject object) throws Exception {
				JSONArray jsonArray = object.getJSONArray("data");
				if(jsonArray != null && jsonArray.length() > 0) {
					List<Map<String, Object>>list = new ArrayList<Map<String, Object>>();
					LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
					Map<Long, Integer> remarkVersions = lianxirenDao.listRemarkVersions();
					for(int i = 0; i < jsonArray.length(); i ++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						long id = jo.getLong("id");
						int remarkVersion = jo.getInt("version");
						Integer iremarkVersion = remarkVersions.get(id);
						// Example: stored 2 and server 3 update the friend; no stored version
						// skips it; equal versions skip it.
						if(iremarkVersion != null && iremarkVersion != remarkVersion) {
							Map<String, Object>map = new HashMap<String, Object>();
							map.put("lianxirenId", id);
							map.put("remarkVersion", remarkVersion);
							map.put("lianxirenName", jo.getString("remarkOrNick"));
							map.put("remarkPhone", jo.getString("remarkPhone"));
							list.add(map);
						}
					}
					if(list.size() > 0) {
						lianxirenDao.synFriendsRemarkInfo(list);
						SynFriendUtils.synFriendsInfo();
					}
				}
			}
		}, new CallbackFail() {
			
			@Override
			public void callback(Exception ex) {
				System.out.println(ex.getMessage());
			}
		});
	}
	
	/**
	 * Fires two independent asynchronous requests, friend settings then group settings, and
	 * returns without waiting; their callbacks may finish in either order. Each updates only local
	 * rows whose extension version differs from the server's, writing the mute flag and the new
	 * version, plus the blacklist flag for friends.
	 */
	public void synNotNotify(final String token) {
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API);
		url += "/api/v1/user/extend/getFriendIdConfig";

		RestClient.getInstance().postAsyn(url, null, token, new CallbackSuccess() {
			
			@Override
			public void callback(JSONObject o) throws Exception {
				
				LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
				
								
				JSONArray jsonArray =o.getJSONArray("data");
				
				List<Long> userIds =new ArrayList<Long>();

				// A repeated friendId overwrites its earlier config, so the last entry in the
				// response wins.
				Map<Long,Map<String,Object>>  userIdAndConfig=new HashMap<Long,Map<String,Object>>();
				
				for(int i = 0; i < jsonArray.length(); i ++) {
					JSONObject jo = (JSONObject) jsonArray.get(i);

					long friendId = jo.getLong("friendId");
					if(!userIds.contains(friendId)) {
						userIds.add(friendId);
					}
					int version = jo.getInt("version");
					boolean mute = jo.getBoolean("mute");
					
					


							Map<String,Object>  config=new HashMap<String,Object>();
							config.put("extendVersion", version);
							config.put("notNotify", mute);
							config.put("blackList", jo.getBoolean("blackList"));
							userIdAndConfig.put(friendId, config);
					
				}
				
				
				//获取对应好友
				Map<Long, Lianxiren> userIdAndLianxiren=lianxirenDao.queryByUserIds(userIds);
				
				// Only friends found locally are compared; server entries with no local row are
				// ignored.
				List<Lianxiren> list=new ArrayList<Lianxiren>();
				
				for(Long userId:userIdAndLianxiren.keySet()) {
					
					Lianxiren  l=userIdAndLianxiren.get(userId);
					
					Map<String,Object>  config=userIdAndConfig.get(userId);
					
					int  extendVersion= (int) config.get("extendVersion");
					
					// Example: stored extension version 1 and server 2 rewrite the row; equal
					// versions leave it unchanged.
					if(l.getExtendVersion()!=extendVersion) {
						
						Lianxiren la=new Lianxiren();
						la.setLianxirenId(userId);
						la.setNotNotify((boolean) config.get("notNotify"));
						la.setExtendVersion(extendVersion);
						// Every friend row updated here is written with the server's blackList
						// value.
						la.setBlackList((boolean) config.get("blackList"));
						
						list.add(la);
						
					}
					
				}
				
				if(list.size()>0) {
					lianxirenDao.updateFriendExtend(list);
				}
			}
		}, null);
		
		
		String url2 = GatewayManager.getInstance().getAvailableUrl(GatewayType.GATEWAY_TYPE_API);
		url2 += "/api/v1/user/extend/getGroupDisturb";
		RestClient.getInstance().postAsyn(url2, null, token, new CallbackSuccess() {
			
			@Override
			public void callback(JSONObject o) throws Exception {
				JSONArray jsonArray =o.getJSONArray("data");
				if(jsonArray != null && jsonArray.length() > 0) {
					ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();
					
					
					List<Long> groupIds =new ArrayList<Long>();

					// As with friends, a repeated groupId keeps the last config in the response.
					Map<Long,Map<String,Object>>  groupIdAndConfig=new HashMap<Long,Map<String,Object>>();
					
					for(int i = 0; i < jsonArray.length(); i ++) {
						JSONObject jo = (JSONObject) jsonArray.get(i);
						
						long groupId = jo.getLong("groupId");
						
						if(!groupIds.contains(groupId)) {
							groupIds.add(groupId);
						}
						
						int version = jo.getInt("version");
						boolean mute = jo.getBoolean("mute");

								Map<String,Object>  config=new HashMap<String,Object>();
								config.put("extendVersion", version);
								config.put("notNotify", mute);
								groupIdAndConfig.put(groupId, config);
						
					}
					
					//获取对应群
					Map<Long, ChatGroup> userIdAndChatGroup=chatGroupDao.queryByGroupIds(groupIds);
					
					// Only groups found locally are compared; server entries for groups not stored
					// are ignored.
					List<ChatGroup> list=new ArrayList<ChatGroup>();
					
					for(Long groupId:userIdAndChatGroup.keySet()) {
						
						ChatGroup  g=userIdAndChatGroup.get(groupId);
						
						Map<String,Object>  config=groupIdAndConfig.get(groupId);
						
						int  extendVersion= (int) config.get("extendVersion");
						
						// Rows are rewritten only when the stored extension version differs, for
						// example stored 0 and server 2.
						if(g.getExtendVersion()!=extendVersion) {
							
							ChatGroup gro=new ChatGroup();
							
							gro.setGroupId(groupId);
							gro.setNotNotify((boolean) config.get("notNotify"));
							
							gro.setExtendVersion(extendVersion);
							
							list.add(gro);
							
						}
						
					}
					
					if(list.size()>0) {
						chatGroupDao.updateGroupExtend(list);
					}
				}
			}
		}, null);
	}
}
