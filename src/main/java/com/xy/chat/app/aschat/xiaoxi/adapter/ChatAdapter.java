/*
 * Renders one conversation's messages in the ListView with id xiaoxi_lv as a single shared
 * BaseAdapter, with an AdapterDataStore supplying the rows. Adapter position 0 is a fixed header
 * row, and positions 1..n map to store index position - 1. One set of click and long-click
 * listeners is shared by every row; each handler reads the message's local id from a JSONObject
 * tag (or a Message tag, for avatars) and looks the message up again through MessageDao. Voice
 * messages share one lazily created VoicePlayer, and when a clip plays to its end, playback moves
 * on to the next message through nextCanPlayer. installAdapter must run before recordList, the
 * add/remove methods and any rendering, because it sets the list view, the conversation ids and
 * the data store that all of these use.
 */
package com.xy.chat.app.aschat.xiaoxi.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorridex.android.common.media.audio.VoicePlayer;
import com.dorridex.android.common.media.audio.amr.AmrVoicePlayer;
import com.xujiaji.happybubble.BubbleDialog;
import com.xujiaji.happybubble.BubbleLayout;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.ShipingbofangActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.OnInvokeMarkVoiceAsReadEvent;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.fragment.HaoyouInfoFragment;
import com.xy.chat.app.aschat.lianxiren.fragment.UserInfoFragment;
import com.xy.chat.app.aschat.manager.AudioServerManager;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.NetworkStatusManager;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.util.Base64Utils;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.ImageUtil;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.view.ProgressBarModel;
import com.xy.chat.app.aschat.xiaoxi.api.MessageApi;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;
import com.xy.chat.app.aschat.xiaoxi.eventBus.DownloadFileFromOssEvent;
import com.xy.chat.app.aschat.xiaoxi.fragment.ForwardPickerFragment;
import com.xy.chat.app.aschat.xiaoxi.fragment.ShowPhotoFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.greenrobot.eventbus.EventBus;

public class ChatAdapter extends BaseAdapter {
    private static final String TAG = ChatAdapter.class.getSimpleName();
    /**
     * Lazily created singleton; installAdapter overwrites its conversation ids and data store, so
     * it serves one conversation at a time.
     */
    private static ChatAdapter instance;
    private AdapterDataStore adapterDataStore = null;
    private ListView listView;
    private long friendUserId;
    private long groupId;


    //播放相关
    public VoicePlayer player;
    /**
     * Read from whatever activity is current when the singleton is first built, so an activity
     * must already be registered with ApplicationContext by then; onStop later uses it to switch
     * the speakerphone off and restore MODE_NORMAL.
     */
    private AudioManager audioManager = (AudioManager) ApplicationContext.getCurrentActivity().getSystemService(Context.AUDIO_SERVICE);
    /**
     * Local id of the voice message now playing, or -1 when none; voiceClick sets it and compares
     * against it to toggle, and the player's onStop resets it.
     */
    public static long currentPlayingVoiceMessageId = -1;

    private MessageDao messageDao = Manager.getInstance().getMessageDao();
    /**
     * Written by the scroll listener in recordList and read by receiveMessageAddToAdapter to
     * decide whether an incoming message should pull the list to the bottom.
     */
    private boolean isLastItemVisible = false;

    /**
     * 播放语音
     * 1.消息id，声音地址，是否播放。设置为已播放。
     * 2.播放------一个共用播放对象,大家都可以中断，
     */
    View.OnClickListener voiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds "type" and the local "id"; the message is read again from the DAO so
            // that a file path saved since the row was drawn is taken into account.
            Activity activity = ApplicationContext.getCurrentActivity();
            try {
                // Playback is refused while CallManager reports an active call, before the tag is
                // even read.
                if (CallManager.getInstance().inCalling()) {
                    TipsUtils.showToast(activity, "通话中,稍后再试", Toast.LENGTH_LONG);
                    return;
                }

                JSONObject jsonObject;
                jsonObject = (JSONObject) v.getTag();
                int type = jsonObject.getInteger("type");
                long id = jsonObject.getLong("id");
                Message message=messageDao.getById(id);
                // A message with no local file can only be played after a download, so it is
                // rejected right away when NetworkStatusManager says the device is offline.
                if (StringUtils.isBlank(message.getFilePath()) && !NetworkStatusManager.connected ){
                    TipsUtils.showToast(activity,"当前网络不可用",Toast.LENGTH_LONG);
                    return;
                }

                // Only types 2 and 5 reach the player; the player is built on the first such click
                // and then reused by every later click, and voiceClick assumes it is non-null.
                if (type == 2 || type == 5) {
                    if (null == player) {
                        player = new AmrVoicePlayer(activity);
                    }
                    voiceClick(id, (LinearLayout) v);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    };

    private View.OnClickListener imageViewChatItemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject jsonObject = null;
            // The image view carries no tag itself; the JSONObject sits on its parent, which must
            // be a LinearLayout. This cast is outside the try block, so a different parent type
            // ends the click with an exception.
            jsonObject = (JSONObject) ((LinearLayout) v.getParent()).getTag();
            int type = jsonObject.getInteger("type");
            if (type == 3 || type == 6) {
                int id = jsonObject.getInteger("id");
                try {
                    Message message = messageDao.getById(id);
                    // ShowPhotoFragment gets the conversation (friendId, groupId) and the
                    // message's local id, and loads what it shows from those.
                    Bundle fragmentData = new Bundle();
                    fragmentData.putLong("friendId", getFriendUserId());
                    fragmentData.putLong("groupId", getGroupId());
                    fragmentData.putLong("id", message.getId());

                    ShowPhotoFragment talkFragment = new ShowPhotoFragment();
                    talkFragment.setArguments(fragmentData);
                    talkFragment.show(ApplicationContext.getCurrentActivity().getFragmentManager(), ShowPhotoFragment.class.getSimpleName());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    };


    private View.OnClickListener imageViewSendFailOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tap on the send-failed marker: the stored message is handed back to MessageApi for
            // resending, and the list is refreshed.
            JSONObject jsonObject = (JSONObject) v.getTag();

            int id = jsonObject.getInteger("id");
            try {
                Message message = messageDao.getById(id);
                MessageApi.getInstance().repeatSendMessage(message);
                notifyDataSetChanged();
                // Transcript mode is switched off after the refresh so resending does not make the
                // list jump to the bottom.
                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    };

    /**
     * Long-press menu shared by every message part. It builds a BubbleDialog anchored to the
     * pressed view, shows only the action rows that suit the message's type and send state, and
     * wires each row to its action.
     */
    View.OnLongClickListener operation =new View.OnLongClickListener(){
        @Override
        public boolean onLongClick(View v) {
            Activity activity = ApplicationContext.getCurrentActivity();

            BubbleLayout bubbleLayout = new BubbleLayout(activity);
            bubbleLayout.setBubbleColor(activity.getResources().getColor(R.color.messageDialog));
            bubbleLayout.setLookLength(30);
            bubbleLayout.setLookWidth(30);
            BubbleDialog dialog = new BubbleDialog(activity);
            final View dialogView = LayoutInflater.from(activity).inflate(R.layout.xiaoxi_content_operation, null);
            dialog.addContentView(dialogView)
                    .setClickedView(v)
                    .calBar(true)
                    .setBubbleLayout(bubbleLayout);
            // The tag is looked for first on the view itself, then on a LinearLayout parent, then
            // on a RelativeLayout parent; each fallback runs only when the previous cast throws,
            // that is, when the tag or parent found is of another type.
            JSONObject jsonObject = null;
            try {
                jsonObject = (JSONObject) v.getTag();
            } catch (Exception e1) {
                try {
                    jsonObject = (JSONObject) ((LinearLayout) v.getParent()).getTag();
                } catch (Exception e) {
                    jsonObject = (JSONObject) ((RelativeLayout) v.getParent()).getTag();
                }
            }
            int type = jsonObject.getInteger("type");
            final int id = jsonObject.getInteger("id");
            try {
                final Message message = messageDao.getById(id);
                final TextView copy = dialogView.findViewById(R.id.textViewFuzhi);
                final TextView delete = dialogView.findViewById(R.id.textViewShanchu);
                final TextView chehui = dialogView.findViewById(R.id.textViewChehui);
                final TextView bofangmoshi = dialogView.findViewById(R.id.bofangmoshi);
                final TextView baocun = dialogView.findViewById(R.id.textViewBaocun);
                final TextView zhuanfa = dialogView.findViewById(R.id.textViewZhuanfa);
                final TextView shoucang = dialogView.findViewById(R.id.textViewShoucang);
                // Every row except delete starts hidden, and the branches below turn rows back on;
                // delete stays available for any type.
                delete.setVisibility(View.VISIBLE);  //全部消息都可以进行删除操作
                bofangmoshi.setVisibility(View.GONE);
                chehui.setVisibility(View.GONE);
                copy.setVisibility(View.GONE);
                baocun.setVisibility(View.GONE);
                zhuanfa.setVisibility(View.GONE);
                shoucang.setVisibility(View.GONE);

                long userId = MySharedPreferences.getUserId(activity);
                // The chehui row needs four things: the current user sent the message, its type is
                // not 12, it has no exception string, and it has a server message id. For example,
                // a sent message that failed and kept an exception string never offers chehui.
                if (message.getUserIdFrom() == userId && message.getType() != 12  //撤回消息不可以进行撤回操作
                    && StringUtils.isBlank(message.getExceptionStr())
                    && message.getMessageId() !=null){   //发出消息状态是已经成功的才标识为已发送，消息id才不为空
                    chehui.setVisibility(View.VISIBLE);
                }

                // Per-type rows. Types 1 and 4 are text (the copy handler reads the pressed
                // TextView); 3 and 6 are images; 2 and 5 are voice; 21/31, 22/32 and 23/33 each
                // get their own mix. The zhuanfa and shoucang rows mostly need the same "sent
                // successfully" test as chehui.
                if (type == 1 || type == 4) {

                    copy.setVisibility(View.VISIBLE);
                    zhuanfa.setVisibility(View.VISIBLE);
                    shoucang.setVisibility(View.VISIBLE);

                } else if (type == 3 || type == 6) {
                    ((ImageView) v).setColorFilter(activity.getResources().getColor(R.color.translucent));

                    baocun.setVisibility(View.VISIBLE);
                    if (StringUtils.isBlank(message.getExceptionStr()) && message.getMessageId() !=null){   //发出消息状态是已经成功的才标识为已发送，消息id才不为空
                        zhuanfa.setVisibility(View.VISIBLE);
                        shoucang.setVisibility(View.VISIBLE);
                    }

                } else if (type == 2 || type == 5) {
                    // The stored play-mode flag decides the label and is also kept as the row's
                    // tag, so the click handler gets the same boolean without reading preferences
                    // again.
                    boolean voicePlayMode = MySharedPreferences.getVoicePlayMode(activity);
                    if (voicePlayMode){
                        bofangmoshi.setText("听筒模式");
                        bofangmoshi.setTag(voicePlayMode);
                    }
                    else {
                        bofangmoshi.setText("扬声器模式");
                        bofangmoshi.setTag(voicePlayMode);
                    }
                    bofangmoshi.setVisibility(View.VISIBLE);

                    if (StringUtils.isBlank(message.getExceptionStr()) && message.getMessageId() !=null){   //发出消息状态是已经成功的才标识为已发送，消息id才不为空
                        shoucang.setVisibility(View.VISIBLE);
                    }

                } else if (type == 22 || type == 32) {

                    if (StringUtils.isBlank(message.getExceptionStr()) && message.getMessageId() !=null){   //发出消息状态是已经成功的才标识为已发送，消息id才不为空
                        zhuanfa.setVisibility(View.VISIBLE);
                        shoucang.setVisibility(View.VISIBLE);
                    }

                } else if (type == 21 || type == 31) {

                    baocun.setVisibility(View.VISIBLE);
                    if (StringUtils.isBlank(message.getExceptionStr()) && message.getMessageId() !=null){   //发出消息状态是已经成功的才标识为已发送，消息id才不为空
                        zhuanfa.setVisibility(View.VISIBLE);
                        shoucang.setVisibility(View.VISIBLE);
                    }

                } else if (type == 23 || type == 33) {

                    if (StringUtils.isBlank(message.getExceptionStr()) && message.getMessageId() !=null){   //发出消息状态是已经成功的才标识为已发送，消息id才不为空
                        zhuanfa.setVisibility(View.VISIBLE);
                    }
                }

                // Window attributes are changed only after show(); dimAmount 0 leaves the chat
                // behind the bubble undimmed.
                dialog.show();
                Window dialogWindow = dialog.getWindow();
                //取消窗口背景变暗
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.dimAmount = 0.0f;
                dialogWindow.setAttributes(lp);
                // Copied into a final local so the anonymous dismiss listener can use it.
                final int finalType = type;
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (finalType == 3 || finalType == 6) {    //图片类型时恢复原来的颜色
                            ((ImageView) v).setColorFilter(null);
                        }
                        dialog.dismiss();
                    }
                });

                final int finalType1 = type;
                if (finalType1 == 1 || finalType1 == 4) {
                    copy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Copy is wired only for types 1 and 4, where the pressed view is the
                            // content TextView; its text is trimmed before going to the clipboard.
                            ClipData clipData = ClipData.newPlainText("", ((TextView) v).getText().toString().trim());
                            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboardManager.setPrimaryClip(clipData);
                            Toast.makeText(activity, "复制成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                chehui.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                            // The recall uses the server message id, which the visibility test
                            // above has already made sure is non-null.
                            MessageApi.getInstance().sendRecall(message.getMessageId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Deleting asks for confirmation first; both define and cancel tear down
                        // the tips dialog before anything else.
                        TipsUtils.tips(true, null, null, null, "确定要删除这条消息？", new TipsListener() {
                            @Override
                            public void define() {
                                TipsUtils.destroy();
                                try {
                                    // The row is deleted for this local id and the current user.
                                    messageDao.deleteById(
                                            id,
                                            MySharedPreferences.getUserId(activity)
                                    );

                                    // The object cache entry for the message is also dropped; for
                                    // local id 42 the key is "message_42". The store and list are
                                    // updated last, so a failed database delete leaves the row in
                                    // place.
                                    String cacheKey = "message_" + id;
                                    Object cacheVal = com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache().get(cacheKey);
                                    if (null != cacheVal) {
                                        com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache().remove(cacheKey);
                                    }
                                    adapterDataStore.remove(id);
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                            }

                            @Override
                            public void cancel() {
                                TipsUtils.destroy();
                            }
                        });
                    }
                });


                bofangmoshi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The boolean comes from the tag set when the menu was built; whether the
                        // shared player is playing is also passed on, and a player that was never
                        // created counts as not playing.
                        boolean voicePlayMode = (boolean)v.getTag();
                        AudioServerManager.getInstance().setVoicePlayMode(voicePlayMode,player!=null? player.isPlaying():false);
                    }
                });

                baocun.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Saving is done by local id; ImageUtil loads the message on its own.
                        ImageUtil.saveImage(id,activity);
                    }
                });


                zhuanfa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ForwardPickerFragment talkFragment = new ForwardPickerFragment();

                        Bundle fragmentData = new Bundle();
                        // ForwardPickerFragment gets only the local message id and decides the
                        // target itself.
                        fragmentData.putInt("id",id);
                        talkFragment.setArguments(fragmentData);
                        talkFragment.show(activity.getFragmentManager(), ForwardPickerFragment.class.getSimpleName());

                    }
                });


                shoucang.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        try {
                            // shoucang can throw before any request goes out (for example while
                            // looking up the gateway or the message); such errors are printed and
                            // ignored.
                            shoucang(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                // A NullPointerException (for example a message missing from the DAO) returns
                // false so the long-click is not consumed; any other exception still returns true.
                if (e instanceof NullPointerException) {
                    return false;
                }
            }
            return true;
        }
    };





    View.OnClickListener avatarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any voice clip stops without moving on to the next one before the sender's profile
            // opens; the avatar's tag is the Message itself, set in getView.
            ChatAdapter.getInstance().stopActivity();
            Message message = (Message) v.getTag();
            HaoyouInfoFragment haoyouInfoFragment = new HaoyouInfoFragment();
            Bundle args = new Bundle();
            args.putLong("userId", message.getUserIdFrom());
            haoyouInfoFragment.setArguments(args);
            haoyouInfoFragment.show(ApplicationContext.getCurrentActivity().getFragmentManager(), HaoyouInfoFragment.class.getSimpleName());
        }
    };


    View.OnClickListener fileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                JSONObject jsonObject ;
                // File rows carry the JSONObject tag on the clicked layout itself.
                jsonObject = (JSONObject)  v.getTag() ;

                int type = jsonObject.getInteger("type");
                int id = jsonObject.getInteger("id");
                Message message=messageDao.getById(id);
                // With no local path the file is downloaded instead of opened. ProgressBarModel
                // tracks one download at a time, so a second tap while a progress bar is
                // registered only shows a toast.
                if (StringUtils.isBlank( message.getFilePath())){
                    long messageId = id;
                    if(ProgressBarModel.getInstance().getProgressBar() !=null ){
                        TipsUtils.showToast( ApplicationContext.getCurrentActivity(),"文件正在下载中",1 );
                        return ;
                    }
                    ProgressBar progress_bar = v.findViewById(R.id.progress_bar);
                    // The row's progress bar is registered against the message id before the
                    // download event is posted, so whoever handles DownloadFileFromOssEvent can
                    // find the bar to update.
                    ProgressBarModel.getInstance().setProgressBar(progress_bar,messageId,true);
                    TipsUtils.showToast( ApplicationContext.getCurrentActivity(),"正在下载中，存储在文件->Download目录下" ,Toast.LENGTH_LONG);
                    DownloadFileFromOssEvent downloadFileFromOssEvent=new DownloadFileFromOssEvent();
                    downloadFileFromOssEvent.id = message.getId();
                    downloadFileFromOssEvent.type = message.getType();
                    downloadFileFromOssEvent.content = message.getContent();
                    EventBus.getDefault().post(downloadFileFromOssEvent);
                }else {
                    // A message that already has a local path is opened straight from that file.
                    File file=new File(message.getFilePath()) ;
                    FileUtils.openFile(file);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    View.OnClickListener videoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The video image's tag sits on its RelativeLayout parent; the playback activity
                // gets only the local id.
                JSONObject jsonObject = (JSONObject) ((RelativeLayout)v.getParent()).getTag();
                int id = jsonObject.getInteger("id");
                Bundle bundle=new Bundle();
                bundle.putLong("id",id);
                Intent intent=new Intent();
                intent.putExtras(bundle);
                intent.setClass(ApplicationContext.getCurrentActivity(), ShipingbofangActivity.class);
                ApplicationContext.getCurrentActivity().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    View.OnClickListener cardListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The card message's content is a JSON object that holds at least userId, name and
            // headPath.
            JSONObject jsonObject = (JSONObject) v.getTag();
            long id = jsonObject.getLong("id");
            try {
                Activity activity = ApplicationContext.getCurrentActivity();
                Message message = messageDao.getById(id);
                JSONObject object = JSONObject.parseObject(message.getContent());
                long userId = object.getLong("userId");
                // Tapping a card for the current user does nothing.
                if (userId == MySharedPreferences.getUserId(activity)){
                    return ;
                }
                Lianxiren lianxiren = Manager.getInstance().getLianxirenDao().getByLianxirenId(userId);
                // Contacts stored as friends open HaoyouInfoFragment by user id. Anyone else gets
                // UserInfoFragment with the card JSON re-keyed so that nickname, id and avatar
                // copy name, userId and headPath.
                if (lianxiren != null && lianxiren.isFriend()){
                    HaoyouInfoFragment haoyouInfoFragment = new HaoyouInfoFragment();
                    Bundle args = new Bundle();
                    args.putLong("userId", userId);
                    haoyouInfoFragment.setArguments(args);
                    haoyouInfoFragment.show(activity.getFragmentManager(), HaoyouInfoFragment.class.getSimpleName());
                }else {
                    object.put("nickname",object.getString("name"));
                    object.put("id",userId);
                    object.put("avatar",object.getString("headPath"));
                    Bundle args = new Bundle();
                    args.putString("data", object.toString());
                    UserInfoFragment userInfoFragment = new UserInfoFragment();
                    userInfoFragment.setArguments(args);
                    userInfoFragment.show(activity.getFragmentManager(), UserInfoFragment.class.getSimpleName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    private ChatAdapter() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ChatAdapter getInstance() {
        if (null == instance) {
            instance = new ChatAdapter();
        }
        return instance;
    }

    /**
     * For messages the user sends: append, refresh, and always move to the bottom. Before
     * installAdapter there is no store, and the call does nothing.
     */
    public void sendMessageAddToAdapter(long messageId) {
        if (this.adapterDataStore != null) {
            this.adapterDataStore.append(messageId);
            notifyDataSetChanged();
            scrollToBottom();
        }
    }

    public void receiveMessageAddToAdapter(long messageId) {
        if (this.adapterDataStore != null) {
            // Read before appending, so the scroll decision reflects whether the user was at the
            // bottom before the new row arrived.
            boolean isLastItemVisible = this.isLastItemVisible;
            this.adapterDataStore.append(messageId);
            notifyDataSetChanged();
            // Incoming messages pull the list down only when the last row was already visible;
            // otherwise the position is kept so reading older history is not interrupted.
            if (isLastItemVisible) {
                // 如果当前最后一项可见，则滚动到底部
                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            } else {
                // 如果当前最后一项不可见，则不自动滚动
                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            }
        }
    }

    public void removeMessage(long messageId) {
        // Ids of zero or below are ignored, and so is any call made before installAdapter.
        if (messageId > 0 && this.adapterDataStore != null) {
            this.adapterDataStore.remove(messageId);
            notifyDataSetChanged();
        }
    }

    /**
     * The store is dereferenced without a check, so this must not run before installAdapter.
     * Scrolling is done by setting transcript mode on the UI thread, which the list applies on its
     * next data change or layout.
     */
    public void scrollToBottom() {
        if (this.adapterDataStore.getTotalCount() > 0) {
            ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != listView) {
                        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    }
                }
            });
        }
    }

    public void installAdapter(long friendUserId, long groupId) {
        // The list is looked up in the current activity, so this must run while the conversation
        // screen is the current activity.
        listView = ApplicationContext.getCurrentActivity().findViewById(R.id.xiaoxi_lv);
        this.friendUserId = friendUserId;
        this.groupId = groupId;
        // A fresh store per conversation; it gets this adapter so it can drive refreshes.
        this.adapterDataStore = new AdapterDataStore(friendUserId, groupId, this);
        listView.setAdapter(this);
    }

    public long getFriendUserId() {
        return friendUserId;
    }

    public long getGroupId() {
        return groupId;
    }

    /**
     * After the first load the list selects the last message row. With 20 messages the rows are 0
     * to 20 (row 0 is the header), and setSelection(20) lands on the newest one.
     */
    public void recordList() {
        this.adapterDataStore.loadDatasourceInit(new InterfaceResponseHandler() {
            @Override
            public void onSuccess(Object result) {
                int total = adapterDataStore.getTotalCount();
                if (total > 0) {
                    listView.setSelection(total);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // The store answers a page load with setCurrentSelectionPosition; reselecting that row
            // at the first child's current top offset keeps the rows the user was reading in place
            // after older rows are inserted above them.
            private InterfaceResponseHandler interfaceResponseHandler = new InterfaceResponseHandler() {
                @Override
                public void onSuccess(Object result) {
                    JSONObject jsonObject = (JSONObject) result;
                    int top = getTopOffset();
                    int setCurrentSelectionPosition = jsonObject.getInteger("setCurrentSelectionPosition");
                    if (setCurrentSelectionPosition > 0) {
                        listView.setSelectionFromTop(setCurrentSelectionPosition, top);
                    }
                }
            };

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Each scroll event hands the store the visible range, so the store can decide
                // whether to load more.
                adapterDataStore.updateCurrentFirstVisiblePosition(firstVisibleItem, visibleItemCount, totalItemCount, interfaceResponseHandler);

                // Example: firstVisibleItem 15, visibleItemCount 6, totalItemCount 21 gives 21 ==
                // 21, so the last row counts as visible.
                isLastItemVisible = firstVisibleItem + visibleItemCount == totalItemCount; // 更新是否滚动到底部的状态
            }
        });

    }

    /**
     * Pixel top of the first visible child, which is negative when that child is partly scrolled
     * off; 0 when the list has no children or has not been set.
     */
    private int getTopOffset() {
        View v = (listView != null) ? listView.getChildAt(0) : null;
        return (v == null) ? 0 : v.getTop();
    }

    /**
     * Two view types: 1 for rows the current user sent, and 0 for received rows, the header and
     * positions with no message.
     */
    private int viewTypeCount = 2;

    @Override
    public int getCount() {
        // One row more than the store holds, for the header at position 0.
        return adapterDataStore.getTotalCount() + 1; //不为空就是头部显示了消息为加密
    }

    @Override
    public long getItemId(int position) {
        // Shifted by one to match the store indexes, so the header reports -1.
        return position - 1 ;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 3 asks the store for index 2; the header asks for index -1, and the null check
        // below covers whatever the store returns for it.
        Message message = adapterDataStore.get(position - 1);
        if (null == message) {
            return 0;
        }
        boolean isSend = message.getUserIdFrom() == MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
        return isSend ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The header is inflated again on every call and never reuses the recycled view; for group
        // chats (groupId > 0) its text is replaced.
        if (position == 0) {
            view = ApplicationContext.getCurrentActivity().getLayoutInflater().inflate(R.layout.xiaoxi_item_jiami, null);
            if (groupId > 0) {
                TextView length = view.findViewById(R.id.textView_jiami);
                length.setText("消息已加密，对话之外的任何人都无法读取或收听");
            }
            // The tag list with 10000 marks the header, so the branch for types 8–11 below never
            // finds its own type in a header's tag and inflates a fresh view instead of reusing
            // it.
            List<Object> tagList = new ArrayList<>();
            tagList.add(10000);
            view.setTag(tagList);
        } else {
            Message message = adapterDataStore.get(position - 1);
            if (null == message) {
                return view;
            }
            int itemViewType = getItemViewType(position);
            int type = message.getType();
            // Types 8, 9, 10 and 11 use the xiaoxi_xitongxiaoxi layout and bypass
            // ChatAdapterRenderUtils. A recycled view is reused only when its tag list contains
            // the current type; otherwise a new view is inflated.
            if (type == 9 || type == 10 || type == 8 || type == 11) {
                if (view == null) {
                    view = inflaterXitongxiaoxiView(view,message.getContent(),DateFormatUtils.format( message.getCreateTime(),"MM-dd HH:mm:ss"));
                }else{
                    // A recycled row of another kind carries no tag list.
                    List<Integer> tagList= view.getTag() instanceof List ? (List<Integer>) view.getTag() : new ArrayList<Integer>();
                    if (!tagList.contains(type)){
                        view = inflaterXitongxiaoxiView(view,message.getContent(),DateFormatUtils.format( message.getCreateTime(),"MM-dd HH:mm:ss"));
                    }else{
                        ((TextView)( view.findViewById(R.id.tv_xitongxiaoxi))).setText(message.getContent());
                        ((TextView)( view.findViewById(R.id.tv_xitongshijian))).setText(DateFormatUtils.format( message.getCreateTime(),"MM-dd HH:mm:ss"));
                    }
                }
                // The tag is always reset to all four types, so a row built for any one of them
                // can later be recycled for any other of them.
                List<Integer> tagList= new ArrayList<>();
                tagList.add(9);
                tagList.add(10);
                tagList.add(8);
                tagList.add(11);
                view.setTag(tagList);
            } else {
                // All other types are built by ChatAdapterRenderUtils for the sent or received
                // view type. The subviews below exist only in some of its layouts; findViewById
                // returns null for the rest, so each binding is guarded.
                view = ChatAdapterRenderUtils.getInstance().render(view, itemViewType, message);
                LinearLayout linearLayoutYuyin = view.findViewById(R.id.linearLayoutYuyin);
                TextView content = view.findViewById(R.id.content);
                ImageView imageViewChatItem = view.findViewById(R.id.chatItemImageView);
                ImageView imageViewSentFail = view.findViewById(R.id.imageViewSentFail);
                ImageView imageViewAvatar = view.findViewById(R.id.imageViewAvatar);
                LinearLayout linearLayoutYuyintonghua = view.findViewById(R.id.linearLayoutYuyintonghua);
                LinearLayout linearLayoutFile = view.findViewById(R.id.linearLayoutFiles);
                ImageView chatItemVideo = view.findViewById(R.id.imageViewChatVideo);
                LinearLayout linearLayoutCard = view.findViewById(R.id.linearLayout_card);

                if(null != content){
                    content.setOnLongClickListener(operation);
                }
                if(null != linearLayoutYuyin){
                    linearLayoutYuyin.setOnClickListener(voiceListener);
                    linearLayoutYuyin.setOnLongClickListener(operation);
                }
                if(null != imageViewChatItem){
                    imageViewChatItem.setOnLongClickListener(operation);
                    imageViewChatItem.setOnClickListener(imageViewChatItemOnClickListener);
                }
                if(null != linearLayoutYuyintonghua){
                    linearLayoutYuyintonghua.setOnLongClickListener(operation);
                }
                if(null != imageViewSentFail){
                    imageViewSentFail.setOnClickListener(imageViewSendFailOnClickListener);
                }
                // Only received rows (view type 0) get an avatar click, and its tag is the Message
                // object avatarListener expects rather than a JSONObject.
                if (null != imageViewAvatar && itemViewType == 0) {
                    imageViewAvatar.setTag(message);
                    imageViewAvatar.setOnClickListener(avatarListener);
                }
                if(null != linearLayoutFile ){
                    linearLayoutFile.setOnLongClickListener(operation);
                    linearLayoutFile.setOnClickListener(fileListener);
                }
                if(null != chatItemVideo){
                    chatItemVideo.setOnLongClickListener(operation);
                    chatItemVideo.setOnClickListener(videoListener);
                }
                if (null != linearLayoutCard){
                    linearLayoutCard.setOnLongClickListener(operation);
                    linearLayoutCard.setOnClickListener(cardListener);
                }
                if(null != content){
                    content.setOnLongClickListener(operation);
                }
                if(null != linearLayoutYuyin){
                    linearLayoutYuyin.setOnClickListener(voiceListener);
                    linearLayoutYuyin.setOnLongClickListener(operation);
                }
                if(null != imageViewChatItem){
                    imageViewChatItem.setOnLongClickListener(operation);
                    imageViewChatItem.setOnClickListener(imageViewChatItemOnClickListener);
                }
                if(null != linearLayoutYuyintonghua){
                    linearLayoutYuyintonghua.setOnLongClickListener(operation);
                }
                if(null != imageViewSentFail){
                    imageViewSentFail.setOnClickListener(imageViewSendFailOnClickListener);
                }
                if (null != imageViewAvatar && itemViewType == 0) {
                    imageViewAvatar.setTag(message);
                    imageViewAvatar.setOnClickListener(avatarListener);
                }
                if(null != linearLayoutFile ){
                    linearLayoutFile.setOnLongClickListener(operation);
                    linearLayoutFile.setOnClickListener(fileListener);
                }
                if(null != chatItemVideo){
                    chatItemVideo.setOnLongClickListener(operation);
                    chatItemVideo.setOnClickListener(videoListener);
                }
                if (null != linearLayoutCard){
                    linearLayoutCard.setOnLongClickListener(operation);
                    linearLayoutCard.setOnClickListener(cardListener);
                }
            }
        }
        return view;
    }

    @Override
    public Object getItem(int position) {
        // Same one-position shift as getItemId; position 0 asks the store for index -1.
        return adapterDataStore.get(position - 1);
    }

    /**
     * The passed-in view is not used; a new xiaoxi_xitongxiaoxi view is always inflated and filled
     * with the given content and time text.
     */
    public View inflaterXitongxiaoxiView(View view, String content,String currentTime){
        view = ApplicationContext.getCurrentActivity().getLayoutInflater().inflate(R.layout.xiaoxi_xitongxiaoxi, null);
        ((TextView)  view.findViewById(R.id.tv_xitongxiaoxi)).setText(content);
        ((TextView)  view.findViewById(R.id.tv_xitongshijian)).setText(currentTime);
        return view;
    }

    /**
     * Removing and then appending the id moves a resent message to the end of the store, so it
     * shows as the newest row; ids of zero or below are ignored.
     */
    public void resendMessageReload(long messageId) {
        if (messageId <= 0) {
            return;
        }
        this.adapterDataStore.remove(messageId);
        this.adapterDataStore.append(messageId);
        notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Continues voice playback with the message the DAO returns as next after messageId in this
     * conversation.
     */
    private void nextCanPlayer(long messageId) {
        try {
            Message message = messageDao.nextMessageByFriendOrGroupAndId(friendUserId, groupId, messageId);
            if (null != message) {
                long nextMessageId = message.getId();
                // Store index plus one for the header gives the adapter position; subtracting the
                // first visible position gives the child index. For example, store index 7 becomes
                // position 8, and with first visible 5 that is child 3.
                int nextPosition = adapterDataStore.getPosition(nextMessageId) + 1;
                int nextPositionInViewStart = nextPosition - listView.getFirstVisiblePosition();
                // A negative child index means the next message is above the visible rows, and the
                // chain stops there.
                if (nextPositionInViewStart < 0) { //已经在listview最上面了
                    return;
                }
                // When the row is on screen, its voice layout is clicked, so the call check and
                // the type 2/5 check in voiceListener apply and the row animates; a visible row
                // without that layout ends the chain. When no child exists at that index,
                // voiceClick runs directly with no layout to animate.
                View nextView = listView.getChildAt(nextPositionInViewStart);
                if (null != nextView) {
                    LinearLayout linearLayoutYuyin = nextView.findViewById(R.id.linearLayoutYuyin);
                    if (null != linearLayoutYuyin) {
                        linearLayoutYuyin.callOnClick();
                    }
                } else {
                    voiceClick(nextMessageId, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * True means the next onStop comes from a clip reaching its end and should move on to the next
     * message. Manual stops set it to false first, and onStop sets it back to true.
     */
    private boolean isFromToEnd = true;
    /**
     * Voice layout whose playing animation onStop clears; it may point at a recycled row.
     */
    private LinearLayout currentLinearLayout=null;
    private void voiceClick(final long id, final LinearLayout linearLayout) {

        // The stop listener is registered again on every call and captures this call's id, so
        // chaining after a natural end always starts from the latest clip passed to voiceClick.
        player.setOnStopListener(new VoicePlayer.OnStopListener() {
            @Override
            public void onStop() {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL); //设置模式
                currentPlayingVoiceMessageId = -1;
                if (currentLinearLayout!=null) {
                    AnimationUtils.updateVoiceMessageUIPlayingState(currentLinearLayout, false);
                }
                if (isFromToEnd) {
                    nextCanPlayer(id);
                }
                isFromToEnd =true;
            }
        });

        // Clicking the clip that is already playing only stops it. Clicking a different clip stops
        // the current one and falls through to start the new one. Both stops set isFromToEnd to
        // false so they do not trigger chaining.
        if (player.isPlaying()) {//播放相同的就暂停，播放不同的就播放最新点击的
            isFromToEnd =false;
            if (currentPlayingVoiceMessageId == id) {
                if (linearLayout!=null){
                    // Updated before stop() so the row that was clicked is the one whose animation
                    // onStop clears.
                    currentLinearLayout=linearLayout;
                }
                player.stop();
                return;
            }
            player.stop();
        }

        // 设置当前播放语音消息的Layout的UI状态
        if (linearLayout!=null){
            // The new row becomes current only after any stop above has run, and its animation is
            // switched on before any audio is loaded.
            currentLinearLayout=linearLayout;
            AnimationUtils.updateVoiceMessageUIPlayingState(linearLayout, true);
        }

        currentPlayingVoiceMessageId = id;
            try {
                Message message = MessageApi.getInstance().get(id);
                // The played flag is written only once, on the first play.
                if (!message.getVoiceIsPlay()) {
                    message.setVoiceIsPlay(true);
                    MessageApi.getInstance().update(Arrays.asList(message));
                }

                // Read events are posted only for messages that have a server id.
                if (message.getMessageId() != null) {
                    OnInvokeMarkVoiceAsReadEvent event=new OnInvokeMarkVoiceAsReadEvent();
                    event.messageId = message.getMessageId();
                    EventBus.getDefault().post(event);
                }
                // Without a local file the voice data is only requested here; the public player
                // method has to be called once the file exists.
                if (StringUtils.isBlank(message.getFilePath())){
                    downloadVoiceData(message);
                }else {
                    player(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }


    //下载语音
    private void downloadVoiceData(Message message) {
        DownloadFileFromOssEvent downloadFileFromOssEvent=new DownloadFileFromOssEvent();
        downloadFileFromOssEvent.id = message.getId();
        downloadFileFromOssEvent.type = message.getType();
        downloadFileFromOssEvent.content = message.getContent();
        downloadFileFromOssEvent.filePath = message.getFilePath();
        EventBus.getDefault().post(downloadFileFromOssEvent);
    }

    /**
     * 开始播放
     *
     * @param message
     */
    public void player(Message message) {
        try {
            String voiceHexStr = FileUtils.getVoiceOrPictureFile(message.getFilePath());
            byte[] voiceByte = Base64Utils.decode(voiceHexStr);
            if (null != voiceHexStr && voiceByte.length > 0) {
                AudioServerManager.getInstance().voicePlayerMode(MySharedPreferences.getVoicePlayMode(ApplicationContext.getCurrentActivity()));
                player.play(voiceByte);
            }

        } catch (Exception e) {
        e.printStackTrace();
        }
    }

    /**
     * Stops playback without moving on to the next clip: isFromToEnd is cleared before stop() so
     * the onStop handler skips nextCanPlayer.
     */
    public void stopActivity() {
        if (null != player && player.isPlaying()) {
            isFromToEnd =false;
            player.stop();
        }

    }





    /**
     * Posts the message's sender id (as memberId), type and content to the favorite-add endpoint
     * of an available API gateway, using the user's token.
     */
    private void shoucang(long id) throws Exception {
        Activity activity = ApplicationContext.getCurrentActivity();
        RestClient restClient = RestClient.getInstance();
        String baseUrl = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
        String url = baseUrl + "/api/v1/user/favorite/add";
        Map<String, Object> bodyParams = new HashMap<>();
        Message message = messageDao.getById(id);
        bodyParams.put("memberId", message.getUserIdFrom());
        bodyParams.put("type", message.getType());
        bodyParams.put("content", message.getContent());


        restClient.postAsyn(url, bodyParams, MySharedPreferences.getToken(activity),
                new CallbackSuccess() {
                    @Override
                    public void callback(org.json.JSONObject result) throws Exception {

                        // Both callbacks show their toast through runOnUiThread, so it appears on
                        // the main thread whatever thread RestClient calls back on; a failure
                        // shows the exception's message.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TipsUtils.showToast(activity, "收藏成功", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                },
                new CallbackFail() {
                    @Override
                    public void callback(Exception exception) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TipsUtils.showToast(activity, exception.getMessage(), Toast.LENGTH_SHORT);
                            }
                        });
                    }
                });
    }
}
