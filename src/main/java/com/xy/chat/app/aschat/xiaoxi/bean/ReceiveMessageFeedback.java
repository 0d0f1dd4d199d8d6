/*
 * Batches acknowledgements of received messages and posts them to the API gateway. Each user's
 * pending message IDs live in SharedPreferences as a JSON map from ID string to seconds elapsed
 * since a stored start time. storeData adds to that map, and once 60 seconds have passed or 100
 * IDs are held, feedback sends the map asynchronously. A successful reply removes the sent IDs,
 * and clears the start time when none remain, so the next stored ID opens a new window.
 */
package com.xy.chat.app.aschat.xiaoxi.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.manager.SharedPreferencesManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * <pre>
 * 收消息反馈，超过60s或累计100条时批量反馈
 * </pre>
 */
public class ReceiveMessageFeedback {

	/**
	 * Every call shares this formatter for both writing and parsing the stored start time, so the
	 * two must keep the same pattern.
	 */
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Set before a post and cleared by either callback, so storeData starts at most one batch
	 * request at a time.
	 */
	private static volatile boolean feedbackInFlight = false;

	/**
	 * Appending the user ID keeps each signed-in user's batch in its own preferences store.
	 */
	private static String getFeedbackManagerName() {
		return "receiveMessageFeedbackManager" + MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
	}

	/**
	 * Returns whole seconds since the stored start time. When no start time is stored, it first
	 * saves the current time as the start and returns 0, and an unparseable start time also yields
	 * 0. Example: a start of 10:00:00 and a current time of 10:01:05 give 65.
	 */
	private static int getDeviationSecond() {
		Date currentDate = new Date(System.currentTimeMillis());
		String startTime = SharedPreferencesManager.getInstance().getString(getFeedbackManagerName(), "receiveMessageFeedbackStartTime");
		long interval = 0;
		if (!StringUtils.isBlank(startTime)) {
			try {
				Date startDate = simpleDateFormat.parse(startTime);
				interval = (currentDate.getTime() - startDate.getTime()) / 1000;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			//初始化开始时间
			String currentDateStr = simpleDateFormat.format(currentDate);
			SharedPreferencesManager.getInstance().putString(getFeedbackManagerName(),
					"receiveMessageFeedbackStartTime", currentDateStr);
		}
		return (int) interval;
	}

	private static void cleanFeedbackData() {
		SharedPreferencesManager.getInstance().remove(getFeedbackManagerName(), "receiveMessageFeedbackStartTime");
		SharedPreferencesManager.getInstance().remove(getFeedbackManagerName(), "receiveMessageFeedbackDataMap");
	}

	/**
	 * Re-reads the stored map instead of using sentMap, so IDs stored while the request was
	 * pending stay for the next batch. The start time is kept unless the map ends up empty.
	 */
	private static void removeFeedbackData(Map<String, Integer> sentMap) {
		String jsonDataMap = SharedPreferencesManager.getInstance().getString(getFeedbackManagerName(),
				"receiveMessageFeedbackDataMap");
		Map<String, Integer> dataMap = new HashMap<String, Integer>();
		if (!StringUtils.isBlank(jsonDataMap)) {
			dataMap = new Gson().fromJson(jsonDataMap, new TypeToken<Map<String, Integer>>(){}.getType());
		}
		dataMap.keySet().removeAll(sentMap.keySet());
		if (dataMap.isEmpty()) {
			cleanFeedbackData();
		} else {
			SharedPreferencesManager.getInstance().putString(getFeedbackManagerName(),
					"receiveMessageFeedbackDataMap", new Gson().toJson(dataMap));
		}
	}

	/**
	 * 保存数据
	 *
	 */
	public static void storeData(long messageId) {
		if (messageId <= 0L) {
			throw new IllegalArgumentException("非法参数messageId<=0");
		}
		// Runs before the map is read, so the first ID of a window gets offset 0 and creates the
		// start time that feedback needs.
		int deviationSecond = getDeviationSecond();

		Gson gson = new Gson();
		Map<String, Integer> dataMap = new HashMap<String, Integer>();

		String jsonDataMap = SharedPreferencesManager.getInstance().getString(getFeedbackManagerName(),
				"receiveMessageFeedbackDataMap");
		if (!StringUtils.isBlank(jsonDataMap)) {
			dataMap = gson.fromJson(jsonDataMap, new TypeToken<Map<String, Integer>>(){}.getType()); 
			//不存在才添加
			if (!dataMap.containsKey("" + messageId)) {
				dataMap.put("" + messageId, deviationSecond);
			}
		} else {
			dataMap.put("" + messageId, deviationSecond);
		}
		jsonDataMap = gson.toJson(dataMap);

		SharedPreferencesManager.getInstance().putString(getFeedbackManagerName(),
				"receiveMessageFeedbackDataMap", jsonDataMap);

		//超过x联网反馈
		if (!feedbackInFlight && (deviationSecond >= 60 || dataMap.size() >= 100)) {
			//通知服务端
			feedback(dataMap);
		}
	}


	/**
	 * 开始数据反馈
	 * @param dataMap
	 */
	private static void feedback(final Map<String, Integer> dataMap) {
		String startTime = SharedPreferencesManager.getInstance().getString(getFeedbackManagerName(),
				"receiveMessageFeedbackStartTime");
		// Without a stored start time no interval can be computed, so nothing is sent.
		if (StringUtils.isBlank(startTime)) {
			return;
		}
		try {
			Date startDate = simpleDateFormat.parse(startTime);
			Date currentDate = new Date(System.currentTimeMillis());

			// The interval is recomputed here, so it reflects the time of sending rather than the
			// offset of the last stored ID.
			long interval = (currentDate.getTime() - startDate.getTime()) / 1000;
			long feedbackUserId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
			String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());

			String gatewayApi = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
			String url = gatewayApi + "/api/v1/message/batchFeedback?feedbackUserId=" + feedbackUserId +
					"&interval=" + interval;

			// Only a successful post clears the sent messages, and the start time once none
			// remain. On failure both are kept, so the next storeData call sends the larger map again.
			feedbackInFlight = true;
			RestClient.getInstance().postAsyn2(url, null,
					dataMap, token, new CallbackSuccess() {

						@Override
						public void callback(JSONObject result) throws Exception {
							//清理已反馈的数据
							try {
								removeFeedbackData(dataMap);
							} finally {
								feedbackInFlight = false;
							}
						}
					}, new CallbackFail() {

						@Override
						public void callback(Exception exception) {
							feedbackInFlight = false;
						}
					});
		} catch (Exception e) {
			// Any exception thrown before the post resets the flag, so a later storeData call can
			// try again.
			feedbackInFlight = false;
			e.printStackTrace();
		}
	}
}
