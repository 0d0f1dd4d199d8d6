/*
 * Backs a chat message ListView as a single shared adapter: installAdapter binds it to the current
 * activity's list and a new AdapterDataStore, recordList loads the first page and wires scrolling,
 * and getView renders each row from the Message the store holds at that position. Rows of types 8
 * to 11 use a plain system layout, while all other rows are rendered by ChatAdapterRenderUtils and
 * then get shared click and long-click listeners for voice playback, image preview, file download,
 * video playback, resend, the sender's profile and a bubble menu. Most listeners read a JSONObject
 * tag with "type" and "id" from the clicked view or its parent and reload the Message by that id.
 * Append, remove and resend calls change the data store, refresh the list and steer auto-scroll
 * through the ListView transcript mode.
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
import com.xy.chat.app.aschat.lianxiren.fragment.HaoyouInfoFragment;
import com.xy.chat.app.aschat.manager.AudioServerManager;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.util.Base64Utils;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.view.ProgressBarModel;
import com.xy.chat.app.aschat.xiaoxi.api.MessageApi;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;
import com.xy.chat.app.aschat.xiaoxi.eventBus.DownloadFileFromOssEvent;
import com.xy.chat.app.aschat.xiaoxi.fragment.ShowPhotoFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.greenrobot.eventbus.EventBus;

public class QunfaAdapter extends BaseAdapter {
    private static final String TAG = QunfaAdapter.class.getSimpleName();
    /**
     * Holds the message ids and Message lookup for the open conversation; it stays null until
     * installAdapter runs, so the append and remove methods check it, while getCount and
     * scrollToBottom assume it is set.
     */
    private AdapterDataStore adapterDataStore = null;
    /**
     * Taken from whichever activity is current when the singleton is first built; only used to put
     * audio back to normal mode with the speakerphone off when voice playback stops.
     */
    private AudioManager audioManager = (AudioManager) ApplicationContext
            .getCurrentActivity().getSystemService(
                    Context.AUDIO_SERVICE);
    private MessageDao messageDao = Manager.getInstance().getMessageDao();
    /**
     * Set together with groupId in installAdapter and passed as arguments to ShowPhotoFragment
     * when an image row is tapped.
     */
    private long friendUserId;
    private long groupId;
    /**
     * Recomputed on every scroll callback; receiveMessageAddToAdapter reads it to decide whether
     * the list should follow an incoming row.
     */
    private boolean isLastItemVisible = false;
    private static QunfaAdapter instance;
    private ListView listView;

    //正在播放的语音.
    public static int currentPlayingVoiceMessageId = -1;
    /**
     * Created lazily on the first voice tap and reused afterwards; stopActivity and the play-mode
     * menu item also read it.
     */
    public VoicePlayer player;

    /**
     * Plays, switches or stops a voice message; only types 2 and 5 are handled, and any exception
     * along the way is logged and swallowed.
     */
    View.OnClickListener voiceClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // Voice playback is refused while a call is in progress, before the tag is even
                // read.
                if(CallManager.getInstance().inCalling()){
                    Toast.makeText(ApplicationContext.getCurrentActivity(),
                            "通话中,稍后再试", Toast.LENGTH_LONG).show();
                    return;
                }

                JSONObject jsonObject = (JSONObject) v.getTag();
                int messageType = (int) jsonObject.getInteger("type");
                if (messageType == 2 || messageType == 5) {
                    if (player == null) {
                        player = new AmrVoicePlayer(
                                ApplicationContext.getCurrentActivity());
                    }
                    int id =  jsonObject.getInteger("id");

                    Message message = MessageApi.getInstance().get(id);

                    // The audio is looked up from the message content first and from its local
                    // file path only when that comes back blank; the result is Base64-decoded, and
                    // nothing plays if no bytes come out.
                    String base64VoiceStr = FileUtils
                            .getVoiceOrPictureFile(message.getContent());
                    byte[] bytes = Base64Utils
                            .decode(StringUtils.isBlank(base64VoiceStr) ? FileUtils
                                    .getVoiceOrPictureFile(message.getFilePath())
                                    : base64VoiceStr);
                    if (bytes != null && bytes.length > 0) {
                        // Acts as a toggle: if id 7 is playing and row 7 is tapped again, playback
                        // stops and the method returns; if row 9 is tapped instead, 7 is stopped
                        // and 9 starts.
                        if (player.isPlaying()) {
                            //正在播放,定义动作.
                            if(QunfaAdapter.currentPlayingVoiceMessageId == id){
                                player.stop();
                                return;
                            }else{
                                player.stop();
                            }
                        }
                        QunfaAdapter.currentPlayingVoiceMessageId = id;
                        // The played flag is written back through qunfaUpdate only the first time,
                        // so replays cause no extra update.
                        if (!message.getVoiceIsPlay()) {
                            message.setVoiceIsPlay(true);
                            MessageApi.getInstance().qunfaUpdate(Arrays.asList(message));
                        }
                        // Audio routing is set from the saved play-mode preference before play, so
                        // the new mode applies to this playback.
                        AudioServerManager.getInstance().voicePlayerMode(
                                MySharedPreferences.getVoicePlayMode(ApplicationContext
                                        .getCurrentActivity()));
                        player.play(bytes);
                        QunfaAdapterUtils.updateVoiceMessageUIPlayingState(
                                (LinearLayout) v, true);
                        // When playback stops, the playing id goes back to -1 and the row leaves
                        // its playing state. Audio is also returned to MODE_NORMAL, speakerphone off.
                        player.setOnStopListener(new VoicePlayer.OnStopListener() {
                            @Override
                            public void onStop() {
                                audioManager.setSpeakerphoneOn(false);
                                audioManager
                                        .setMode(AudioManager.MODE_NORMAL);
                                QunfaAdapter.currentPlayingVoiceMessageId = -1;
                                QunfaAdapterUtils.updateVoiceMessageUIPlayingState(
                                        (LinearLayout) v, false);
                            }
                        });
                        // The read event carries the message's server messageId, not the local row
                        // id used everywhere else in this listener.
                        OnInvokeMarkVoiceAsReadEvent event = new OnInvokeMarkVoiceAsReadEvent();
                        event.messageId = message.getMessageId();
                        EventBus.getDefault().post(event);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    };


    /**
     * Opens the full-screen photo view for types 3 and 6; the JSONObject tag sits on the image's
     * parent LinearLayout, not on the image itself.
     */
    private View.OnClickListener  imageViewChatItemOnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LinearLayout parent = (LinearLayout) v.getParent();
            JSONObject jsonObject = (JSONObject) parent.getTag();
            int messageType = jsonObject
                    .getInteger("type");
            if (messageType == 3 || messageType == 6) {
                    int id = jsonObject.getInteger("id");
                    try {
                        Message message = messageDao.getById(id);
                        Bundle bundle = new Bundle();
                        bundle.putLong("friendId",QunfaAdapter.this.getFriendUserId());
                        bundle.putLong("groupId",QunfaAdapter.this.getGroupId());
                        bundle.putLong("id", message.getId());
                        ShowPhotoFragment fragment = new ShowPhotoFragment();
                        fragment.setArguments(bundle);
                        fragment.show(((Activity) ApplicationContext.getCurrentActivity()).getFragmentManager(),
                                ShowPhotoFragment.class.getSimpleName());

                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

            }
        }
    };

    /**
     * Retries a failed send from the failure icon, whose own view carries the JSONObject tag.
     */
    private View.OnClickListener imageViewSendFailOnClickListener =new View.OnClickListener() {
        @Override
       public void onClick(View v) {
             JSONObject jsonObject = (JSONObject) v.getTag();
             int messageId = jsonObject.getInteger("id");
             try {
                Message message =
                messageDao.getById(messageId);
                // The stored error text is cleared before resending, so the row no longer counts
                // as failed; the recall menu item also requires this text to be blank.
                message.setExceptionStr(null);

                MessageApi.getInstance().qunfaRepeatSendMessage(message);

                QunfaAdapter.this.notifyDataSetChanged();
                // Transcript mode is disabled after the refresh so the list stays where the user
                // is reading instead of jumping to the bottom.
                QunfaAdapter.this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

           } catch (Exception e) {
             e.printStackTrace();
           }

      }
    };

    /**
     * Builds the long-press bubble menu anchored to the pressed view; delete is always offered,
     * and the other items appear by sender and message type.
     */
    View.OnLongClickListener operation = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(final View v) {
            final Activity context = ApplicationContext.getCurrentActivity();
            BubbleLayout bl = new BubbleLayout(context);
            bl.setBubbleColor(context.getResources().getColor(R.color.messageDialog));
            bl.setLookLength(30);
            bl.setLookWidth(30);

            final BubbleDialog dialog = new BubbleDialog(context);
            View messageContentOperationView = LayoutInflater.from(context).inflate(R.layout.xiaoxi_content_operation, null, false);

            dialog.addContentView(messageContentOperationView)
                    .setClickedView(v).calBar(true).setBubbleLayout(bl);
            // The tag is looked for on the view first, then on a LinearLayout parent, then on a
            // RelativeLayout parent; each step runs only when the previous cast throws.
            JSONObject jsonObject = null;
            try {
                jsonObject = (JSONObject) v.getTag();
            } catch (Exception e) {
                try {
                    LinearLayout parent = (LinearLayout) v.getParent();
                    jsonObject = (JSONObject) parent.getTag();
                } catch (Exception iex) {
                    RelativeLayout parent = (RelativeLayout) v.getParent();
                    jsonObject = (JSONObject) parent.getTag();
                }
            }

            final int l_messageType = jsonObject.getInteger("type");
            final int id = jsonObject.getInteger("id");

            try{
                final Message message = messageDao.getById(id);

            final TextView textViewFuzhi = (TextView) messageContentOperationView.findViewById(R.id.textViewFuzhi);
            final TextView textViewShanchu = (TextView) messageContentOperationView.findViewById(R.id.textViewShanchu);
            final TextView textViewChehui = (TextView) messageContentOperationView.findViewById(R.id.textViewChehui);
            TextView textViewBofangmoshi = (TextView) messageContentOperationView.findViewById(R.id.bofangmoshi);
            TextView textViewBaocun = (TextView) messageContentOperationView.findViewById(R.id.textViewBaocun);
            TextView textViewZhuanfa= (TextView) messageContentOperationView.findViewById(R.id.textViewZhuanfa);
            TextView textViewShocang= (TextView) messageContentOperationView.findViewById(R.id.textViewShoucang);


            // Every item except delete starts hidden, and the checks below turn on the ones that
            // fit this message.
            textViewShanchu.setVisibility(View.VISIBLE);
            textViewBofangmoshi.setVisibility(View.GONE);
            textViewChehui.setVisibility(View.GONE);
            textViewFuzhi.setVisibility(View.GONE);
            textViewBaocun.setVisibility(View.GONE);
            textViewZhuanfa.setVisibility(View.GONE);
            textViewShocang.setVisibility(View.GONE);

            try {
                long userId = MySharedPreferences.getUserId(context);
                // Recall is offered only for the user's own messages that are not type 12, have no
                // stored error text and already have a server messageId.
                if (message.getUserIdFrom() == userId && message.getType() != 12) {
                    if(StringUtils.isBlank(message.getExceptionStr())
                            && message.getMessageId()!=null){
                        textViewChehui.setVisibility(View.VISIBLE);
                    }
                }

                if (l_messageType == 1 || l_messageType == 4){
                    textViewFuzhi.setVisibility(View.VISIBLE);
                }
                else if( l_messageType == 3
                        || l_messageType == 6){
                    // Image rows are tinted translucent while the menu is open; the dismiss
                    // listener clears the filter again.
                    ImageView imageView =(ImageView) v;
                    imageView.setColorFilter(context.getResources().getColor(R.color.translucent));
                }
                else if (l_messageType == 2
                        || l_messageType == 5) {
                    // The label depends on the saved play mode, and the tag keeps that boolean so
                    // the click handler can pass it on without reading preferences again.
                    final boolean voicePlayMode = MySharedPreferences.getVoicePlayMode(context);
                    if (voicePlayMode) {
                        textViewBofangmoshi.setText("听筒模式");
                        textViewBofangmoshi.setTag(voicePlayMode);
                    } else {
                        textViewBofangmoshi.setText("扬声器模式");
                        textViewBofangmoshi.setTag(voicePlayMode);
                    }
                    textViewBofangmoshi.setVisibility(View.VISIBLE);
                }

                dialog.show();

                Window window = dialog.getWindow();
                WindowManager.LayoutParams  wlp = window.getAttributes();
                // A dim amount of 0 leaves the chat behind the bubble undimmed.
                wlp.dimAmount=0f;
                window.setAttributes(wlp);

                // Runs however the dialog closes, so the image tint is removed even when no item
                // was chosen.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                           if (l_messageType == 3
                                    || l_messageType == 6) {
                                ImageView targetImageView = (ImageView)v;
                                targetImageView .setColorFilter(null);
                            }
                           dialog.dismiss();
                   }
                 });

                if (l_messageType == 1 || l_messageType == 4){
                    textViewFuzhi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Copies the trimmed text of the long-pressed view itself, which is
                            // cast to TextView; this item is only wired for types 1 and 4.
                            ClipData clipData = ClipData.newPlainText("",((TextView)v).getText().toString().trim());
                            ClipboardManager clipboardManager=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboardManager.setPrimaryClip(clipData);
                            Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                textViewChehui.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                            // Recall is sent by the server messageId, which the visibility check
                            // above required to be non-null.
                            MessageApi.getInstance().qunfaSendRecall(message.getMessageId());
                        }  catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                textViewShanchu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Deletion waits for confirmation; cancel only closes the prompt.
                        TipsUtils.tips(true, null, null, null,
                                "确定要删除这条消息？", new TipsListener() {
                                    @Override
                                    public void define() {
                                        TipsUtils.destroy();
                                        try {
                                            messageDao.deleteById(id
                                                    , MySharedPreferences.getUserId(context));
                                            // The cached entry is keyed by local id, so message 42
                                            // is evicted under "message_42" after the DAO delete,
                                            // and only then is the row removed from the store and
                                            // the list refreshed.
                                            String messageCacheKey = "message_" + id;
                                            Object cacheValue = com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache().get(messageCacheKey);
                                            if (cacheValue != null) {
                                                com.xy.chat.app.aschat.cache.Manager.getInstance().getObjectCache()
                                                        .remove(messageCacheKey);
                                            }
                                            adapterDataStore.remove(id);
                                            QunfaAdapter.this.notifyDataSetChanged();
                                        } catch (Exception ex) {
                                            Log.e(TAG, ex.getMessage(), ex);
                                        }
                                    }

                                    @Override
                                    public void cancel() {
                                        TipsUtils.destroy();
                                    }
                                });

                    }



                });


                textViewBofangmoshi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Passes the current mode read from the tag together with whether audio is
                        // playing now, so AudioServerManager can adjust a playback that is already
                        // running.
                        boolean voicePlayMode = (boolean) v.getTag();
                        AudioServerManager
                                .getInstance()
                                .setVoicePlayMode(
                                        voicePlayMode,
                                        player != null ? player
                                                .isPlaying() : false);
                    }
                });



        } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Returning true consumes the long press, so no ordinary click fires on the same view
            // afterwards.
            return true;
        }
    };

    /**
     * Opens the sender's profile; unlike the other listeners, its tag is the Message set in
     * getView, and getView only binds it on view type 0 rows.
     */
    View.OnClickListener  avatarListener = new View.OnClickListener()
        {
        @Override
        public void onClick(View v)
        {
            Message message = (Message) v.getTag();

            HaoyouInfoFragment haoyouInfoFragment = new HaoyouInfoFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("userId", message.getUserIdFrom());
            haoyouInfoFragment.setArguments(bundle);
            haoyouInfoFragment.show(
                    ApplicationContext.getCurrentActivity().getFragmentManager(),
                    HaoyouInfoFragment.class.getSimpleName());
        }
        };

    /**
     * Downloads a file message when it has no local path yet, otherwise opens the local file.
     */
    View.OnClickListener fileListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
         try {
            final JSONObject jsonObject = (JSONObject) v.getTag();
            jsonObject.getInteger("type").intValue();
            final int id = jsonObject.getInteger("id");

            final Message message = QunfaAdapter.this.messageDao.getById(id);
            if(StringUtils.isBlank(message.getFilePath())){
                // Only one download is tracked at a time: while ProgressBarModel holds a progress
                // bar, any other file tap just shows a toast.
                if(ProgressBarModel.getInstance().getProgressBar()!=null){
                    TipsUtils.showToast(ApplicationContext.getCurrentActivity(),"文件正在下载中",Toast.LENGTH_LONG);
                    return;
                }

                final ProgressBar progressBarObject =(ProgressBar)  v.findViewById(R.id.progress_bar);
                // The progress bar inside this row is registered with the message id so download
                // progress can be shown on it.
                ProgressBarModel.getInstance().setProgressBar(progressBarObject,id,true);

                TipsUtils.showToast(ApplicationContext.getCurrentActivity(),"正在下载中，存储在文件->Download目录下",Toast.LENGTH_LONG);

                // The download is requested over EventBus with the local id, type and content;
                // this listener does not itself set the file path.
                DownloadFileFromOssEvent event = new DownloadFileFromOssEvent();
                event.id = message.getId();
                event.type =message.getType();
                event.content = message.getContent();
                EventBus.getDefault().post(event);

            }else{
                File file = new File(message.getFilePath());
                FileUtils.openFile(file);
            }
         } catch (Exception e) {
                  e.printStackTrace();
             }
        }
    };

    /**
     * Starts ShipingbofangActivity with the message id as a long extra; the tag is read from the
     * video view's RelativeLayout parent.
     */
    View.OnClickListener videoListener =new View.OnClickListener() {
          @Override
          public void onClick(  View v) {
           try {
            RelativeLayout parent = (RelativeLayout)v.getParent();
            JSONObject jsonObject = (JSONObject) parent.getTag();
             long id = jsonObject.getInteger("id");

             Bundle bundle = new Bundle();
             bundle.putLong("id", id);
             Intent intent = new Intent();
             intent.putExtras(bundle);
             intent.setClass(ApplicationContext.getCurrentActivity(), ShipingbofangActivity.class);
             ApplicationContext.getCurrentActivity().startActivity(intent);
          } catch (Exception e) {
                 e.printStackTrace();
               }
          }
        };

    /**
     * Lazily creates the single instance under the class lock; fields that read the current
     * activity are captured at that moment.
     */
    public static synchronized QunfaAdapter getInstance()
    {
        if (QunfaAdapter.instance == null)
        {
            QunfaAdapter.instance = new QunfaAdapter();
        }
        return QunfaAdapter.instance;
    }
    private QunfaAdapter()
    {
    }

    /**
     * Used for outgoing rows: the list always scrolls to the bottom so the new message is visible,
     * and nothing happens before installAdapter.
     */
    public void sendMessageAddToAdapter(long id)
    {
        if (adapterDataStore != null)
        {
            this.adapterDataStore.append(id);
            this.notifyDataSetChanged();
            this.scrollToBottom();
        }
    }

    public void receiveMessageAddToAdapter(long id)
    {
        if (adapterDataStore != null)
        {
            // The flag is copied before the append and refresh, which can trigger scroll callbacks
            // that overwrite it; the copy says whether the user was at the bottom before the new
            // row came in.
            boolean _isLastItemVisible =this.isLastItemVisible;
            this.adapterDataStore.append(id);
            this.notifyDataSetChanged();
            // Following only when the last row was visible keeps a user who scrolled up where they
            // are.
            if(_isLastItemVisible){
                 QunfaAdapter.this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }else{
                 QunfaAdapter.this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            }
        }
    }

    /**
     * Ids of zero or below and calls before installAdapter are ignored.
     */
    public void removeMessage(long id)
    {
        if (id > 0)
        {
            if (adapterDataStore != null)
            {
                this.adapterDataStore.remove(id);

                this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Scrolls by switching the list to always-scroll transcript mode on the UI thread, so the next
     * data change moves it to the end; an empty store does nothing.
     */
    public void scrollToBottom()
    {
        if (this.adapterDataStore.getTotalCount() > 0)
        {
            ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (listView != null)
                    {
                        listView
                                .setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    }
                }
            });
        }
    }

    /**
     * Must run before recordList and before any row is shown; each call finds the list in the
     * current activity, replaces the data store and reattaches this adapter.
     */
    public void installAdapter(long friendUserId, long groupId)
    {
        this.listView = (ListView) ApplicationContext.getCurrentActivity()
                .findViewById(R.id.xiaoxi_lv);

        this.friendUserId = friendUserId;
        this.groupId = groupId;

        this.adapterDataStore = new AdapterDataStore(friendUserId,
                groupId, this);

        this.listView.setAdapter(this);
    }


    public long getFriendUserId()
    {
        return friendUserId;
    }

    public long getGroupId()
    {
        return groupId;
    }




    /**
     * Requires installAdapter first; it loads the initial rows and installs the scroll listener
     * that tracks position and paging.
     */
    public void recordList()
    {
        //第一次进入聊天信息,滚动条在最底部
        this.adapterDataStore
                .loadDatasourceInit(new InterfaceResponseHandler()
                {
                    @Override
                    public void onSuccess(Object object)
                    {
                        int count = adapterDataStore
                                .getTotalCount();
                        if (count > 0)
                        {
                            // After the first load, selecting count - 1 puts the newest message in
                            // view, for example row 19 of 20.
                            listView.setSelection(count - 1);
                        }
                    }
                });


        this.listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // Restores the reading position after the store reports a new selection position,
            // keeping the old first row's pixel offset so the view does not jump.
            private InterfaceResponseHandler interfaceResponseHandler = new InterfaceResponseHandler()
            {

                @Override
                public void onSuccess(Object object)
                {
                    JSONObject jsonObject = (JSONObject) object;
                    int top = getTopOffset();
                    int currentSelectionPosition = jsonObject
                            .getInteger("setCurrentSelectionPosition");
                    // A position of 0 or less leaves the list where it is.
                    if (currentSelectionPosition > 0)
                    {
                        listView.setSelectionFromTop(
                                currentSelectionPosition, top);
                    }
                }
            };

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount)
            {
                // Each scroll reports the visible window to the store, which may load more rows
                // and then call the handler above.
                adapterDataStore.updateCurrentFirstVisiblePosition(
                        firstVisibleItem, visibleItemCount, totalItemCount,
                        this.interfaceResponseHandler);
                // With firstVisibleItem 10, visibleItemCount 5 and totalItemCount 15, the last row
                // is on screen and the flag becomes true.
                isLastItemVisible = (firstVisibleItem + visibleItemCount) == totalItemCount;
            }
        });
    }

    /**
     * Gives the top edge, in pixels, of the first child on screen, or 0 when there is no list or
     * no child.
     */
    private int getTopOffset()
    {
        View view = null;
        if (this.listView != null)
        {
            view = this.listView.getChildAt(0);
        }

        if (view == null)
        {
            return 0;
        }
        return view.getTop();
    }

    /**
     * Must match the values getItemViewType returns, 0 and 1.
     */
    private int viewTypeCount = 2;

    public int getCount()
    {
        return this.adapterDataStore.getTotalCount();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Rows sent by the current user get type 1 and all others get 0; a missing message counts
        // as 0.
        Message message = this.adapterDataStore.get(position);
        if (message == null)
        {
            return 0;
        }

        boolean left = (message.getUserIdFrom() == MySharedPreferences
                .getUserId(ApplicationContext.getCurrentActivity()));
        if (left)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount()
    {
        return viewTypeCount;
    }

    /**
     * Gives system rows their own simple layout and leaves all other rows to
     * ChatAdapterRenderUtils, then binds the shared listeners.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Message message = this.adapterDataStore.get(position);
        if (message == null)
        {
            return null;
        }

        final int viewType = getItemViewType(position);
        final int messageType =message.getType();
        boolean systemOrTipMessage = (messageType == 9
                || messageType == 10
                || messageType == 8
                || messageType == 11);
        if (systemOrTipMessage)
        {
            if (convertView == null)
            {
                convertView = inflaterXitongxiaoxiView(convertView,
                        message.getContent(), DateFormatUtils.format(
                                message.getCreateTime(), "MM-dd HH:mm:ss"));
            }
            else
            {
                // A recycled view is reused only when its tag list holds this message type;
                // otherwise a new system view is inflated.
                List result = (List) convertView.getTag();
                if (!result.contains(messageType))
                {
                    convertView = inflaterXitongxiaoxiView(convertView,
                            message.getContent(), DateFormatUtils.format(
                                    message.getCreateTime(), "MM-dd HH:mm:ss"));
                }
                else
                {
                    TextView tv_xitongxiaoxi = (TextView) convertView
                            .findViewById(R.id.tv_xitongxiaoxi);
                    tv_xitongxiaoxi.setText(message.getContent());

                    TextView tv_xitongshijian = (TextView) convertView
                            .findViewById(R.id.tv_xitongshijian);
                    tv_xitongshijian.setText((DateFormatUtils.format(
                            message.getCreateTime(), "MM-dd HH:mm:ss")));
                }
            }

            // Every system row is tagged with the list of all four system types, so any of them
            // can reuse it.
            List<Integer> tag = new ArrayList<Integer>();
            tag.add(9);
            tag.add(10);
            tag.add(8);
            tag.add(11);
            convertView.setTag(tag);
        }
        else
        {
            // Rebinding below runs on every call because recycled views may come from other rows;
            // subviews a layout lacks are null and simply skipped.
            convertView = ChatAdapterRenderUtils.getInstance().render(convertView, viewType,
                    message);


            LinearLayout linearLayoutYuyin = (LinearLayout) convertView
                    .findViewById(R.id.linearLayoutYuyin);
            TextView tv_content = (TextView) convertView
                    .findViewById(R.id.content);
            ImageView chatItemImageView = (ImageView) convertView
                    .findViewById(R.id.chatItemImageView);
            ImageView imageViewSentFail = (ImageView) convertView
                    .findViewById(R.id.imageViewSentFail);
            ImageView imageViewAvatar = (ImageView) convertView
                    .findViewById(R.id.imageViewAvatar);
            LinearLayout linearLayoutYuyintonghua =(LinearLayout) convertView
                    .findViewById(R.id.linearLayoutYuyintonghua);

            LinearLayout linearLayoutFiles =(LinearLayout) convertView
                    .findViewById(R.id.linearLayoutFiles);

            ImageView imageViewChatVideo= (ImageView) convertView
                    .findViewById(R.id.imageViewChatVideo);

            if (tv_content != null)
            {
                tv_content.setOnLongClickListener(operation);
            }
            if (linearLayoutYuyin != null)
            {
                 linearLayoutYuyin.setOnClickListener(voiceClickListener);
                 linearLayoutYuyin.setOnLongClickListener(operation);
            }

            if (chatItemImageView != null)
            {
                chatItemImageView.setOnLongClickListener(this.operation);
                chatItemImageView.setOnClickListener(this.imageViewChatItemOnClickListener);
            }


            if (linearLayoutYuyintonghua != null)
            {
                linearLayoutYuyintonghua.setOnLongClickListener(this.operation);
            }

            if (imageViewSentFail != null){
                imageViewSentFail.setOnClickListener(this.imageViewSendFailOnClickListener);
            }

            // The profile click is bound only on view type 0 rows, which are messages not sent by
            // the current user.
            if (imageViewAvatar != null && viewType == 0){
                imageViewAvatar.setTag(message);
                imageViewAvatar.setOnClickListener(avatarListener);
            }

            if( linearLayoutFiles!=null ){
                linearLayoutFiles.setOnLongClickListener(operation);
                linearLayoutFiles.setOnClickListener(fileListener);

            }

            if( imageViewChatVideo!=null ){
                imageViewChatVideo.setOnLongClickListener(operation);
                imageViewChatVideo.setOnClickListener(videoListener);
            }
        }

        return convertView;
    }

    @Override
    public Object getItem(int position)
    {
        return adapterDataStore.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are the position itself, so they change whenever rows are added or removed above.
        return position;
    }

    /**
     * Comes from the activity that is current when the singleton is built, like audioManager.
     */
    private LayoutInflater inflater = ApplicationContext.getCurrentActivity()
            .getLayoutInflater();

    // 系统
    public View inflaterXitongxiaoxiView(View convertView, String dis,
                                         String xitongshijian)
    {
        // A new view is inflated with no parent on every call, and the caller stores the result as
        // its row.
        View xitongxiaoxiLeftView = inflater.inflate(
                R.layout.xiaoxi_xitongxiaoxi, null);
        TextView tv_xitongxiaoxi = (TextView) xitongxiaoxiLeftView
                .findViewById(R.id.tv_xitongxiaoxi);
        tv_xitongxiaoxi.setText(dis);
        TextView tv_xitongshijian = (TextView) xitongxiaoxiLeftView
                .findViewById(R.id.tv_xitongshijian);
        tv_xitongshijian.setText(xitongshijian);
        return xitongxiaoxiLeftView;
    }

    /**
     * 重发,重新加载
     */
    public void resendMessageReload(long messageId)
    {
        // Moves a resent message to the end: removing it first means the append cannot list it
        // twice, and ids of zero or below are ignored.
        if (messageId <= 0)
        {
            return;
        }

        this.adapterDataStore.remove(messageId);
        this.adapterDataStore.append(messageId);
        this.notifyDataSetChanged();
        this.scrollToBottom();
    }

    /**
     * Stops a running voice playback; the stop listener then resets the playing id and the audio
     * mode.
     */
    public void stopActivity(){
        if(player!=null && player.isPlaying()){
            player.stop();
        }
    }
}
