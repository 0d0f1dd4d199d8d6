/*
 * Screen for one group conversation, opened with a groupId and nickname in its extras. onCreate
 * hands both to the embedded QunfaFunctionPanelFragment, wires the back and More buttons, shows
 * the member count in the title and registers for EventBus events. Events then either close the
 * screen (quit, rename, repeat login), forward message adds and removals to the shared
 * QunfaAdapter, or recount members. A picked video comes back through onActivityResult and is
 * posted as a VideoSelectedEvent if it is short enough. Voice playback is stopped on back, More,
 * onStop and onDestroy, and onDestroy posts LoadChatRecordEvent before unregistering.
 */
package com.xy.chat.app.aschat;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.group.fragment.OnQuitGroupEvent;
import com.xy.chat.app.aschat.group.fragment.OnUpdateGroupNameEvent;
import com.xy.chat.app.aschat.group.fragment.QunfaInfoFragment;
import com.xy.chat.app.aschat.manager.ChatInfoManager;
import com.xy.chat.app.aschat.util.MultipleClickUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.adapter.QunfaAdapter;
import com.xy.chat.app.aschat.xiaoxi.bean.Video;
import com.xy.chat.app.aschat.xiaoxi.eventBus.LoadChatRecordEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.RefreshGroupMembersEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.RepeatLoginCloseActivity;
import com.xy.chat.app.aschat.xiaoxi.eventBus.SendMessageAddToAdapterEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.VideoSelectedEvent;
import com.xy.chat.app.aschat.xiaoxi.fragment.QunfaFunctionPanelFragment;
import com.xy.chat.app.aschat.xiaoxi.fragment.ShipingXuanzeFragment;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QunfaActivity extends BaseActivity {

    public long groupId;
    public String nickname;

    private TextView textNickname;
    private View xiaoxiViewMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qunfa_duihua);

        super.setActivitySystemUiStatus();

        textNickname = (TextView) findViewById(R.id.nickName);
        xiaoxiViewMore = findViewById(R.id.xiaoxiViewMore);

        QunfaFunctionPanelFragment qunfaFunctionPanelFragment = null;

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // groupId falls back to 0 when the extra is absent, which makes refreshGroupMembers return
        // without changing anything.
        groupId = bundle.getLong("groupId", 0);
        nickname = intent.getStringExtra("nickname");
        textNickname.setText(nickname);

        // The panel comes from the layout, and groupId and nickname are set on it before method1
        // runs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.qunfa_duifa_xiaoxiFragment);

        if (fragment != null) {
            qunfaFunctionPanelFragment = (QunfaFunctionPanelFragment) fragment;
        }

        qunfaFunctionPanelFragment.setGroupId(groupId);
        qunfaFunctionPanelFragment.setNickname(nickname);
        qunfaFunctionPanelFragment.method1();

        events();

        refreshGroupMembers();

        // Registration comes after setup, so events posted during onCreate are not received.
        EventBus.getDefault().register(this);
    }

    private void events() {

        TextView tvBack = (TextView) findViewById(R.id.tv_back);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved chat target is cleared before the screen closes.
                ChatInfoManager.clean();
                stopVoicePlay();
                finish();
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatInfoManager.clean();
                stopVoicePlay();
                finish();
            }
        });

        //更多
        xiaoxiViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result from MultipleClickUtils.isMultiple drops the click.
                if (MultipleClickUtils.isMultiple() == false) {
                    return;
                }

                stopVoicePlay();

                Bundle bundle = new Bundle();
                bundle.putLong("groupId", groupId);

                QunfaInfoFragment qunfaInfoDetailFragment = new QunfaInfoFragment();
                qunfaInfoDetailFragment.setArguments(bundle);
                // Shown through the framework fragment manager, with the groupId passed in its
                // arguments.
                qunfaInfoDetailFragment.show(getFragmentManager(), QunfaInfoFragment.class.getSimpleName());
            }
        });

    }


    /**
     * 刷新群组成员。
     */
    private void refreshGroupMembers() {

        /**
         * 如果groupId小于等于0，不进行操作直接退出。
         */
        if (groupId <= 0) {
            return;
        }

        ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();
        try {
            // 得到该组成员。
            List<Long> qunfaIds = chatGroupDao.queryMemberIdsByGroupId(groupId);
            long userId = MySharedPreferences.getUserId(this);

            // More is offered only when the current user id is in the group's member list.
            if (!qunfaIds.contains(userId)) {
                xiaoxiViewMore.setVisibility(View.GONE);
            } else {
                xiaoxiViewMore.setVisibility(View.VISIBLE);
            }

            //群昵称
            int size = qunfaIds.size();
            StringBuffer strBuf = new StringBuffer();
            // A nickname "Team" with 3 members gives the title "Team(3)".
            strBuf.append(nickname).append("(").append(size).append(")");
            textNickname.setText(strBuf.toString());
        } catch (Exception e) {
            // On failure the title keeps the plain nickname set in onCreate.
            e.printStackTrace();
        }
    }

    //activity退出。
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on1(OnQuitGroupEvent onQuitGroupEvent) {
        finish();
    }

    //activity退出。
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on2(OnUpdateGroupNameEvent onUpdateGroupNameEvent) {
        finish();
    }

    //activity退出。
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on3(RepeatLoginCloseActivity repeatLoginCloseActivity) {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopVoicePlay();
        // Posted before unregistering so other screens reload chat records once this one is gone.
        EventBus.getDefault().post(new LoadChatRecordEvent());

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping here halts playback whenever the screen leaves view, not only on destroy.
        stopVoicePlay();
    }

    private void stopVoicePlay() {
        QunfaAdapter.getInstance().stopActivity();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on2(SendMessageAddToAdapterEvent event) {
        // Adds and removals go to the QunfaAdapter singleton rather than a per-activity adapter.
        QunfaAdapter.getInstance().sendMessageAddToAdapter(event.id);
    }

    /**
     * 消息删除
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void subscribeOnMessageRemoveEvent(OnMessageRemoveEvent onMessageRemoveEvent) {
        QunfaAdapter.getInstance().removeMessage(onMessageRemoveEvent.id);
    }

    /**
     * 更新群成员
     **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshGroupMembers(RefreshGroupMembersEvent refreshGroupMembersEvent) {
        // Recounts members and reapplies the More visibility whenever membership is reported
        // changed.
        refreshGroupMembers();
    }

    /**
     * 视频选择返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 marks a video pick; other codes and cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            Uri uri = data.getData();

            // The query goes through the activity ApplicationContext reports as current, and only
            // the first row is read.
            Activity activity = ApplicationContext.getCurrentActivity();
            Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
            c.moveToFirst();
            int idCol = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int titleCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
            int albumCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM);
            int artistCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST);
            int displayCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            int mimeCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
            int dataCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int durationCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            int sizeCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
            int widthCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH);
            int heightCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT);

            // Duration is read in milliseconds as an int and widened to long.
            long duration = c.getInt(durationCol);
            final Video videoItem = new Video(c.getInt(idCol), c.getString(titleCol), c.getString(albumCol),
                    c.getString(artistCol), c.getString(displayCol), c.getString(mimeCol), c.getString(dataCol),
                    c.getLong(sizeCol), duration, c.getInt(widthCol), c.getInt(heightCol));
            c.close();

            /**
             * 不支持录制超过 15秒的视频。
             */
            if ((duration / 1000) > 15) {
                TipsUtils.showToast(this, "不支持录制超过15秒的视频", Toast.LENGTH_LONG);
                // Returning here skips the dismiss below, so the picker stays open after a
                // rejected video.
                return;
            }

            VideoSelectedEvent videoSelectedEvent = new VideoSelectedEvent();
            videoSelectedEvent.video = videoItem;

            EventBus.getDefault().post(videoSelectedEvent);

            // The picker dialog is found by its class-name tag and closed after the event is
            // posted.
            ShipingXuanzeFragment shipingXuanzeFragment = (ShipingXuanzeFragment) getFragmentManager().findFragmentByTag(ShipingXuanzeFragment.class.getSimpleName());
            shipingXuanzeFragment.dismiss();
        }
    }
}
