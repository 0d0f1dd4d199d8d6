/*
 * Batches receipt feedback for incoming messages. For the current user, it stores in shared
 * preferences when the first message arrived and a map from each message id to the seconds elapsed
 * at its arrival. storeData adds to that map. When 60 seconds have passed or 100 ids are held,
 * feedback posts the map with the elapsed interval. A successful post removes the ids it sent and,
 * once none remain, clears the start time so that the next message opens a new window.
 */
package com.xy.chat.app.aschat.xiaoxi.entity;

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
 * 收取消息反馈
 */
public class ReceiveMessageFeedback {
    /**
     * Times are stored as text to the second, so elapsed values drop any fraction of a second.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Adding the user id keeps each user's window and map apart.
     */
    private static String getFeedbackManagerName() {
        return "receiveMessageFeedbackManager" + MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
    }

    // 从第一次收到消息开始，已流逝的秒数
    private static int getDeviationSecond() {
        Date nowDate = new Date(System.currentTimeMillis());
        String startTime = SharedPreferencesManager.getInstance().getString(getFeedbackManagerName(), "receiveMessageFeedbackStartTime");
        long deviationSecond = 0;
        if (!StringUtils.isBlank(startTime)) {
            try {
                Date startDate = simpleDateFormat.parse(startTime);
                deviationSecond = (nowDate.getTime() - startDate.getTime()) / 1000;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            String datetime = simpleDateFormat.format(nowDate);
            SharedPreferencesManager.getInstance().putString(getFeedbackManagerName(), "receiveMessageFeedbackStartTime", datetime);
        }

        return (int) deviationSecond;
    }

    // 清空反馈数据
    private static void cleanFeedbackData() {
        SharedPreferencesManager.getInstance().remove(getFeedbackManagerName(), "receiveMessageFeedbackStartTime");
        SharedPreferencesManager.getInstance().remove(getFeedbackManagerName(), "receiveMessageFeedbackDataMap");
    }

    /**
     * Ids are stored as decimal-string keys. A repeated id keeps the seconds from its first
     * arrival but still runs the send check.
     */
    public static void storeData(long messageId) {
        if (messageId <= 0) {
            throw new IllegalArgumentException("非法参数messageId<=0");
        }
        int deviationSecond = getDeviationSecond();
        Gson gson = new Gson();
        // Map<消息ID, 耗费秒数>
        Map<String, Integer> map = new HashMap<>();
        String mapData = SharedPreferencesManager.getInstance().getString(getFeedbackManagerName(), "receiveMessageFeedbackDataMap");
        if (!StringUtils.isBlank(mapData)) {
            map = gson.fromJson(mapData, new TypeToken<Map<String, Integer>>(){}.getType());
            if (!map.containsKey("" + messageId)) {
                map.put("" + messageId, deviationSecond);
            }
        } else {
            map.put("" + messageId, deviationSecond);
        }
        String mapJson = gson.toJson(map);
        SharedPreferencesManager.getInstance().putString(getFeedbackManagerName(), "receiveMessageFeedbackDataMap", mapJson);

        // 反馈条件1：已流逝的秒数>=60秒
        // 反馈条件2：收到消息数量>=100个
        if (deviationSecond >= 60 || map.size() >= 100) {
            feedback(map);
        }
    }

    // 反馈给服务器端
    private static void feedback(final Map<String, Integer> map) {
        // The interval is measured again here rather than taken from storeData. With no start time
        // stored, nothing is sent.
        String startTime = SharedPreferencesManager.getInstance().getString(getFeedbackManagerName(), "receiveMessageFeedbackStartTime");
        if (StringUtils.isBlank(startTime)) {
            return;
        }
        try {
            Date startDate = simpleDateFormat.parse(startTime);
            long deviationSecond = (new Date(System.currentTimeMillis()).getTime() - startDate.getTime()) / 1000;

            long feedbackUserId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
            String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
            String gatewayAddress = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
            // The map goes in the request body, while the user id and the interval in seconds go
            // in the query string.
            String url = gatewayAddress + "/api/v1/message/batchFeedback?feedbackUserId=" + feedbackUserId + "&interval=" + deviationSecond;
            RestClient.getInstance().postAsyn2(url, null, map, token, new CallbackSuccess() {
                @Override
                public void callback(JSONObject jo) throws Exception {
                    // Sent entries are removed only on success. After a failure the map is kept and sent
                    // with the next message.
                    String currentData = SharedPreferencesManager.getInstance().getString(getFeedbackManagerName(), "receiveMessageFeedbackDataMap");
                    Map<String, Integer> current = new HashMap<>();
                    if (!StringUtils.isBlank(currentData)) {
                        current = new Gson().fromJson(currentData, new TypeToken<Map<String, Integer>>(){}.getType());
                    }
                    // Ids stored while the request was in flight are not in the sent map, so they
                    // stay for the next batch.
                    current.keySet().removeAll(map.keySet());
                    if (current.isEmpty()) {
                        // Clearing the start time makes the next storeData record a new start and
                        // return 0.
                        cleanFeedbackData();
                    } else {
                        SharedPreferencesManager.getInstance().putString(getFeedbackManagerName(), "receiveMessageFeedbackDataMap", new Gson().toJson(current));
                    }
                }
            }, new CallbackFail() {
                @Override
                public void callback(Exception e) {

                }
            });
        } catch (Exception e) {
            // If parsing the start time or building the request fails, the error is only logged
            // and the stored data is left unchanged.
            e.printStackTrace();
        }
    }
}
