/*
 * Pulls unreceived messages from the API gateway in rounds on a background thread. Each round
 * first makes sure the senders, groups and friend relations the page refers to exist locally, then
 * saves each message or recall, confirms the saved ids and posts LoadChatRecordEvent. isRunning
 * and pullAgain, guarded by one lock, keep one pull at a time: an event that arrives during a pull
 * is folded into a single follow-up pull. The loop ends when the response is null, totalPage is 0
 * or 60 seconds have passed. A start-up pull also shows and hides a loading indicator.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import android.app.Activity;
import android.util.Log;

import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.event.AbstractEventBus;
import com.xy.chat.app.aschat.local.storage.LocalStorageSyn;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.api.MessageApi;
import com.xy.chat.app.aschat.xiaoxi.bean.ReceiveMessageFeedback;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.time.DateUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveMessageEventBus extends AbstractEventBus {

	private static final String TAG = ReceiveMessageEventBus.class.getSimpleName();

	private boolean isRunning = false;

	/** A push came while the pull ran: it may have come after the pull's last page, so pull once more. */
	private boolean pullAgain = false;

	/**
	 * Lock for isRunning and pullAgain; every read and write of either happens inside it.
	 */
	private Object isRunningMonitor = new Object();

	private Logger logger = LoggerFactory.getLogger(ReceiveMessageEventBus.class);

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onReceiveMessage(ReceiveMessageEvent event) throws Exception {
		logger.info("接收到ReceiveMessageEvent");

		// Check and set happen together under the lock, so two events cannot both start a pull.
		synchronized (isRunningMonitor) {
			if (isRunning) {
				pullAgain = true;
				return;
			}
			isRunning = true;
		}

		try {
			LocalStorageSyn localStorageSyn = LocalStorageSyn.getInstance();
			// 批量拉取未接收到的消息
			final String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/message/pullUnreceivedMessage";
			final RestClient restClient = RestClient.getInstance();
			Activity currentActivity = ApplicationContext.getCurrentActivity();
			String token = MySharedPreferences.getToken(currentActivity);
			JSONObject jsonObject = restClient.postAndReturnJSONObject(url, null, token);

			if (jsonObject != null) {
				// The loading indicator is shown only for a start-up pull that finds at least one
				// page waiting.
				int backlogSize = jsonObject.getInt("totalPage");
				if (backlogSize > 0 && event.isStartApp) {
					PullMessageLoadingEvent pullMessageLoadingEvent = new PullMessageLoadingEvent();
					pullMessageLoadingEvent.isPull = true;
					EventBus.getDefault().post(pullMessageLoadingEvent);
				}
			}

			int count = 1;
			// 设置超时判断
			long startTime = System.currentTimeMillis();

			// 防止死循环
			while (jsonObject != null && jsonObject.getInt("totalPage") > 0 && (System.currentTimeMillis() - startTime <= 60000)) {
				// 逐条判断用户和群是否存在，群内是否有此用户，如果没有则调用接口获取用户、群、群成员
				Map<String, Map<String, Object>> users = new HashMap<>();
				List<Long> groupIds = new ArrayList<>();
				List<Long> userIds = new ArrayList<>();
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, Object> user = new HashMap<>();
					JSONObject obj = jsonArray.getJSONObject(i);
					long userIdFrom = obj.getLong("userIdFrom");
					long groupId = obj.getLong("groupId");
					int type = obj.getInt("type");
					user.put("userIdFrom", userIdFrom);
					user.put("groupId", groupId);
					// Keyed by sender and group, so sender 5 appears once for direct messages
					// (5#0) and once for group 12 (5#12).
					String key = userIdFrom + "#" + groupId;
					if (!users.containsKey(key)) {
						users.put(key, user);
					}
					// Groups named by type 11 messages are collected for the group sync call
					// below.
					if (type == 11 && groupId > 0) {
						groupIds.add(groupId);
					}
					// Direct-message senders are collected once each for the friend sync.
					if (userIdFrom > 0 && groupId <= 0 && !userIds.contains(userIdFrom)) {
						userIds.add(userIdFrom);
					}
				}
				// These sync calls run before any message in the page is saved, so the records the
				// messages refer to exist first.
				localStorageSyn.makeSureGroupAndUserExistsBeforeReceiveMessage(users);
				localStorageSyn.retreatOrKickSynGroup(groupIds);
				localStorageSyn.synGroupMembersToFriendsRelation(userIds);

				int length = jsonArray.length();
				if (length > 0) {
					List<Long> ids = new ArrayList<>();

					for (int i = 0; i < length; i++) {
						JSONObject obj = jsonArray.getJSONObject(i);

						// 消息id
						long id = obj.getLong("id");
						// 发送消息人id
						long userIdFrom = obj.getLong("userIdFrom");
						// 接收消息人id
						long userIdTo = obj.getLong("userIdTo");
						String content = obj.getString("content");
						int type = obj.getInt("type");
						long groupId = obj.getLong("groupId");
						boolean hasOrigin = obj.getBoolean("original");
						Date createTime = DateUtils.parseDate(obj.getString("createTime"), new String[] { "yyyy-MM-dd HH:mm:ss" });
						int status = obj.getInt("status");
						boolean isPushedByApns = obj.getBoolean("pushedByApns");

						// 保存消息送达回执
						try {
							// A receipt failure is only logged; the message is still saved.
							ReceiveMessageFeedback.storeData(id);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Content that fails to parse as JSON is a raw payload: it is written to a
						// file, and content becomes the value returned by the store call.
						if (type == 2 || type == 5) {
							try {
								com.alibaba.fastjson.JSONObject.parseObject(content);
							} catch (Exception e) {
								content = FileUtils.storeVoiceFile(content);
							}
						} else if (type == 3 || type == 6) {
							try {
								com.alibaba.fastjson.JSONObject.parseObject(content);
							} catch (Exception e) {
								content = FileUtils.storePictureFile(content);
							}
						} else if (type == 9 || type == 10 || type == 11) {
							userIdFrom = 0;
							userIdTo = 0;
						}
						Message message = new Message();
						message.setMessageId(id);
						message.setUserIdFrom(userIdFrom);
						message.setUserIdTo(userIdTo);
						message.setGroupId(groupId);
						message.setContent(content);
						message.setType(type);
						message.setHasOrigin(hasOrigin);
						message.setCreateTime(createTime);
						// 生成随机回执id
						message.setReceiptId(UUID.randomUUID().toString());
						message.setVoiceIsPlay(false);
						message.setPushedByApns(isPushedByApns);
						try {
							// Status 2 or type 8 is handled as a recall of an earlier message, not
							// saved as a new one.
							if (status == 2 || type == 8) {
								MessageApi.getInstance().receiveRecall(message);
							} else {
								MessageApi.getInstance().addReceiveMessage(message);
							}
						} catch (SQLException e) {
							Log.e(TAG, e.getMessage(), e);
							// A message that fails to save is skipped and its id is not confirmed;
							// other exceptions end the whole pull in the outer catch.
							continue;
						}
						if (ids.contains(id) != true) {
							ids.add(id);
						}
					}
					// Only the ids saved in this round are confirmed, each listed once.
					MessageApi.getInstance().confirmMessage(ids);
					// 拉取完发布事件渲染页面
					EventBus.getDefault().post(new LoadChatRecordEvent());
					if (count >= 10 || jsonObject.getInt("totalPage") <= 1) {
						count = 0;
					}
					count++;
				}
				// The same request is sent again, and its totalPage decides whether another round
				// runs.
				jsonObject = restClient.postAndReturnJSONObject(url, null, token);
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// Runs after errors too, so isRunning is always cleared; a pending pullAgain posts a
			// new event with isStartApp false.
			synchronized (isRunningMonitor) {
				isRunning = false;
				if (pullAgain) {
					pullAgain = false;
					EventBus.getDefault().post(new ReceiveMessageEvent());
				}
			}
			// The start-up pull always hides its loading indicator and then asks for the web
			// unread-message sync.
			if (event.isStartApp) {
				PullMessageLoadingEvent pullMessageLoadingEvent = new PullMessageLoadingEvent();
				pullMessageLoadingEvent.isPull = false;
				EventBus.getDefault().post(pullMessageLoadingEvent);
				EventBus.getDefault().post(new SynWebUnreadMessageEvent());
			}
		}

	}

}
