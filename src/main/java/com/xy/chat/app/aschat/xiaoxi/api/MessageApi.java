/*
 * Central message operations for the chat client: sending, resending, recalling, storing and
 * displaying one-to-one and group messages, plus a broadcast ("qunfa") variant of each. Sends and
 * resends don't talk to the network directly; they fill an event object and post it on the default
 * EventBus for a subscriber to upload or transmit. Recalls, confirmations and picture downloads go
 * through RestClient against a gateway URL. Local state is split between MessageDao and an object
 * cache keyed "message_" + local id, so every write or delete here evicts the matching cache key
 * before later reads through get().
 */
package com.xy.chat.app.aschat.xiaoxi.api;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.BaseApplication;
import com.xy.chat.app.aschat.OnMessageRemoveEvent;
import com.xy.chat.app.aschat.QunfaActivity;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.exception.BusinessException;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.manager.NotificationServerManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.HttpException;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatAdapter;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatRecordAdapter;
import com.xy.chat.app.aschat.xiaoxi.adapter.MessageSummaryDao;
import com.xy.chat.app.aschat.xiaoxi.adapter.QunfaAdapter;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;
import com.xy.chat.app.aschat.xiaoxi.eventBus.LoadChatRecordEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.QunfaReUploadFileToOssEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.QunfaResendMessageEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.QunfaUploadFileToOssEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.ReUploadFileToOssEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.ResendMessageEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.UploadFileToOssEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.WindowInvokeTextOrPictureAsReadEvent;

import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * Lazily created singleton holding the DAOs it needs; callers reach it only through getInstance().
 */
public class MessageApi {

	/**
	 * DAOs are fetched once from Manager in the constructor and reused for the life of the
	 * singleton.
	 */
	private MessageDao messageDao;
	private MessageSummaryDao messageSummaryDao;
	private ChatGroupDao chatGroupDao;

	private static MessageApi messageApi;

	private MessageApi() {
		messageDao = Manager.getInstance().getMessageDao();
		messageSummaryDao = Manager.getInstance().getMessageSummaryDao();
		chatGroupDao = Manager.getInstance().getChatGroupDao();
	}

	public static MessageApi getInstance() {
		if (messageApi == null) {
			messageApi = new MessageApi();
		}

		return messageApi;
	}

	/**
	 * Wraps the text as JSON {"contentText": ...} and posts an UploadFileToOssEvent; type is 1
	 * when a user recipient is given, else 4 when a group is given. If neither id is positive it
	 * throws BusinessException and nothing is posted. A user id wins if both are positive.
	 */
	public void sendText(String content, long userIdTo, long groupId) throws Exception {
		UploadFileToOssEvent eventParam = new UploadFileToOssEvent();
		JSONObject messageJO = new JSONObject();
		messageJO.put("contentText", content);
		eventParam.content = messageJO.toJSONString();
		eventParam.userIdTo = userIdTo;
		eventParam.groupId = groupId;
		if (userIdTo > 0) {
			eventParam.type = 1;
		} else if (groupId > 0) {
			eventParam.type = 4;
		} else {
			throw new BusinessException("非法操作！");
		}
		// A fresh random UUID per send gives each outgoing message its own receipt id.
		eventParam.receiptId = UUID.randomUUID().toString();
		EventBus.getDefault().post(eventParam);
	}

	/**
	 * Same routing as sendText, but content is the local file path and the types are 2 (user) or 5
	 * (group). isUpload is set so the subscriber treats it as a file upload, and second carries
	 * the duration.
	 */
	public void sentVoice(String filePath, long userIdTo, long groupId, int second) throws Exception {
		UploadFileToOssEvent eventParam = new UploadFileToOssEvent();
		eventParam.content = filePath;
		eventParam.userIdTo = userIdTo;
		eventParam.groupId = groupId;
		if (userIdTo > 0) {
			eventParam.type = 2;
		} else if (groupId > 0) {
			eventParam.type = 5;
		} else {
			throw new BusinessException("非法操作！");
		}
		eventParam.receiptId = UUID.randomUUID().toString();
		eventParam.second = second;
		eventParam.isUpload = true;
		EventBus.getDefault().post(eventParam);
	}

	public void resendText(long messageId) throws Exception {
		ResendMessageEvent event = new ResendMessageEvent();
		event.id = messageId;

		EventBus.getDefault().post(event);
	}

	/**
	 * Chooses between uploading the file again and only resending the message. With content
	 * {"storagePath":"abc"} it posts ReUploadFileToOssEvent. With a storagePath starting with the
	 * prefix it posts ResendMessageEvent. With no storagePath, or if parsing throws, the default
	 * of true also leads to a re-upload.
	 */
	public void resendVoice(Message message) throws Exception {
		String content = message.getContent();
		boolean isImage = true;
		try {
			JSONObject json = JSONObject.parseObject(content);
			if (json.containsKey("storagePath")) {
				String storagePath = json.getString("storagePath");
				isImage = !storagePath.startsWith("obs-default-epu-");
			}
		} catch (Exception e) {
		}

		if (isImage) {
			ReUploadFileToOssEvent event = new ReUploadFileToOssEvent();
			event.id = message.getId();
			event.isUpload = true;

			EventBus.getDefault().post(event);
		} else {
			ResendMessageEvent event = new ResendMessageEvent();
			event.id = message.getId();

			EventBus.getDefault().post(event);
		}
	}

	/**
	 * Re-uploads when the JSON content has no storagePath or can't be parsed, and resends the
	 * stored message when a storagePath is already present, whatever its value. resendFile and
	 * resendVideo follow the same rule.
	 */
	public void resendPicture(Message message) throws Exception {
		String content = message.getContent();
		boolean isImage = true;
		try {
			JSONObject json = JSONObject.parseObject(content);
			isImage = !json.containsKey("storagePath");
		} catch (Exception e) {
		}

		if (isImage) {
			ReUploadFileToOssEvent event = new ReUploadFileToOssEvent();
			event.id = message.getId();
			event.isUpload = true;

			EventBus.getDefault().post(event);
		} else {
			ResendMessageEvent event = new ResendMessageEvent();
			event.id = message.getId();

			EventBus.getDefault().post(event);
		}
	}

	public void resendFile(Message message) throws Exception {
		String content = message.getContent();
		boolean isImage = true;
		try {
			JSONObject json = JSONObject.parseObject(content);
			isImage = !json.containsKey("storagePath");
		} catch (Exception e) {
		}

		if (isImage) {
			ReUploadFileToOssEvent event = new ReUploadFileToOssEvent();
			event.id = message.getId();
			event.isUpload = true;

			EventBus.getDefault().post(event);
		} else {
			ResendMessageEvent event = new ResendMessageEvent();
			event.id = message.getId();

			EventBus.getDefault().post(event);
		}
	}

	public void resendVideo(Message message) throws Exception {
		String content = message.getContent();
		boolean isImage = true;
		try {
			JSONObject json = JSONObject.parseObject(content);
			isImage = !json.containsKey("storagePath");
		} catch (Exception e) {
		}

		if (isImage) {
			ReUploadFileToOssEvent event = new ReUploadFileToOssEvent();
			event.id = message.getId();
			event.isUpload = true;

			EventBus.getDefault().post(event);
		} else {
			ResendMessageEvent event = new ResendMessageEvent();
			event.id = message.getId();

			EventBus.getDefault().post(event);
		}
	}

	public void resendCard(long messageId) throws Exception {
		ResendMessageEvent event = new ResendMessageEvent();
		event.id = messageId;

		EventBus.getDefault().post(event);
	}

	/**
	 * Persists the list, then evicts each message's cache entry so the next get() rereads the
	 * updated row. Only then does it refresh the chat list.
	 */
	public void update(List<Message> messageList) throws Exception {
		messageDao.add(messageList);
		if (messageList != null) {
			// 清除缓存
			for (int i = 0; i < messageList.size(); i++) {
				String key = "message_" + messageList.get(i).getId();
				com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache().remove(key);
			}
		}

		ChatAdapter.getInstance().notifyDataSetChanged();
	}

	/**
	 * Non-positive ids return null without touching the cache or database. A cached copy is
	 * trusted only for group messages, or for one-to-one messages whose status is 1. For example,
	 * a one-to-one message with status 0 is always reread from the DAO.
	 */
	public Message get(long id) throws Exception {
		if (id <= 0) {
			return null;
		}

		String key = "message_" + id;
		Object orObject = com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache().get(key);
		Message message1;

		if (orObject != null) {
			Message message = (Message) orObject;
			if (message.getGroupId() > 0 || (message.getGroupId() <= 0 && message.getStatus() == 1)) {
				return message;
			}
		}

		message1 = messageDao.getById(id);
		if (message1 == null) {
			return null;
		}
		// The cache holds a clone, while the caller gets the DAO instance, so edits a caller makes
		// to the returned message don't change the cached copy.
		Message messageClone = message1.clone();
		com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache().put(key, messageClone);

		return message1;
	}

	/**
	 * Handles a recall arriving from the server: finds the local row by server message id, evicts
	 * its cache entry, deletes it for the current user and posts OnMessageRemoveEvent with the
	 * local id. Unknown or non-positive ids are ignored.
	 */
	public void receiveRecall(Message messageObj) throws SQLException {
		long messageId = messageObj.getMessageId();
		if (messageId <= 0) {
			return;
		}

		Message message = messageDao.getByMessageId(messageId);
		if (message != null) {
			long id = message.getId();

			// 清除对象缓存
			{
				String key = "message_" + id;
				if (com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache().get(key) != null) {
					com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache().remove(key);
				}
			}

			messageDao.deleteById(id, MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity()));

			OnMessageRemoveEvent onMessageRemoveEvent = new OnMessageRemoveEvent();
			onMessageRemoveEvent.id = message.getId();
			EventBus.getDefault().post(onMessageRemoveEvent);
		}
	}

	/**
	 * Asks the server to recall a message and returns at once, since postAsyn reports through
	 * callbacks. Local deletion happens only in the success callback. On failure, the local row is
	 * left as is.
	 */
	public void sendRecall(long messageId) throws HttpException, BusinessException, JSONException, SQLException {
		if (messageId <= 0) {
			return;
		}

		RestClient client = RestClient.getInstance();
		Map<String, Object> params = new HashMap<>();
		params.put("messageId", messageId);
		String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/message/recallMessage";
		client.postAsyn(url, params, token, new CallbackSuccess() {
			@Override
			public void callback(org.json.JSONObject rootJson) throws Exception {
				MessageDao messageDao = Manager.getInstance().getMessageDao();
				// Looks up again by server id inside the callback, because the row may have
				// changed or vanished between the request and the reply.
				Message message = messageDao.getByMessageId(messageId);
				if (message != null) {
					long id = message.getId();
					// 清除对象缓存
					{
						String key = "message_" + id;
						if (com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache().get(key) != null) {
							com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache().remove(key);
						}
					}

					messageDao.deleteById(id, MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity()));

					// Unlike receiveRecall, a successful send-side recall also posts
					// LoadChatRecordEvent so the conversation list reloads.
					EventBus.getDefault().post(new LoadChatRecordEvent());

					OnMessageRemoveEvent onMessageRemoveEvent = new OnMessageRemoveEvent();
					onMessageRemoveEvent.id = id;
					EventBus.getDefault().post(onMessageRemoveEvent);
				}
			}
		}, new CallbackFail() {
			@Override
			public void callback(Exception e) {
				// Goes through runOnUiThread so the toast appears on the UI thread whichever
				// thread runs this callback.
				ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ApplicationContext.getCurrentActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}

	/**
	 * Posts the message id to the image gateway and hands storagePath and the output stream to
	 * RestClient, returning whatever string it yields. The stream belongs to the caller.
	 */
	public String downloadOriginPicture(long messageId, String storagePath, OutputStream out) throws BusinessException, HttpException {
		RestClient client = RestClient.getInstance();
		Map<String, Object> params = new HashMap<>();
		params.put("id", messageId);
		return client.postAndReturnString(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_IMAGE_API) + "/api/v1/message/downLoadPicture", params, storagePath, out);
	}

	/**
	 * Synchronous acknowledgment of received messages. Ids are sent as one comma-joined string,
	 * e.g. [5, 7, 9] becomes "5,7,9". A null or empty list sends nothing.
	 */
	public void confirmMessage(List<Long> messageIds) throws HttpException, BusinessException {
		if (messageIds == null || messageIds.size() <= 0) {
			return;
		}

		RestClient client = RestClient.getInstance();
		Map<String, Object> params = new HashMap<>();
		params.put("messageIds", TextUtils.join(",", messageIds));

		String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/message/confirmMessage";
		client.postAndReturnVoid(url, params, token);
	}

	/**
	 * Removes all local messages with a user. Non-positive ids are skipped, and failures are only
	 * printed, never thrown. deleteGroupRecord does the same per group.
	 */
	public void deleteUserRecord(long userId) {
		if (userId <= 0) {
			return;
		}

		try {
			messageDao.deleteByUserId(userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteGroupRecord(long groupId) {
		if (groupId <= 0) {
			return;
		}

		try {
			messageDao.deleteByGroupId(groupId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores an incoming message and routes it to the UI or to a notification. For example, if the
	 * current user is 10 and a message from 10 to 20 arrives, it is marked sent out, and 20 is
	 * used as the peer for unread counts and display. SQLException is printed and rethrown; a null
	 * message is ignored.
	 */
	public void addReceiveMessage(final Message message) throws SQLException {
		if (message == null) {
			return;
		}

		long userId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
		try {
			long messageId = message.getMessageId();
			long remoteId = message.getUserIdFrom();
			long groupId = message.getGroupId();
			int type = message.getType();
			if (remoteId == userId) {
				message.setIsSendOut(1);
			}

			if (groupId > 0) {
				ChatGroup chatGroup = chatGroupDao.findByGroupId(groupId);
				if (chatGroup == null) {
					// 群已经不存在了，收到也不显示
					return;
				}
			}

			// For type 12, a self-sent message takes the recipient as its peer. Status becomes 1
			// unless the content contains the fixed cancellation phrase, which is what makes get()
			// trust the cached copy later.
			if (type == 12) {
				if (remoteId == userId) {
					remoteId = message.getUserIdTo();
				}
				String content = message.getContent();
				if (!content.contains("对方已取消")) {
					message.setStatus(1);
				}
			}

			// 重复拉取的消息只保存一次
			if (messageDao.getByMessageId(messageId) != null) {
				return;
			}
			// After saving, the row is read back by server id to get its local id for the unread
			// counter.
			messageDao.add(Arrays.asList(message));
			Message message1 = messageDao.getByMessageId(messageId);

			{
				ChatRecordAdapter.getInstance().updateUnreadMessage(message1.getId(),
						remoteId != userId ? remoteId : message.getUserIdTo(), groupId, type);
			}

			// Notifies only while the app is in the background and the notification flag is on.
			// Otherwise it tries to show the message in an open chat window.
			if (BaseApplication.isBackground() && NotificationServerManager.isNotificationPrompt) {
				// 进程处于后台
				backgroundNotify(remoteId, message);
			} else {
				addToAdapterAndMarkRead(remoteId == userId ? message.getUserIdTo() : remoteId, message);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Adds the message to the visible list only when the foreground chat matches it: the same
	 * group id for group messages, or the same friend id for one-to-one. The adapter call runs on
	 * the UI thread. Any other activity gets nothing.
	 */
	private void addToAdapterAndMarkRead(long remoteId, final Message message) {
		Activity activity = ApplicationContext.getCurrentActivity();
		long groupId = message.getGroupId();
		if (activity instanceof XiaoxiActivity) {
			// 存在聊天窗口
			if (groupId > 0) {
				if (groupId != ((XiaoxiActivity) activity).groupId) {
					return;
				}
			} else {
				if (remoteId != ((XiaoxiActivity) activity).friendUserId) {
					return;
				}
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ChatAdapter.getInstance().receiveMessageAddToAdapter(message.getId());
				}
			});
			// 此时，说明聊天窗口打开着
			if (groupId <= 0) {
				EventBus.getDefault().post(new WindowInvokeTextOrPictureAsReadEvent());
			}
		} else if (activity instanceof QunfaActivity) {
			if (groupId > 0) {
				if (groupId != ((QunfaActivity) activity).groupId) {
					return;
				}

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						QunfaAdapter.getInstance().receiveMessageAddToAdapter(message.getId());
					}
				});
			}
		}
	}

	/**
	 * Shows a system notification, titled with the group or contact nickname. It is skipped for
	 * pushed messages, type 12, type 11 messages containing either fixed phrase, and groups or
	 * contacts set to not notify. Any exception, for instance a missing group or contact row, is
	 * printed and no notification is shown.
	 */
	private void backgroundNotify(long remoteId, Message message) {
		try {
			// 后台推送消息
			if (message.isPushedByApns()) {
				return;
			}
			int type = message.getType();
			if (type == 12) {
				return;
			}
			// 群解散/踢出群聊
			if (type == 11 && (message.getContent().contains("已解散该群") || message.getContent().contains("\"移出群聊"))) {
				return;
			}
			String nickname;
			long groupId = message.getGroupId();
			if (groupId > 0) {// 群聊
				ChatGroup chatGroup = chatGroupDao.findByGroupId(groupId);
				if (chatGroup.getNotNotify()) {
					return;
				} else {
					nickname = chatGroup.getNickname();
				}
			} else {
				Lianxiren lianxiren = Manager.getInstance().getLianxirenDao().getByLianxirenId(remoteId);
				if (lianxiren.isNotNotify()) {
					return;
				}
				nickname = lianxiren.getLianxirenName();
			}
			NotificationServerManager.notify(type, nickname, message.getContent(), message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Dispatches on type pairs: 1/4 text, 2/5 voice, 3/6 picture, 22/32 file, 21/31 video, 23/33
	 * card. Whatever the type, even one with no match, the stored error text is cleared and the
	 * message saved again, so its failed state is removed after the resend event is posted.
	 */
	public void repeatSendMessage(Message item) throws Exception {
		if (item == null) {
			throw new IllegalArgumentException("Message==null");
		}

		long messageId = item.getId();
		int type = item.getType();
		if (type == 1 || type == 4) {
			resendText(messageId);
		} else if (type == 2 || type == 5) {
			resendVoice(item);
		} else if (type == 3 || type == 6) {
			resendPicture(item);
		} else if (type == 22 || type == 32) {
			resendFile(item);
		} else if (type == 21 || type == 31) {
			resendVideo(item);
		} else if (type == 23 || type == 33) {
			resendCard(messageId);
		}
		item.setExceptionStr(null);
		messageDao.add(Arrays.asList(item));
	}

	/**
	 * Broadcast text send requires a positive group id and always uses type 1, whatever the
	 * target, posting QunfaUploadFileToOssEvent instead of the regular upload event.
	 */
	public void qunfaSendText(final String content, long userIdTo, long groupId) throws Exception {
		if (groupId <= 0) {
			throw new BusinessException("非法操作！");
		}

		QunfaUploadFileToOssEvent eventParam = new QunfaUploadFileToOssEvent();
		JSONObject messageJO = new JSONObject();
		messageJO.put("contentText", content);
		eventParam.content = messageJO.toJSONString();
		eventParam.userIdTo = userIdTo;
		eventParam.groupId = groupId;
		eventParam.type = 1;

		eventParam.receiptId = UUID.randomUUID().toString();
		EventBus.getDefault().post(eventParam);
	}

	/**
	 * Broadcast voice send: the same group check as qunfaSendText, with a fixed type 2, the file
	 * path as content and isUpload set.
	 */
	public void qunfaSentVoice(String filePath, long userIdTo, long groupId, int second) throws Exception {
		if (groupId <= 0) {
			throw new BusinessException("非法操作！");
		}

		QunfaUploadFileToOssEvent eventParam = new QunfaUploadFileToOssEvent();
		eventParam.content = filePath;
		eventParam.userIdTo = userIdTo;
		eventParam.groupId = groupId;
		eventParam.type = 2;

		eventParam.receiptId = UUID.randomUUID().toString();
		eventParam.second = second;
		eventParam.isUpload = true;
		EventBus.getDefault().post(eventParam);
	}

	public void qunfaResendText(int messageId) throws Exception {
		QunfaResendMessageEvent event = new QunfaResendMessageEvent();
		event.id = messageId;

		EventBus.getDefault().post(event);
	}

	/**
	 * Same storagePath rule as resendVoice, but posts the broadcast re-upload or resend events.
	 */
	public void qunfaResendVoice(Message message) throws Exception {
		String content = message.getContent();
		boolean isImage = true;
		try {
			JSONObject json = JSONObject.parseObject(content);
			if (json.containsKey("storagePath")) {
				String storagePath = json.getString("storagePath");
				isImage = !storagePath.startsWith("obs-default-epu-");
			}
		} catch (Exception e) {
		}

		if (isImage) {
			QunfaReUploadFileToOssEvent event = new QunfaReUploadFileToOssEvent();
			event.id = message.getId();
			event.isUpload = true;

			EventBus.getDefault().post(event);
		} else {
			QunfaResendMessageEvent event = new QunfaResendMessageEvent();
			event.id = message.getId();

			EventBus.getDefault().post(event);
		}
	}

	/**
	 * Same rule as resendPicture: re-upload without a storagePath, resend with one. The file and
	 * video variants below match it.
	 */
	public void qunfaResendPicture(Message message) throws Exception {
		String content = message.getContent();
		boolean isImage = true;
		try {
			JSONObject json = JSONObject.parseObject(content);
			isImage = !json.containsKey("storagePath");
		} catch (Exception e) {
		}

		if (isImage) {
			QunfaReUploadFileToOssEvent event = new QunfaReUploadFileToOssEvent();
			event.id = message.getId();
			event.isUpload = true;

			EventBus.getDefault().post(event);
		} else {
			QunfaResendMessageEvent event = new QunfaResendMessageEvent();
			event.id = message.getId();

			EventBus.getDefault().post(event);
		}
	}

	public void qunfaResendFile(Message message) throws Exception {
		String content = message.getContent();
		boolean isImage = true;
		try {
			JSONObject json = JSONObject.parseObject(content);
			isImage = !json.containsKey("storagePath");
		} catch (Exception e) {
		}

		if (isImage) {
			QunfaReUploadFileToOssEvent event = new QunfaReUploadFileToOssEvent();
			event.id = message.getId();
			event.isUpload = true;

			EventBus.getDefault().post(event);
		} else {
			QunfaResendMessageEvent event = new QunfaResendMessageEvent();
			event.id = message.getId();

			EventBus.getDefault().post(event);
		}
	}

	public void qunfaResendVideo(Message message) throws Exception {
		String content = message.getContent();
		boolean isImage = true;
		try {
			JSONObject json = JSONObject.parseObject(content);
			isImage = !json.containsKey("storagePath");
		} catch (Exception e) {
		}

		if (isImage) {
			QunfaReUploadFileToOssEvent event = new QunfaReUploadFileToOssEvent();
			event.id = message.getId();
			event.isUpload = true;

			EventBus.getDefault().post(event);
		} else {
			QunfaResendMessageEvent event = new QunfaResendMessageEvent();
			event.id = message.getId();

			EventBus.getDefault().post(event);
		}
	}

	/**
	 * Broadcast counterpart of repeatSendMessage without the card types. The id is narrowed to int
	 * because qunfaResendText takes an int, and the error text is cleared and saved for every
	 * type.
	 */
	public void qunfaRepeatSendMessage(Message item) throws Exception {
		if (item == null) {
			throw new IllegalArgumentException("Message==null");
		}

		int messageId = (int) item.getId();
		int type = item.getType();
		if (type == 1 || type == 4) {
			qunfaResendText(messageId);
		} else if (type == 2 || type == 5) {
			qunfaResendVoice(item);
		} else if (type == 3 || type == 6) {
			qunfaResendPicture(item);
		} else if (type == 22 || type == 32) {
			qunfaResendFile(item);
		} else if (type == 21 || type == 31) {
			qunfaResendVideo(item);
		}
		item.setExceptionStr(null);
		messageDao.add(Arrays.asList(item));
	}

	/**
	 * Like update(), but refreshes the broadcast list only while QunfaActivity is in front.
	 */
	public void qunfaUpdate(List<Message> messageList) throws Exception {
		messageDao.add(messageList);
		if (messageList != null) {
			// 清除缓存
			for (int i = 0; i < messageList.size(); i++) {
				String key = "message_" + messageList.get(i).getId();
				com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache().remove(key);
			}
		}

		final Activity activity = ApplicationContext.getCurrentActivity();
		if (activity instanceof QunfaActivity) {
			QunfaAdapter.getInstance().notifyDataSetChanged();
		}
	}

	/**
	 * Recalls a broadcast by sending the id as broadcastId to the broadcast recall endpoint. On
	 * success it removes the local row found by that id as a server message id, reloads the
	 * conversation list and posts the removal event. Failures show a toast.
	 */
	public void qunfaSendRecall(long messageId) {
		if (messageId <= 0) {
			return;
		}

		RestClient client = RestClient.getInstance();
		Map<String, Object> params = new HashMap<>();
		params.put("broadcastId", messageId);
		String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/message/recallBroadcast";
		client.postAsyn(url, params, token, new CallbackSuccess() {
			@Override
			public void callback(org.json.JSONObject rootJson) throws Exception {
				MessageDao messageDao = Manager.getInstance().getMessageDao();
				Message message = messageDao.getByMessageId(messageId);
				if (message != null) {
					long id = message.getId();
					// 清除对象缓存
					{
						String key = "message_" + id;
						if (com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache().get(key) != null) {
							com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache().remove(key);
						}
					}

					messageDao.deleteById(id, MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity()));

					EventBus.getDefault().post(new LoadChatRecordEvent());

					OnMessageRemoveEvent onMessageRemoveEvent = new OnMessageRemoveEvent();
					onMessageRemoveEvent.id = id;
					EventBus.getDefault().post(onMessageRemoveEvent);
				}
			}
		}, new CallbackFail() {
			@Override
			public void callback(Exception e) {
				ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ApplicationContext.getCurrentActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
}
