/*
 * Keeps the ordered list of message row ids behind a chat list adapter for one user and group, and
 * pages in older ids from the local MessageDao as the user scrolls up. The list holds only ids,
 * and each message is fetched per position through MessageApi. loadDatasourceInit fills the first
 * page at the tail. Scroll updates then preload the page before the current first id into a side
 * list and move it to the head once the top row is reached. Head and tail insertion both skip ids
 * already present, so each id appears at most once.
 */
package com.xy.chat.app.aschat.xiaoxi.adapter;

import android.util.Log;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.api.MessageApi;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterDataStore {

    private final static String LOG_TAG = "AdapterDataStore";
    private BaseAdapter adapter = null;
    private long userId = 0L;
    private long groupId = 0L;
    /**
     * Row ids in display order. Index i backs adapter position i.
     */
    private List<Long> datasource = new ArrayList<Long>();
    /**
     * Holds the page loaded by preloadPrevPage until prepareForPrevPage moves it to the head. It
     * is null when nothing is waiting.
     */
    private List<Long> datasourcePrev = null;
    private int pageSize = 150;
    /**
     * Stays -1 until the first scroll update, so that first call only records a position and
     * triggers nothing.
     */
    private int prevFirstVisiblePosition = -1;
    /**
     * Number of rows remaining above the first visible one at which a preload starts. It is
     * checked only while scrolling up.
     */
    private List<Integer> triggerPreloadRemainCounts = Arrays.asList(1, 20, 40, 80, 120);
    private MessageApi messageApi = null;
    /**
     * Lock that serialises loadRecords, so two page loads cannot interleave their writes to
     * datasource and datasourcePrev.
     */
    private Object obj = new Object();

    public AdapterDataStore(long userId, long groupId, BaseAdapter adapter) {
        this.userId = userId;
        this.groupId = groupId;
        this.adapter = adapter;
        this.messageApi = MessageApi.getInstance();
    }

    /**
     * 添加新产生的消息id到末尾
     *
     * @param messageId
     */
    public void append(long messageId) {
        if (messageId <= 0) return;
        addToTail(Arrays.asList(messageId));
    }


    /**
     * 更新当前第一条可视消息的位置：滚动到顶部时将预加载的上一页数据加入列表，
     * 向上滚动到指定剩余数量时预加载上一页
     *
     * @param firstVisibleItemPosition 第一条可视消息的position
     * @param visibleItemCount         可视列表的数量
     * @param totalItemCount           列表总数量
     */
    public void updateCurrentFirstVisiblePosition(int firstVisibleItemPosition, int visibleItemCount, int totalItemCount, InterfaceResponseHandler handler) {

        int currentFirstVisiblePosition = firstVisibleItemPosition;

        if (prevFirstVisiblePosition != -1 && prevFirstVisiblePosition != currentFirstVisiblePosition) {

            // ## 设置新上拉消息的焦点位置
            int setPosition = 0;

            // At the top, the waiting page is moved in and its size is passed to the handler.
            // After n ids are inserted, the row that was first sits at index n, so the handler can
            // select it. For example, with 150 ids inserted the old first row moves from 0 to 150.
            if (this.getTotalCount() > 0 && currentFirstVisiblePosition == 0) {
                // 滚动到最顶部
                setPosition = prepareForPrevPage();
                if (handler != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("setCurrentSelectionPosition", setPosition);
                    handler.onSuccess(jsonObject);
                }

            }

            // 只有向上滚动才考虑触发执行preloadPrevPage
            if (prevFirstVisiblePosition > currentFirstVisiblePosition) {
                // 上拉状态
                int remainCount = currentFirstVisiblePosition + 1;
                if (triggerPreloadRemainCounts.contains(remainCount)) {
                    preloadPrevPage();
                }
            }
        }
        prevFirstVisiblePosition = currentFirstVisiblePosition;
    }

    /**
     * 如果有prevPage数据，将其添加到当前datasource的头部
     *
     * @return 实际添加的数量
     */
    protected int prepareForPrevPage() {
        if (datasourcePrev == null) return 0;
        int insertCount = addToHead(this.datasourcePrev);
        // The adapter is told only when something was actually added. datasourcePrev is cleared
        // afterwards, so the same page is never inserted twice.
        if (insertCount > 0) {
            adapter.notifyDataSetChanged();
        }
        this.datasourcePrev = null;
        return insertCount;
    }

    /**
     * 预加载当前第一条消息之前的一页数据
     */
    public void preloadPrevPage() {
        // Uses the current first id as the boundary for the older page, or 0 when the list is
        // empty.
        long separatePoint = (datasource != null && datasource.size() > 0) ? datasource.get(0) : 0;
        loadDatasource(1, separatePoint, null);
    }

    /**
     * 获得数据量
     *
     * @return
     */
    public int getTotalCount() {
        if (this.datasource == null || this.datasource.size() == 0) return 0;
        return this.datasource.size();
    }

    /**
     * 根据position获取对应的消息
     *
     * @param position
     * @return
     */
    public Message get(int position) {

        try {
            // An out-of-range position throws here. The exception is logged and null is returned,
            // just as when MessageApi has no row for the id.
            long rowid = datasource.get(position);
            Message message = messageApi.get(rowid);
            if (message == null) {
                Log.i(LOG_TAG, "消息id：" + rowid + "不存在，用户：" + MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity()));
            }
            return message;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * 根据消息ID移除滚动列表的值
     *
     * @param messageId
     */
    public void remove(long messageId) {

        if (this.datasource == null || this.datasource.size() <= 0) return;

        for (int i = 0; i < this.datasource.size(); i++) {
            // The Long element is unboxed for a numeric compare, and remove(i) removes by index.
            // Because ids are unique, stopping at the first match is enough. The adapter is not
            // notified here.
            if (this.datasource.get(i) == messageId) {
                this.datasource.remove(i);
                break;
            }
        }

    }

    /**
     * 清除滚动列表的数据
     */
    public void clear() {
        this.datasource.clear();
    }

    /**
     * 加载第一页本地消息
     */
    public void loadDatasourceInit(InterfaceResponseHandler handler) {
        // Mode 2 with boundary 0 loads one page, appends it to the tail and then notifies the
        // adapter.
        loadDatasource(2, 0, handler);
    }

    /**
     * 加载当前数据源
     *
     * @param patrginMode
     * @param separatePoint
     */
    protected void loadDatasource(int patrginMode, long separatePoint, InterfaceResponseHandler handler) {
        loadRecords(separatePoint, patrginMode, handler);
    }


    /**
     * 从本地读取一页消息id，倒序后按方式保存
     *
     * @param separatePoint 分隔ID
     * @param orderMode     1：保存为上一页预加载数据 2：追加到当前列表末尾
     */
    private void loadRecords(long separatePoint, int orderMode, InterfaceResponseHandler handler) {
        try {
            synchronized (obj) {
                MessageDao messageDao = Manager.getInstance().getMessageDao();
                // Returning early here, or on a null id list, skips the handler, so callers get no
                // callback in those cases.
                if (messageDao == null) {
                    return;
                }
                List<Long> messageIds = messageDao.listRecordsOnlyWithIdsReturn(userId, groupId, separatePoint, pageSize);

                if (messageIds == null) {
                    return;
                }
                if (orderMode == 1) {
                    this.datasourcePrev = null;
                }
                List<Long> messageIdsReverseOrder = new ArrayList<Long>();
                // Inserting each id at index 0 reverses the DAO order: [9, 8, 7] becomes [7, 8,
                // 9].
                for (int i = 0; i < messageIds.size(); i++) {
                    //向列表头部添加
                    messageIdsReverseOrder.add(0, messageIds.get(i));
                }
                if (orderMode == 1) {
                    this.datasourcePrev = messageIdsReverseOrder;
                } else if (orderMode == 2) {
                    if (messageIdsReverseOrder.size() > 0) {
                        this.addToTail(messageIdsReverseOrder);
                    }
                }
                if (orderMode == 2 && adapter != null) adapter.notifyDataSetChanged();

                // The handler receives the ids in the order the DAO returned them, not the
                // reversed list.
                if (handler != null) {
                    handler.onSuccess(messageIds);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }


    /**
     * 将List<JSONArray>转换成Map<Integer,JSONArray>，键名为每个数组的第一个值（index索引值）
     *
     * @param indexes
     * @return
     */
    protected Map<Integer, JSONArray> createIndexesMap(List<JSONArray> indexes) {
        // Returns null, not an empty map, for null or empty input. Each array is keyed by its
        // first element. Arrays whose key is 0 or negative are left out, and a later array with
        // the same key replaces an earlier one.
        if (indexes == null || indexes.size() == 0) return null;

        Map<Integer, JSONArray> indexedDbIndexes = new HashMap<Integer, JSONArray>();
        for (int i = 0; i < indexes.size(); i++) {
            JSONArray idx = indexes.get(i);
            int qi = idx.getInteger(0);
            if (qi > 0) {
                indexedDbIndexes.put(qi, idx);
            }
        }
        return indexedDbIndexes;
    }

    /**
     * 标记已读，当前在UI线程中不做任何处理
     */
    protected void updateToRead() {
        if (this.datasource == null || this.datasource.size() <= 0) return;
        ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
            }
        });

    }

    /**
     * 当前datasource中最大的消息ID
     *
     * @return
     */
    private long getMaxId() {

        // Walks the list from the end and skips ids whose message is missing or has a non-positive
        // messageId. An empty list gives 0, and a list with no usable message gives
        // Integer.MIN_VALUE.
        if (this.datasource == null || this.datasource.size() == 0) return 0;
        long maxId = Integer.MIN_VALUE;
        for (int i = this.datasource.size() - 1; i >= 0; i--) {
            try {
                Message msg = messageApi.get(this.datasource.get(i));
                if (msg == null || msg.getMessageId() <= 0) continue;
                maxId = Math.max(maxId, msg.getMessageId());
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        return maxId;
    }

    /**
     * 添加到当前数据列表头，返回实际添加的数据量
     */
    protected int addToHead(List<Long> messageIds) {
        if (messageIds == null || messageIds.size() == 0) return 0;

        //新添加项目数
        int addedCount = 0;
        // Walking the input backwards and inserting each id at index 0 keeps the input order:
        // adding [5, 6, 7] to [8, 9] gives [5, 6, 7, 8, 9]. Ids already present are skipped and
        // not counted.
        for (int i = messageIds.size() - 1; i >= 0; i--) {
            long messageId = messageIds.get(i);
            if (datasource.contains(messageId) == false) {
                datasource.add(0, messageId);
                addedCount++;
            }
        }

        return addedCount;
    }

    /**
     * 添加到当前数据列表尾部
     *
     * @param messageIds
     */
    protected void addToTail(List<Long> messageIds) {
        if (messageIds == null || messageIds.size() == 0) return;

        // Each contains call is a linear scan, so appending k ids to n costs about k·n
        // comparisons. This method does not notify the adapter; loadRecords does that for mode 2.
        for (long messageId : messageIds) {
            if (datasource.contains(messageId) == false) {
                datasource.add(messageId);
            }
        }
        updateToRead();
    }

    public int getPosition(long id) {
        // Returns -1 when the id is not in the list.
        return datasource.indexOf(id);
    }


}
