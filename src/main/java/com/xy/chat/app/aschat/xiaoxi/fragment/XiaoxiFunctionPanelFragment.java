/*
 * Runs the input bar and function panel under a chat with one friend or one group: sending text,
 * hold-to-talk voice clips, switching between text and voice input, and a grid of buttons for
 * album, camera, voice call, video, card and file. Group mode applies whenever groupId > 0;
 * otherwise friend mode applies. Calls must come in this order: onCreateView, then method1, then
 * onStart. method1 builds the grid inside the inflated view and sets chatAdapter and the draft
 * key, and onStart reads both. Edited camera photos, picked files, selected videos and confirmed
 * cards are each posted on EventBus as an UploadFileToOssEvent carrying friendUserId, groupId, a
 * type code and a fresh random receiptId.
 */
package com.xy.chat.app.aschat.xiaoxi.fragment;

import com.xy.chat.app.aschat.config.GatewayConfig;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorridex.android.common.media.audio.VoiceRecorder;
import com.dorridex.android.common.media.audio.amr.AmrVoiceRecorder;
import com.iceteck.silicompressorr.SiliCompressor;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.cache.Manager;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.network.NetworkStatusManager;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.service.PhoneBroadcastReceiver;
import com.xy.chat.app.aschat.tonghua.fragment.CallerActivity;
import com.xy.chat.app.aschat.util.Base64Utils;
import com.xy.chat.app.aschat.util.DialogUtil;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.GroupAvatarUtils;
import com.xy.chat.app.aschat.util.MultipleClickUtils;
import com.xy.chat.app.aschat.util.PermissionUtils;
import com.xy.chat.app.aschat.util.SaveTextNotSentUtils;
import com.xy.chat.app.aschat.util.TanchuangUtils;
import com.xy.chat.app.aschat.wo.activity.FileManager;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatAdapter;
import com.xy.chat.app.aschat.xiaoxi.api.MessageApi;
import com.xy.chat.app.aschat.xiaoxi.bean.Video;
import com.xy.chat.app.aschat.xiaoxi.dialog.VoiceDialog;
import com.xy.chat.app.aschat.xiaoxi.eventBus.InboundCallEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.RecommendFriendEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.UploadFileToOssEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.VideoSelectedEvent;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.callback.FileWithBitmapCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.alnerix.imaging.EditPhotoEvent;
import me.alnerix.imaging.IMGEditActivity;
import me.rosuh.filepicker.config.FilePickerManager;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XiaoxiFunctionPanelFragment extends Fragment {
    private static final Logger LOGGER = LoggerFactory.getLogger(XiaoxiFunctionPanelFragment.class);

    private View view;
    /**
     * Sent as userIdTo on every upload event built here. A value above 0 picks the friend type
     * code in each of them, and it is also the number dialed by the voice-call button.
     */
    private long friendUserId; // 朋友的用户ID
    private String friendNickname; // 朋友的昵称
    /**
     * Above 0 switches the fragment to group mode. That gives a draft key ending in #2, leaves the
     * voice-call button out of the grid, and makes the card dialog show the group's name and
     * cached avatar.
     */
    private long groupId; // 群聊的ID
    private EditText editTextContent;
    /**
     * Created on the first touch of the record button and then reused. Each finished recording
     * goes through readAndRelease before a new press starts it again.
     */
    private VoiceRecorder recorder;
    private Button buttonRecordVoiceSegment;
    private View cardLayout;
    private View buttonLiveChat;
    /**
     * Shared bitmap cache from Manager. recommendFriendEvent only reads group avatars from it and
     * never adds to it.
     */
    private LruCache<String,Bitmap> lruCache= Manager.getInstance().getBitmapCache();

    private ChatAdapter chatAdapter;
    private static final String Tag = XiaoxiFunctionPanelFragment.class.getSimpleName();

    public void setFriendUserId(long friendUserId) {
        this.friendUserId = friendUserId;
    }
    public long getFriendUserId(){
        return friendUserId;
    }
    public void setNickname(String nickname) {
        this.friendNickname = nickname;
    }

    public long getGroupId(){
        return groupId;
    }
    public void setGroupId(long groupId){
        this.groupId = groupId;
    }

    /**
     * These suffixes go into userIdOrGroupKey, so a friend and a group with the same numeric id
     * still get separate draft keys.
     */
    private final int typeFriend = 1;
    private final int typeGroup = 2;

    /** 聊天上下文用户编号或者群编号 */
    private String userIdOrGroupKey = null;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false so the container attaches it. The view field is later
        // searched by customView for the grid table.
        view = inflater.inflate(R.layout.xiaoxi_function_panel, container, false);
        // Paired with unregister in onDestroy. From this point the @Subscribe methods below can
        // receive events, even before method1 has set up the adapter and grid.
        EventBus.getDefault().register(this);
        initBindEvents(view);
        editTextContent = view.findViewById(R.id.editTextContent);
        return view;
    }

    /** 第一个方法 */
    public void method1(){
        // Needs the view set by onCreateView and a live activity, because customView looks up the
        // table and builds rows with getActivity(). It must also run before onStart calls
        // recordList on chatAdapter. A second call adds a second set of rows to the same table.
        chatAdapter = ChatAdapter.getInstance();

        // 初始化适配器
        chatAdapter.installAdapter(friendUserId, groupId);

        // 获得用户ID或者群ID
        if(groupId > 0){
            // Group mode wins whenever groupId > 0, even if friendUserId is also set.
            userIdOrGroupKey = groupId +"#" + typeGroup;
        }
        else{
            userIdOrGroupKey = friendUserId + "#" + typeFriend;
        }

        customView();
    }

    /**
     * Goes on only when MultipleClickUtils.isMultiple() and the album permission check both return
     * true. The picker dialog is shown on the current activity's framework FragmentManager, not on
     * this support fragment's manager.
     */
    View.OnClickListener albumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!MultipleClickUtils.isMultiple()){
                return;
            }
            if (!PermissionUtils.permissionAlbum()){
                return;
            }

            TupianxuanzeqiyoufuxuankuangFragment tupianxuanzeqiyoufuxuankuangFragment = new TupianxuanzeqiyoufuxuankuangFragment();
            tupianxuanzeqiyoufuxuankuangFragment.show( ApplicationContext.getCurrentActivity().getFragmentManager(), "tupianxuanzeqiyoufuxuankuangFragment");
        }
    };
    /**
     * Set by getPicFromCamera and read back by onActivityResult for request 2 to find the captured
     * file. Only the name of the latest capture is kept.
     */
    String pictureName = null;
    View.OnClickListener photographClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!MultipleClickUtils.isMultiple()){
                return;
            }

            if (!PermissionUtils.permissionCamera()){
                return;
            }

            // 检查录音通话或者正在录音通话中
            try{
                // If the call check throws, the exception is swallowed and the camera opens
                // anyway. Only a call confirmed as ongoing stops it.
                if (CallManager.getInstance().inCalling()){
                    Toast.makeText(getActivity(), "通话中,稍后再试", Toast.LENGTH_LONG).show();
                    return;
                }
            }catch (Exception e){

            }

           getPicFromCamera() ;

        }
    };
    /**
     * Added to the grid only in friend mode. It dials friendUserId as a string, so 1001 becomes
     * "1001".
     */
    View.OnClickListener liveChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The overlay permission is checked before network and call state, and the button is
            // not disabled yet, so a failed check leaves it clickable.
            if (!PermissionUtils.checkOverlayPermission(getActivity())){
                return;
            }

            // 首先检查网络
            if(!NetworkStatusManager.connected){
                // 提示当前网络不可用
                TanchuangUtils.tipsWindow("提示", "当前网络不可用，请检查你的网络设置");
                return;
            }

            // 1、禁用当前按钮，当前按钮被点击之后如果没有返回，这时可以不允许重复点击该按钮
            view.setEnabled(false);

            // 2、检查录音通话或者正在录音通话中
            try{
                // Both the call manager and the phone receiver's flag are checked, so an ordinary
                // phone call also blocks dialing.
                if (CallManager.getInstance().inCalling() ||  PhoneBroadcastReceiver.isPhoneOnCalling){
                    Toast.makeText(getActivity(), "通话中,稍后再试", Toast.LENGTH_LONG).show();
                    view.setEnabled(true);
                    return;
                }

                // 【3】、麦克风权限
                if (!PermissionUtils.permissionRecord(getActivity())){
                    // Returning here still runs the finally block, which turns the button back on.
                    return;
                }

                // 4、必须(否则挂机的时候，当前按钮还能接着拨号)，当前已经挂机，是否处于CallerActivity静默期
                if(CallerActivity.lastCallReleaseTime != null){
                    Date now = new Date();
                    // 距离挂机时间未超过0.2秒则不呼叫
                    if(now.getTime() - CallerActivity.lastCallReleaseTime.getTime() <= 200){
                        return;
                    }
                }

                // 5、开始呼叫好友
                CallManager.getInstance().make(String.valueOf(friendUserId));

                return;
            }catch (Exception e){
                // Only the exception message is logged, and the finally block still re-enables the
                // button.
                Log.e(Tag, e.getMessage());
                return;
            }finally {
                // 必须，否则按钮后续无法响应
                view.setEnabled(true);
            }
        }
    };

    /**
     * 自定义视图
     */
    private void customView(){
        List<Integer> idlist = new ArrayList<>();
        idlist.add(R.id.buttonPickPicture);
        idlist.add(R.id.buttonPhotograph);
        if(groupId <= 0){
            idlist.add(R.id.buttonLiveChat);
        }

        // iconlist and labellist must stay in step: index r in each describes the same button. The
        // switch below binds listeners by label text, so a renamed label loses its listener.
        // Friend mode gives 6 entries and group mode gives 5.
        List<Integer> iconlist = new ArrayList<>();
        iconlist.add(R.drawable.album);
        iconlist.add(R.drawable.camera);
        if(groupId <= 0){
            iconlist.add(R.drawable.voice);
        }
        iconlist.add(R.drawable.video);
        iconlist.add(R.drawable.card);
        iconlist.add(R.drawable.file);

        List<String> labellist = new ArrayList<>();
        labellist.add("相册");
        labellist.add("相机");
        if(groupId <= 0){
            labellist.add("语音通话");
        }
        labellist.add("视频");
        labellist.add("名片");
        labellist.add("文件");
        // Edge of the icon box in dp. It is multiplied by density below, so density 2.0 gives a
        // 100 px square.
        int pixel = 50; // 像素

        int size = iconlist.size();

        float scale = getActivity().getResources().getDisplayMetrics().density;

        TableLayout tableLayoutLinkFunction = view.findViewById(R.id.tableRowChatFunctionPanel);
        TableRow tableRow = new TableRow(getActivity());
        // One LayoutParams with a 20 dp top margin is shared by every row, so all rows have the
        // same spacing.
        TableLayout.LayoutParams tableRowLayoutParam = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
        tableRowLayoutParam.setMargins(0,Math.round(20 * scale),0,0);
        // The first row is added before the loop so that index 0 has a row to go into.
        tableLayoutLinkFunction.addView(tableRow, tableRowLayoutParam);

        for (int r = 0; r < size; r++) {
            // A new row starts at r = 4, 8 and so on. With 6 items the rows hold 4 and 2 buttons;
            // with 5 items they hold 4 and 1.
            if(r > 0 && (r % 4) == 0 ){
                tableRow = new TableRow(getActivity());
                tableLayoutLinkFunction.addView(tableRow, tableRowLayoutParam);
            }

            // 视图编号取自图标资源编号
            int id = iconlist.get(r);
            int icon = iconlist.get(r);
            String label = labellist.get(r);

            // 按钮垂直
            LinearLayout buttonLayout = new LinearLayout(getActivity());
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            buttonLayout.setGravity(Gravity.CENTER);
            buttonLayout.setId(id);
            tableRow.addView(buttonLayout);

            LinearLayout iconLayout = new LinearLayout(getActivity());
            // The icon box is pixel dp square, and the 30 dp icon sits centered inside it.
            LinearLayout.LayoutParams layout1 = new LinearLayout.LayoutParams(Math.round(pixel * scale), Math.round(pixel * scale));
            // 设置背景
            iconLayout.setBackground(getResources().getDrawable(R.drawable.layout_border2));
            // 设置居中
            iconLayout.setGravity(Gravity.CENTER);
            buttonLayout.addView(iconLayout,layout1);

            // 图标
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(icon);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(Math.round(30 * scale), Math.round(30 * scale));
            iconLayout.addView(imageView, layoutParams1);

            // 添加标签
            TextView labelView = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelView.setGravity(Gravity.CENTER);
            labelView.setText(label);
            buttonLayout.addView(labelView, layoutParams);

            // 不同功能绑定不同监听器
            switch (label){
                case "相册":
                    buttonLayout.setOnClickListener(albumClickListener);
                    break;
                case "相机":
                    buttonLayout.setOnClickListener(photographClickListener);
                    break;
                case "语音通话":
                    buttonLayout.setOnClickListener(liveChatClickListener);
                    break;
                case "视频":
                    buttonLayout.setOnClickListener(videoClickListener);
                    break;
                case "名片":
                    buttonLayout.setOnClickListener(cardClickListener);
                    break;
                case "文件":
                    buttonLayout.setOnClickListener(fileClickListener);
                    break;
            }
        }
        // 最后一行不足4个按钮时用空布局补齐
        TableRow lastTableRow = (TableRow) tableLayoutLinkFunction.getChildAt(tableLayoutLinkFunction.getChildCount() -1);
        int buttonNumber = lastTableRow.getChildCount();
        if(buttonNumber < 4){
            for (int j = 0; j < 4 - buttonNumber; j++) {
                LinearLayout buttonLayout = new LinearLayout(getActivity());
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
                buttonLayout.setGravity(Gravity.CENTER);
                lastTableRow.addView(buttonLayout);

                LinearLayout layout = new LinearLayout(getActivity());
                // Each filler has the same 50 dp inner box as a real button, but no icon, label,
                // id or listener.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(pixel * scale), Math.round(pixel * scale));
                layout.setGravity(Gravity.CENTER);
                buttonLayout.addView(layout,params);

            }
        }
    }

    // 名片按钮被点击
    View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            /**
             * 显示名片选择框
             */
            CardPickerFragment cardPickerFragment = new CardPickerFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("friendUserId", friendUserId);
            bundle.putLong("groupId", groupId);
            cardPickerFragment.setArguments(bundle);
            cardPickerFragment.show(getActivity().getFragmentManager(), CardPickerFragment.class.getSimpleName());
        }
    };
    /**
     * Request code 10401 must match the case in onActivityResult. Single choice fits the handler
     * there, which uses only the first returned path.
     */
    View.OnClickListener fileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            /**
             * 显示文件选择器
             */
            FilePickerManager.INSTANCE
                    .from(XiaoxiFunctionPanelFragment.this)
                    // 设置单选
                    .enableSingleChoice()
                    .forResult(10401);
        }
    };
    /**
     * Only the album permission is checked before the video chooser dialog opens. There is no
     * double-click guard and no call-state check, unlike the camera button.
     */
    View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!PermissionUtils.permissionAlbum()){
                return;
            }

            ShipingXuanzeFragment xuanzeshiping = new ShipingXuanzeFragment();
            xuanzeshiping.show(getActivity().getFragmentManager() ,ShipingXuanzeFragment.class.getSimpleName());
        }
    };

    @Override
    public void onStart() {
        // chatAdapter is set only by method1, so method1 must already have run. The draft is put
        // back only when it is not blank. In that case the box takes focus and the window's
        // keyboard mode is set to always visible.
        super.onStart();

        // 首次加载聊天记录
        chatAdapter.recordList();

        // 未发送文本消息的寄存
        String text = SaveTextNotSentUtils.get(userIdOrGroupKey);
        if(!StringUtils.isBlank(text)){
            editTextContent.setText(text);
            editTextContent.requestFocus();
            // 设置软键盘显示状态为SOFT_INPUT_STATE_ALWAYS_VISIBLE
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onStop() {
        // Stores the box contents whether blank or not, so clearing the box before leaving
        // replaces an earlier draft.
        super.onStop();
        SaveTextNotSentUtils.save(userIdOrGroupKey, editTextContent.getText().toString());
    }

    /** 注册事件 */
    @SuppressLint("ClickableViewAccessibility")
    private void initBindEvents(View view){
        // 切换语音或者文字聊天按钮
        ImageView buttonSwitchVoiceSegmentOrText = view.findViewById(R.id.buttonSwitchVoiceSegmentOrText);
        buttonSwitchVoiceSegmentOrText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(Tag, "语音或者文字聊天按钮被点击");
                switchVoiceSegmentOrText();
            }
        });

        // 发送文字消息按钮
        Button buttonSend = view.findViewById(R.id.buttonSend);
        // Finds the box through the captured root view and clears it before the blank check, so
        // input made only of whitespace is thrown away. If sendText throws, the error is only
        // printed and the cleared text is not restored.
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                Log.i(Tag, "发送文字信息按钮被点击");
                EditText editTextContent = view.findViewById(R.id.editTextContent);

                String content =  editTextContent.getText().toString().trim();

                // 清空文本框内容
                editTextContent.setText("");

                // 发送的文本不能为空
                if(StringUtils.isBlank(content)){
                    return;
                }

                MessageApi messageApi = MessageApi.getInstance();
                try {
                    messageApi.sendText(content, friendUserId, groupId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 聊天功能面板隐藏或者显示按钮
        ImageView buttonSwitchFunctionPanel = view.findViewById(R.id.buttonSwitchFunctionPanel);
        buttonSwitchFunctionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(Tag, "聊天按钮功能面板隐藏或者显示按钮被点击");
                hideOrShowChatFunctionPanel();
            }
        });

        // 文本框点击事件
        EditText editTextContent = view.findViewById(R.id.editTextContent);
        // A tap on the box refreshes the chat list, scrolls it to the end and closes the function
        // panel. Closing the panel also focuses the box and asks for the keyboard.
        editTextContent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ChatAdapter.getInstance().notifyDataSetChanged();
                ChatAdapter.getInstance().scrollToBottom();
                hideTableRowChatFunctionPanel();
            }
        });
        // 给输入框添加文本改变监听器
        editTextContent.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            // The Send button and the panel toggle replace each other. Non-blank text shows Send
            // and hides the toggle; blank or whitespace-only text does the reverse. The current
            // visibility is checked first, so repeated edits skip setting the same state again.
            @Override
            public void afterTextChanged(Editable s)
            {
                String content_str = editTextContent.getText().toString();
                int visibility = buttonSend.getVisibility();
                if (TextUtils.isEmpty(content_str.trim()))
                {
                    if (visibility == View.VISIBLE)
                    {
                        buttonSend.setVisibility(View.GONE);
                        buttonSwitchFunctionPanel.setVisibility(
                                View.VISIBLE);
                    }
                }
                else
                {
                    if (visibility == View.GONE)
                    {
                        buttonSend.setVisibility(View.VISIBLE);
                        buttonSwitchFunctionPanel.setVisibility(
                                View.GONE);
                    }
                }
            }
        });

        // 录音按钮触屏事件
        buttonRecordVoiceSegment = view.findViewById(R.id.buttonRecordVoiceSegment);
        // Hold to talk. ACTION_DOWN starts recording and a 60-second auto-release timer; ACTION_UP
        // stops recording, reads the clip, and then either sends it or cancels.
        buttonRecordVoiceSegment.setOnTouchListener(new View.OnTouchListener() {
            // Non-null only while a recording is running. ACTION_UP reads and sends a clip only
            // when it finds a timer, so an UP with no recording started (for example, after
            // recorder.start threw) only resets the text and the dialog.
            Timer timer = null;
            // Reused across presses. The too-short branch replaces it with a dialog in a different
            // style, and later presses reuse that one after setting their own content view again.
            VoiceDialog log = new VoiceDialog(getContext(),
                    R.style.edit_AlertDialog_style);

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // 【1】、麦克风权限
                if (!PermissionUtils.permissionRecord(getActivity())){
                    return false;
                }

                if(recorder == null){
                    recorder = new AmrVoiceRecorder(getContext());
                }

                // 按住说话
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    // 检查录音通话或者正在录音通话中
                    try{
                        // An ongoing call stops the recording from starting. If the check itself
                        // throws, the exception is only logged and recording goes ahead.
                        if (CallManager.getInstance().inCalling()){
                            Toast.makeText(getActivity(), "通话中,稍后再试", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }catch (Exception e){
                        LOGGER.error(e.getMessage(), e);
                    }

                    ChatAdapter.getInstance().stopActivity();

                    buttonRecordVoiceSegment.setText("松开结束");

                    log.setContentView(R.layout.voicedialog);
                    log.show();

                    // 开始录音
                    try {
                        recorder.start();

                        // 60秒后自动模拟松开
                        if(timer == null){
                            timer = new Timer();
                        }
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Timer tasks run on the timer's own thread, so the synthetic
                                // release is dispatched on the UI thread. Its position is (0,0),
                                // and a y of 0 is not below 0, so after 60 seconds the clip is
                                // sent rather than cancelled.
                                MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);

                                ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        buttonRecordVoiceSegment.dispatchTouchEvent(upEvent);
                                    }
                                });
                            }
                        }, 60000);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    buttonRecordVoiceSegment.setText("按住 说话");

                    //先停止录制
                    try {
                        log.stopRecord();
                        log.dismiss();
                        // Cancelling and clearing the timer here stops the pending 60-second task
                        // and marks the recording as finished for the next press.
                        if(timer != null){
                            timer.cancel();
                            timer = null;
                            // 发送语音

                            // 获得录音数据并释放资源
                            byte[] bytes = recorder.readAndRelease();
                            String base64Audio = Base64Utils.encode(bytes);
                            // 返回录音时长（秒）
                            int seconds = recorder.getSeconds();


                            // A negative y means the finger was lifted above the button's top
                            // edge, and the clip is dropped with a toast.
                            if(motionEvent.getY() < 0){
                                Toast.makeText(getActivity(), "语音发送已取消", Toast.LENGTH_LONG).show();
                                return false;
                            }

                            // 必须 录音超过1秒
                            if (bytes != null && recorder.getSeconds() > 0) {
                                MessageApi.getInstance().sentVoice(base64Audio, friendUserId, groupId, seconds);
                            }				// 录音时间太短，不发送
                            else {
                                log = new VoiceDialog(getContext(), R.style.PermissionDialog);
                                log.setContentView(R.layout.voicedialog2);
                                log.show();
                                new CountDownTimer(1000, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                    }
                                    public void onFinish() {
                                        log.dismiss();
                                    }
                                }.start();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(Tag, e.getMessage(), e);
                    }
                }
                return true;
            }
        });
    }

    /** 切换聊天功能面板 */
    private void hideOrShowChatFunctionPanel(){
        //先显示文本输入框，然后进行切换
        showEditTextContent();
        //隐藏按住说话按钮
        hideButtonRecordVoiceSegment();
        // The text box is shown and the record button hidden before the toggle, so either result
        // of the toggle leaves text mode active.
        View view = getView();
        View tableRowChatFunctionPanel = view.findViewById(R.id.tableRowChatFunctionPanel);
        int visibility = tableRowChatFunctionPanel.getVisibility();
        // Hiding the panel brings up the keyboard, and showing the panel hides it, so the two take
        // turns for the same screen space.
        if (visibility == View.VISIBLE){
            hideTableRowChatFunctionPanel();
        }
        else
        {
            showTableRowChatFunctionPanel();
        }
    }

    /** 隐藏功能面板 */
    private void hideTableRowChatFunctionPanel()
    {
        // getView() returns null before onCreateView returns and after the view is destroyed. This
        // helper and the other view helpers below expect a live view.
        View view = getView();
        View tableRowChatFunctionPanel = view.findViewById(R.id.tableRowChatFunctionPanel);
        tableRowChatFunctionPanel.setVisibility(View.GONE);

        //然后弹出输入法
        EditText editTextContent = view
                .findViewById(R.id.editTextContent);
        editTextContent.requestFocus();
        // The input service comes from ApplicationContext's current activity. SHOW_IMPLICIT asks
        // for the keyboard without forcing it.
        InputMethodManager showInputMethodManagr = (InputMethodManager) ApplicationContext.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        showInputMethodManagr.showSoftInput(editTextContent, InputMethodManager.SHOW_IMPLICIT);
    }

    /** 显示功能面板 */
    private void showTableRowChatFunctionPanel()
    {
        View view = getView();
        View tableRowChatFunctionPanel = view
                .findViewById(R.id.tableRowChatFunctionPanel);
        tableRowChatFunctionPanel.setVisibility(View.VISIBLE);

        //隐藏输入法
        InputMethodManager showInputMethodManagr = (InputMethodManager) ApplicationContext.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the fragment root's window token. Flag 0 places no condition on
        // how the keyboard was first shown.
        showInputMethodManagr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     *  切换语音或者文本框
     */
    private void switchVoiceSegmentOrText() {
        // The panel is closed first in both directions. That call also focuses the box and asks
        // for the keyboard, and the voice branch then hides the keyboard again through
        // hideEditTextContent.
        hideTableRowChatFunctionPanel();

        View view = getView();
        ImageView switchVoiceSegmentOrText = view.findViewById(R.id.buttonSwitchVoiceSegmentOrText);
        EditText editTextContent = view.findViewById(R.id.editTextContent);
        String text = editTextContent.getText().toString();
        Button buttonSend = view.findViewById(R.id.buttonSend);
        ImageView buttonSwitchFunctionPanel = view.findViewById(R.id.buttonSwitchFunctionPanel);
        Drawable drawable1;
        Drawable drawable2;

        //当前显示文本框时切换为语音
        if (editTextContent.getVisibility() == View.VISIBLE){
            hideEditTextContent();
            //显示录音按钮
            showButtonRecordVoiceSegment();
            //改变图标
            drawable1 = ContextCompat.getDrawable(getActivity(), R.drawable.jianpan);
            switchVoiceSegmentOrText.setImageDrawable(drawable1);
        }
        else{
            //显示文字
            showEditTextContent();
            hideButtonRecordVoiceSegment();
            drawable2 = ContextCompat.getDrawable(getActivity(),R.drawable.a28);
            switchVoiceSegmentOrText.setImageDrawable(drawable2);
            // Restores the Send or panel-toggle choice from the draft, using the same
            // trimmed-blank rule as the TextWatcher.
            if (TextUtils.isEmpty(text.trim())){
                buttonSwitchFunctionPanel.setVisibility(View.VISIBLE);
                buttonSend.setVisibility(View.GONE);
            }
            else
            {
                buttonSwitchFunctionPanel.setVisibility(View.GONE);
                buttonSend.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideEditTextContent() {
        View view = getView();
        EditText editTextContent = view.findViewById(R.id.editTextContent);
        editTextContent.setVisibility(View.GONE);
        Button buttonSend = view.findViewById(R.id.buttonSend);
        // Send is hidden together with the box even if text is present, so it does not show in
        // voice mode. The text itself is kept for when text mode returns.
        buttonSend.setVisibility(View.GONE);
        InputMethodManager showInputMethodManagr = (InputMethodManager) ApplicationContext.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        showInputMethodManagr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void showEditTextContent() {
        EditText editTextContent = getView().findViewById(R.id.editTextContent);
        editTextContent.setVisibility(View.VISIBLE);
        editTextContent.requestFocus();
        //弹出输入法
        InputMethodManager showInputMethodManagr = (InputMethodManager) ApplicationContext.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        showInputMethodManagr.showSoftInput(editTextContent, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Also resets the mode icon to a28, the same icon switchVoiceSegmentOrText sets for text mode.
     */
    private void hideButtonRecordVoiceSegment() {
        View view = getView();
        buttonRecordVoiceSegment.setVisibility(View.GONE);
        Drawable drawable = ContextCompat.getDrawable(ApplicationContext.getCurrentActivity() ,R.drawable.a28);
        ImageView buttonSwitchVoiceSegmentOrText = view.findViewById(R.id.buttonSwitchVoiceSegmentOrText);
        buttonSwitchVoiceSegmentOrText.setImageDrawable(drawable);
    }

    private void showButtonRecordVoiceSegment() {
        View view = getView();
        buttonRecordVoiceSegment.setVisibility(View.VISIBLE);
        ImageView buttonSwitchFunctionPanel = view.findViewById(R.id.buttonSwitchFunctionPanel);
        // Shows the panel toggle, because the Send button was hidden together with the text box.
        buttonSwitchFunctionPanel.setVisibility(View.VISIBLE);
    }

    private void getPicFromCamera() {
        // Each capture gets a new random name ending in .png. It is stored in the field so
        // onActivityResult can open the same file.
        pictureName = UUID.randomUUID()+".png";
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // 设置存放文件的位置
        File pictureFile = null;
        try {
            // If the target file cannot be created, the camera is not opened.
            pictureFile = FileManager.createFileIfNeed(pictureName);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Uri output = null;
        if(Build.VERSION.SDK_INT <= 23) {
            output = Uri.fromFile(pictureFile);
        }else {
            output = FileProvider.getUriForFile(getActivity(), "link.android.file.provider", pictureFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        //画质
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // Request code 2 sends the result to the compress-then-edit branch of onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        switch (requestCode) {
            case 2:
                // The result is skipped while external storage is not mounted.
                if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    return;
                }
                // 先压缩
                Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
                Tiny.getInstance().source(FileManager.readpic(pictureName)).asFile().withOptions(options).compress(new FileWithBitmapCallback() {
                    @Override
                    public void callback(boolean isSuccess, Bitmap bitmap, String outfile, Throwable t) {


                        // 压缩完成之后，启动编辑图像
                        if(resultCode == Activity.RESULT_OK && isSuccess && outfile != null) {
                            Uri imageUri = Uri.fromFile(new File(outfile));
                            // 首先编辑图片
                            Intent intent = new Intent(getActivity(), IMGEditActivity.class);
                            intent.putExtra("IMAGE_URI", imageUri);
                            intent.putExtra("isPhotograph", true);
                            startActivity(intent);
                        }
                    }
                });
                break;

            case 10401:
                // 文件选择结果
                List<String> filelist = FilePickerManager.INSTANCE.obtainData();
                if(filelist == null || filelist.size() <= 0){
                    break;
                }

                uploadFile(filelist.get(0));

                // The list returned by the picker manager is cleared after posting, so a later
                // result does not return this file again.
                FilePickerManager.INSTANCE.obtainData().clear();
                break;
            default:
                // Any other request code is passed to the Fragment default.
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    // 注销事件
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the registration made in onCreateView, so no more events reach this instance
        // after destruction.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 接入呼叫
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void inboundCall(InboundCallEvent event) {
        // 模拟松开录音按钮
        MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP,
                0, 0, 0);
        // An incoming call replays a release on the record button. A running recording stops and,
        // with y at 0, is sent as usual. With no recording running, only the button text and
        // dialog are reset.
        buttonRecordVoiceSegment.dispatchTouchEvent(upEvent);
    }
    /**
     * 消息监听器 - 编辑完成事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void editCompleteEvent(EditPhotoEvent event) {
        // Only edits that began from the camera path continue. Others are ignored here.
        if(!event.isPhotograph) {
            return;
        }

        // The edited image path is used both as the message content and as the file to upload.
        String path = event.imageUri;

        // 创建上传文件事件
        UploadFileToOssEvent uploadFileToOssEvent = new UploadFileToOssEvent();
        uploadFileToOssEvent.content = path;

        // 好友或者群
        uploadFileToOssEvent.userIdTo = friendUserId;
        uploadFileToOssEvent.groupId = groupId;

        // 图片
        if(uploadFileToOssEvent.userIdTo > 0){
            uploadFileToOssEvent.type = 3;
        }
        else{
            uploadFileToOssEvent.type = 6;
        }

        // 首先构造一个消息节点
        uploadFileToOssEvent.hasOrigin = true;
        uploadFileToOssEvent.filePath = path;
        uploadFileToOssEvent.receiptId = UUID.randomUUID().toString();
        uploadFileToOssEvent.isUpload = true;

        // 发送事件
        EventBus.getDefault().post(uploadFileToOssEvent);
    }

    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recommendFriendEvent(RecommendFriendEvent event) {
        // Any exception, such as a missing contact or group record, is printed, and if it happens
        // before show() the dialog never appears.
        try {

            // 添加自定义视图
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            // Inflated without a parent because DialogUtil supplies the window it is shown in.
            @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.dialog_recommend, null);

            TextView friendNickname = view.findViewById(R.id.friendNickname);
            ImageView friendAvatar = view.findViewById(R.id.friendAvatar);
            TextView recommend = view.findViewById(R.id.recommendFriendNickname);

            long recommendFriendId = event.recommendFriendId;

            // 使用自定义视图
            LianxirenDao dao = com.xy.chat.app.aschat.dao.Manager.getInstance().getLianxirenDao();
            String friendNicknameStr = "";
            // 群聊
            if(groupId > 0){
                // 获得群名称
                friendNicknameStr = com.xy.chat.app.aschat.dao.Manager.getInstance().getChatGroupDao().findByGroupId(groupId).getNickname();
                // 先确定是否有缓存
                Bitmap cache = lruCache.get(GroupAvatarUtils.cacheKeyPrefix + groupId);
                // 如果有缓存
                if(cache != null){
                    // 获得渲染后的群聊头像
                    GroupAvatarUtils.loadGroupAvatar(groupId, friendAvatar, cache);
                }
            }
            else{
                // 单聊 获取好友
                Lianxiren friend = dao.getByLianxirenId(friendUserId);
                friendNicknameStr = friend.getLianxirenName();
                LianxirenViewModel.getInstance(getActivity()).renderAvatarView(friend, friendAvatar);
            }
            friendNickname.setText(friendNicknameStr);

            // 为按钮添加事件
            TextView defineTextView = view.findViewById(R.id.define);
            TextView cancelTextView = view.findViewById(R.id.cancel);


            // The recommended contact is looked up here for the label and again on confirm, so the
            // card that is sent reflects the record at confirm time.
            Lianxiren recommendFriend = dao.getByLianxirenId(recommendFriendId);
            recommend.setText("[名片]" + recommendFriend.getLianxirenName());


            DialogUtil dialogUtil = new DialogUtil(
                    getActivity(),
                    0,
                    0,
                    view,
                    R.style.edit_AlertDialog_style);
            // Not cancelable, so only the two text buttons close it.
            dialogUtil.setCancelable(false);
            dialogUtil.show();

            defineTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the card is built, so a failure below is only
                    // printed.
                    dialogUtil.dismiss();

                    try {
                        Lianxiren recommendFriend =  dao.getByLianxirenId(recommendFriendId);
                        // The card is sent as fastjson text with headPath, userId, name and
                        // account taken from the contact record.
                        JSONObject recommendJsonObject = new JSONObject();
                        recommendJsonObject.put("headPath", recommendFriend.getAvatarThumbnailPath());
                        recommendJsonObject.put("userId", recommendFriendId);
                        recommendJsonObject.put("name", recommendFriend.getLianxirenName());
                        recommendJsonObject.put("account", recommendFriend.getUniqueIdentifier());

                        // 创建上传文件事件
                        UploadFileToOssEvent uploadFileToOssEvent = new UploadFileToOssEvent();
                        uploadFileToOssEvent.content = recommendJsonObject.toJSONString();

                        // 好友或者群
                        uploadFileToOssEvent.userIdTo = friendUserId;
                        uploadFileToOssEvent.groupId = groupId;

                        // 名片
                        if(uploadFileToOssEvent.userIdTo > 0){
                            uploadFileToOssEvent.type = 23;
                        }
                        else{
                            uploadFileToOssEvent.type = 33;
                        }
                        uploadFileToOssEvent.receiptId = UUID.randomUUID().toString();

                        // 发送事件
                        EventBus.getDefault().post(uploadFileToOssEvent);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            cancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogUtil.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    /**
     * Posts the path chosen in the file picker. The same string goes into content and filePath,
     * the type is 22 for a friend chat and 32 otherwise, and isUpload is set to true.
     */
    public void uploadFile(String imageUri) {

        // 创建上传文件事件
        UploadFileToOssEvent upLordFileToOssEvent = new UploadFileToOssEvent();
        upLordFileToOssEvent.content = imageUri;

        // 好友或者群
        upLordFileToOssEvent.userIdTo = friendUserId;
        upLordFileToOssEvent.groupId = groupId;

        // 文件
        if(upLordFileToOssEvent.userIdTo > 0){
            upLordFileToOssEvent.type = 22;
        }
        else{
            upLordFileToOssEvent.type = 32;
        }

        // 首先构造一个消息节点
        upLordFileToOssEvent.filePath= imageUri;
        upLordFileToOssEvent.receiptId = UUID.randomUUID().toString();
        upLordFileToOssEvent.isUpload = true;

        // 发送事件
        EventBus.getDefault().post(upLordFileToOssEvent);
    }

    /**
     * 发送选中的视频，必要时压缩视频
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void videoSelectedEvent(VideoSelectedEvent event) throws Exception{
        // Runs on an EventBus background thread, so the server checks and video compression below
        // keep the main thread free. The resulting UploadFileToOssEvent is posted from this thread
        // too.
        Video video = event.video;
        long duration = video.getDuration();
        String path = video.getPath();
        // The cast applies to duration before the division, giving whole seconds: 65,432 ms gives
        // 65.
        int length = (int) duration / 1000;
        long size = video.getSize();
        boolean isCompress = false;
        JSONObject imageJSONObject = new JSONObject();
        imageJSONObject.put("length", length);

        // 是否需要压缩视频
        long mb = (size / 1024 / 1024);
        // Size is in whole megabytes by integer division. 10,485,760 bytes gives 10 and is
        // compressed; 8,912,896 bytes gives 8 and is not, since only values above 8 count.
        if(mb > 8l) {
            isCompress = true;
        }

        String thumbnailPath = FileUtils.getThumbnailPath(path);

        // The server is asked about the thumbnail first. Only when the thumbnail is known is the
        // video itself checked, and a known video adds storagePath and turns compression off. An
        // unknown thumbnail leaves out both URLs, and isCompress keeps the size-based value.
        String objectAccessUrl = checkObjectExists(thumbnailPath);
        if(!StringUtils.isBlank(objectAccessUrl)) {
            imageJSONObject.put("imagePath", objectAccessUrl);
            // 视频本身已经存在了
            objectAccessUrl = checkObjectExists(path);
            if(!StringUtils.isBlank(objectAccessUrl)){
                imageJSONObject.put("storagePath", objectAccessUrl);
                isCompress = false;
            }
        }
        imageJSONObject.put("isCompress", isCompress);


        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image header, so outWidth and outHeight are filled
        // without loading pixels. A file that cannot be decoded leaves them at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumbnailPath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        imageJSONObject.put("width", width);
        imageJSONObject.put("height", height);

        // 创建上传文件事件
        UploadFileToOssEvent uploadFileToOssEvent = new UploadFileToOssEvent();
        uploadFileToOssEvent.content = imageJSONObject.toJSONString();

        // 好友或者群
        uploadFileToOssEvent.userIdTo = friendUserId;
        uploadFileToOssEvent.groupId = groupId;

        // 视频
        if(uploadFileToOssEvent.userIdTo > 0){
            // Friend chats get video type 21; any other chat gets 31.
            uploadFileToOssEvent.type = 21;
        }
        else{
            uploadFileToOssEvent.type = 31;
        }

        // 首先构造一个消息节点
        uploadFileToOssEvent.filePath= path;
        String receiptId = UUID.randomUUID().toString();
        uploadFileToOssEvent.receiptId = receiptId;
        uploadFileToOssEvent.isUpload = true;

        // The video is compressed before the message is made, so the stored content already holds
        // videoCompressPath when the thumbnail upload finishes and asks for the video's upload.
        if(isCompress) {
            try{
                // 首先对视频进行压缩
                Context context = getActivity();
                String storagePath = FileUtils.getVideoStoragePath();
                // 800 * 3000 = 2,400,000, passed as the bitrate along with the source video's
                // width and height.
                int bit_rate = (int) (800 * 3000);
                // The call returns the path of the compressed copy written under storagePath. If
                // compression throws, the error is printed and the event is still posted below
                // with the content built so far.
                String outputPath = SiliCompressor.with(context).compressVideo(path, storagePath, video.getWidth(), video.getHeight(), bit_rate);

                // 放入压缩地址
                imageJSONObject.put("videoCompressPath", outputPath);
                uploadFileToOssEvent.content = imageJSONObject.toJSONString();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        // 发送事件
        EventBus.getDefault().post(uploadFileToOssEvent);
    }

    /**
     * 检查文件是否已存在于服务器上，存在则返回访问地址
     * @param filePath
     */
    private String checkObjectExists(String filePath) {
        // Sends a one-element JSON array with the file's byte length and MD5. It returns
        // objectAccessUrl from the first element of the response's data array, or null.
        try{
            String objectAccessUrl = null;
            File file = new File(filePath);
            long length = file.length();
            String fileMD5 = FileUtils.getFileMD5(file);

            // A missing or empty file, or a blank MD5, returns null without contacting the server.
            if(length <= 0 || StringUtils.isBlank(fileMD5)){
                return objectAccessUrl;
            }

            JSONArray jsonArray = new JSONArray();
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            jsonObject.put("length", length);
            jsonObject.put("md5", fileMD5);
            jsonArray.put(jsonObject);

            // Posts to the checkObjectExists path under GatewayConfig.OssUrl, using org.json types
            // rather than the fastjson ones used elsewhere in this class.
            org.json.JSONObject responseJsonObject = RestClient.getInstance().postAndReturnJSONObject(GatewayConfig.OssUrl + "/api/v1/oss/checkObjectExists", null, jsonArray);

            // 远程调用成功
            if(responseJsonObject != null){
                JSONArray objects = responseJsonObject.getJSONArray("data");

                // 获得第一个返回的对象
                if(objects != null && objects.length() > 0){
                    // A JSON null for objectAccessUrl counts as not found, and the method returns
                    // null.
                    if(!((org.json.JSONObject) objects.get(0)).isNull("objectAccessUrl")) {
                        objectAccessUrl = ((org.json.JSONObject) objects.get(0)).getString("objectAccessUrl");
                    }
                }
            }
            return objectAccessUrl;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
