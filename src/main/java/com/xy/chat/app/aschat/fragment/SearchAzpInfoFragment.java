/*
 * Shows, in a full-screen dialog, the contacts, chat records and groups that match one search
 * keyword. The keyword arrives in the arguments under "searchContent". onCreateView inflates the
 * layout, registers with EventBus, then runs init, events and requestList in that order.
 * requestList runs three DAO queries; each fills a list and shows or hides its section. It then
 * shows a no-result message when all sections are hidden, and finally splits the screen height
 * among the sections that have data. An OnSearchAzpInfoLoadEvent reruns the whole search on the
 * main thread with the same keyword.
 */
package com.xy.chat.app.aschat.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.OnSearchAzpInfoLoadEvent;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.lianxiren.adapter.SearchGroupAdapter;
import com.xy.chat.app.aschat.lianxiren.adapter.SearchLianxirenAdapter;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.xiaoxi.adapter.SearchChatRecordAdapter;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 关于某个关键词的相关联系人、聊天记录、群聊天记录
 */
public class SearchAzpInfoFragment extends MatchParentDialogFragment {

    /**
     * Display density, used to turn the dp amounts in calculateLayout into pixels.
     */
    private float scale;

    /**
     * Section containers, looked up again by the query methods on each search and then read by
     * searchResultFeedback and calculateLayout.
     */
    private View layout_lianxiren;
    private View layout_liaotianjilu;
    private View layout_qunliaojilu;

    private View viewTemp;

    private String searchContent;

    private LianxirenDao lianxirenDao;
    private MessageDao messageDao;
    private ChatGroupDao chatGroupDao;

    /**
     * Results of the last search; calculateLayout counts a section as having data only when its
     * list is non-null and non-empty.
     */
    private List<Message> messageList;//聊天记录
    private List<Lianxiren> friendList;
    /**
     * Group hits for SearchGroupAdapter, one map per row with the keys groupId, nickname and
     * groupMember.
     */
    private List<Map<String, Object>> mapList;

    /**
     * Screen height in pixels, the total that calculateLayout divides among the sections.
     */
    private int currentHeight;

    /**
     * Section heights as inflated from the layout, captured once in init so that each search can
     * restore them before clamping.
     */
    private int heightLianxiren;
    private int heightLiaotianjilu;
    private int heightQunliaojilu;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewTemp = inflater.inflate(R.layout.azp_info, container, false);
        // The keyword is read only here, so later reruns triggered by the event search for the
        // same text.
        searchContent = getArguments().getString("searchContent");
        //注册
        EventBus.getDefault().register(this);

        // init must run first because it sets the DAOs and captures the inflated heights that the
        // queries and calculateLayout rely on.
        init();
        events();
        requestList();

        return viewTemp;
    }

    private void init() {
        currentHeight = getActivity().getResources().getDisplayMetrics().heightPixels;

        scale = getActivity().getResources().getDisplayMetrics().density;

        heightLianxiren = viewTemp.findViewById(R.id.layout_lianxiren).getLayoutParams().height;
        heightLiaotianjilu = viewTemp.findViewById(R.id.layout_liaotianjilu).getLayoutParams().height;
        heightQunliaojilu = viewTemp.findViewById(R.id.layout_qunliaojilu).getLayoutParams().height;

        lianxirenDao = Manager.getInstance().getLianxirenDao();
        messageDao = Manager.getInstance().getMessageDao();
        chatGroupDao = Manager.getInstance().getChatGroupDao();
    }

    /**
     * 搜索与关键词相关的信息
     */
    private void requestList() {
        //联系人
        queryContacts();
        //聊天历史
        queryChatRecord();
        //群聊
        queryGroup();
        //搜索反馈
        searchResultFeedback();
        //重新计算最终布局
        calculateLayout();
    }


    /**
     * 重新计算最终布局
     */
    private void calculateLayout() {
        // Counts the sections that have data; each of them gets an equal share of the height left
        // after the reserved strip.
        int sum = 0;

        //有数据的区间平分高度
        if(friendList != null && friendList.size() > 0){
            sum ++;
        }
        if(messageList != null && messageList.size() > 0){
            sum ++;
        }
        if(mapList != null && mapList.size() > 0){
            sum ++;
        }

        // Reserves 80 dp for the area outside the sections; at density 3 that is 240 px.
        int _110_dpi = Math.round(scale * 80);

        int averageHeight = currentHeight - _110_dpi;
        // With no data in any section the division is skipped, and no clamp below applies because
        // every list is empty. Example: a height of 1920 px, density 3 and two sections with data
        // give (1920 - 240) / 2 = 840 px each.
        if(sum != 0){
            averageHeight = averageHeight / sum;
        }

        resetHeight(layout_lianxiren, heightLianxiren);
        resetHeight(layout_liaotianjilu, heightLiaotianjilu);
        resetHeight(layout_qunliaojilu, heightQunliaojilu);

        // A section needs 50 dp per row plus 30 dp, and it keeps its inflated height unless that
        // need exceeds the share. With density 3 and a share of 840 px, 5 friends need 840 px and
        // stay as they are, while 6 need 990 px and are set to 840 px.
        if(friendList != null && friendList.size() > 0){
            //未超过平分高度，直接显示
            int needHeight = Math.round(scale * (friendList.size() * 50 + 30));
            if(needHeight > averageHeight){
                ViewGroup.LayoutParams layoutParams = layout_lianxiren.getLayoutParams();
                // Heights are restored to their inflated values above before clamping, so a clamp
                // from an earlier search does not stay in place.
                layoutParams.height = averageHeight;
                layout_lianxiren.setLayoutParams(layoutParams);
            }
        }
        if(messageList != null && messageList.size() > 0){
            //未超过平分高度，直接显示
            int needHeight = Math.round(scale * (messageList.size() * 50 + 30));
            if(needHeight > averageHeight){
                ViewGroup.LayoutParams layoutParams = layout_liaotianjilu.getLayoutParams();
                layoutParams.height = averageHeight;
                layout_liaotianjilu.setLayoutParams(layoutParams);
            }
        }
        if(mapList != null && mapList.size() > 0){
            //未超过平分高度，直接显示
            int needHeight = Math.round(scale * (mapList.size() * 50 + 30));
            if(needHeight > averageHeight){
                ViewGroup.LayoutParams layoutParams = layout_qunliaojilu.getLayoutParams();
                layoutParams.height = averageHeight;
                layout_qunliaojilu.setLayoutParams(layoutParams);
            }
        }

    }

    /**
     * Writes the height back through setLayoutParams so the view is laid out again with it.
     */
    private void resetHeight(View layout, int height) {
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.height = height;
        layout.setLayoutParams(layoutParams);
    }

    /**
     * 查询联系人
     */
    private void queryContacts() {
        try{
            // Looked up on every search, before the query, so the field is set even when the query
            // below throws.
            layout_lianxiren = viewTemp.findViewById(R.id.layout_lianxiren);

            //查询联系人
            friendList = lianxirenDao.queryContactsByNicknameOrUniqueIdentifier(searchContent);

            // A new adapter is set each time, so rows from an earlier search are replaced, not
            // appended.
            if (null != friendList && friendList.size() > 0) {
                layout_lianxiren.setVisibility(View.VISIBLE);

                ListView lianxirenList = (ListView) viewTemp.findViewById(R.id.lianxirenList);
                SearchLianxirenAdapter adapter = new SearchLianxirenAdapter(getActivity(), searchContent);
                lianxirenList.setAdapter(adapter);
                adapter.addDataSource(friendList);
            } else {
                layout_lianxiren.setVisibility(View.GONE);
            }
        }catch (Exception e){
            // A failed query is only logged, and the section keeps whatever visibility it had
            // before.
            e.printStackTrace();
        }
    }

    /**
     * 查询聊天记录
     */
    private void queryChatRecord() {
        try{
            layout_liaotianjilu = viewTemp.findViewById(R.id.layout_liaotianjilu);


            messageList = messageDao.queryChatRecord(searchContent);

            if (null != messageList && messageList.size() > 0) {
                layout_liaotianjilu.setVisibility(View.VISIBLE);

                ListView liaotianList = (ListView) viewTemp.findViewById(R.id.liaotianList);
                SearchChatRecordAdapter adapter = new SearchChatRecordAdapter(getActivity(), searchContent);
                liaotianList.setAdapter(adapter);
                adapter.addDataSource(messageList);
            } else {
                layout_liaotianjilu.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 查询群组
     */
    private void queryGroup() {
        try{
            layout_qunliaojilu = viewTemp.findViewById(R.id.layout_qunliaojilu);
            // Shown first and set again below once the result count is known; if a query here
            // throws, the section stays visible.
            layout_qunliaojilu.setVisibility(View.VISIBLE);

            //组成员结果：参与关键词检索的成员姓名
            List<Lianxiren> queryGroupMembersRetList = lianxirenDao.queryGroupMembersByNicknameOrUniqueIdentifier(searchContent);

            //群组结果：按群组名检索，以此直接找出为match的群组
            List<ChatGroup> queryGroupByNicknameList = chatGroupDao.queryGroupByNickname(searchContent);

            // Recreated on each search so that group rows do not accumulate across reruns.
            mapList = new ArrayList<>();

            //参与关键词检索的成员所属的群组
            List<Integer> groupMemberIdList = new ArrayList<>();

            // Collects each member id once, so a member returned several times is looked up only
            // once below.
            if (null != queryGroupMembersRetList && queryGroupMembersRetList.size() > 0) {
                for (Lianxiren memberInfo : queryGroupMembersRetList) {

                    if (!groupMemberIdList.contains(memberInfo.getId())) {
                        groupMemberIdList.add(memberInfo.getId());
                    }
                }
            }

            //1.查询群名符合关键词的群
            if (null != queryGroupByNicknameList && queryGroupByNicknameList.size() > 0) {
                // Groups whose name matches get an empty groupMember, since the match does not
                // come through a member.
                for (ChatGroup group : queryGroupByNicknameList) {
                    Map<String, Object> map = new HashMap<>();

                    long groupId = group.getGroupId();
                    String nickname = group.getNickname();

                    map.put("groupId", groupId);
                    map.put("nickname", nickname);
                    map.put("groupMember", "");

                    mapList.add(map);
                }
            }

            //2.查询成员符合关键词的群
            List<ChatGroup> groupsList = new ArrayList<>();
            // For each matching member, every group returned by queryGroupByGroupMembers adds a
            // row. A group can therefore appear more than once, when several of its members match
            // or when its name also matched above.
            if (groupMemberIdList.size() > 0) {
                for (Integer id : groupMemberIdList) {

                    groupsList = chatGroupDao.queryGroupByGroupMembers(id);

                    if (groupsList.size() > 0) {
                        for (ChatGroup group : groupsList) {
                            Map<String, Object> map = new HashMap<>();

                            long groupId = group.getGroupId();
                            String nickname = group.getNickname();

                            //从联系人表中查询姓名以及唯一识别码
                            Lianxiren memberInfo = lianxirenDao.getById(id);
                            // The member's name is checked before the unique identifier. When
                            // neither contains the keyword, the row gets no groupMember key.
                            String lianxirenName = memberInfo.getLianxirenName();
                            String uniqueIdentifier = memberInfo.getUniqueIdentifier();

                            //1.名字优先于手机号
                            if (lianxirenName.contains(searchContent)) {
                                map.put("groupMember", lianxirenName);
                            } else if (uniqueIdentifier.contains(searchContent)) {
                                map.put("groupMember", uniqueIdentifier);
                            }

                            map.put("groupId", groupId);
                            map.put("nickname", nickname);

                            mapList.add(map);
                        }

                    }
                }
            }


            if (null != mapList && mapList.size() > 0) {
                layout_qunliaojilu.setVisibility(View.VISIBLE);

                ListView qunliaoList = (ListView) viewTemp.findViewById(R.id.qunliaoList);
                SearchGroupAdapter adapter = new SearchGroupAdapter(getActivity(), searchContent);
                qunliaoList.setAdapter(adapter);
                adapter.addDataSource(mapList);
            } else {
                layout_qunliaojilu.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void searchResultFeedback() {
        // Needs all three section fields set by the query methods. The feedback is shown only when
        // every section is GONE, and it is hidden again when a later search finds results.
        if(layout_lianxiren.getVisibility() == View.GONE && layout_liaotianjilu.getVisibility() == View.GONE && layout_qunliaojilu.getVisibility() == View.GONE){
            viewTemp.findViewById(R.id.layout_searchResultFeedback).setVisibility(View.VISIBLE);
            ((TextView)viewTemp.findViewById(R.id.tv_searchResultFeedback)).setText("没有关于【"+searchContent+"】的搜索结果");
        } else {
            viewTemp.findViewById(R.id.layout_searchResultFeedback).setVisibility(View.GONE);
        }
    }

    /**
     * Both the back icon and the back text close the dialog.
     */
    private void events() {
        //返回
        ImageView iv_back = (ImageView) viewTemp.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        ((TextView) viewTemp.findViewById(R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the register call in onCreateView; after this the fragment receives no more
        // search events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread because requestList touches views and adapters; it repeats the
     * query, feedback and layout steps with the stored keyword.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on1(OnSearchAzpInfoLoadEvent event) {
        requestList();
    }


}
