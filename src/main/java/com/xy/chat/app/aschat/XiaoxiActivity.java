/*
 * Chat window for one conversation: a friend chat, or a group chat when the "groupId" extra is
 * above 0. onCreate passes the ids and nickname to the function panel fragment, wires the buttons,
 * shows the group member count and asks for unread messages to be marked read. EventBus
 * subscribers, all on the main thread, close the window (quit group, rename, repeat login, kick),
 * add sent messages to the shared ChatAdapter only when they belong to this conversation, remove
 * messages, play downloaded voice and redraw for new avatars. A picked video is accepted through
 * onActivityResult only up to 15 seconds. onDestroy posts a ConsumeUnreadMessageEvent for this
 * conversation.
 */
package com.xy.chat.app.aschat;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.OnInvokeMarkTextAndPictureAsReadEvent;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.group.fragment.GroupInfoFragment;
import com.xy.chat.app.aschat.group.fragment.OnQuitGroupEvent;
import com.xy.chat.app.aschat.group.fragment.OnUpdateGroupNameEvent;
import com.xy.chat.app.aschat.lianxiren.event.DownloadAvatarCompleteEvent;
import com.xy.chat.app.aschat.manager.ChatInfoManager;
import com.xy.chat.app.aschat.util.MultipleClickUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatAdapter;
import com.xy.chat.app.aschat.xiaoxi.bean.Video;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;
import com.xy.chat.app.aschat.xiaoxi.eventBus.CloseWindowByGetKickedEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.ConsumeUnreadMessageEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.RefreshGroupMembersEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.RepeatLoginCloseActivity;
import com.xy.chat.app.aschat.xiaoxi.eventBus.SendMessageAddToAdapterEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.VideoSelectedEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.VoiceDownloadEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.WindowInvokeTextOrPictureAsReadEvent;
import com.xy.chat.app.aschat.xiaoxi.fragment.ShipingXuanzeFragment;
import com.xy.chat.app.aschat.xiaoxi.fragment.XiaoxiFunctionPanelFragment;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聊天窗口
 */
public class XiaoxiActivity extends BaseActivity {

	private MessageDao messageDao = Manager.getInstance().getMessageDao();
	private TextView textNickname;
	private View xiaoxiViewMore;

	/**
	 * Both ids default to 0 when their extras are absent. A groupId above 0 selects group
	 * behaviour throughout the class.
	 */
	public long friendUserId;
	public long groupId;
	public String nickname;
	private static final String TAG = "XiaoxiActivity";
	private Logger logger = LoggerFactory.getLogger(XiaoxiActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiaoxi_duihua);
		super.setActivitySystemUiStatus();
		textNickname = (TextView) findViewById(R.id.nickName);
		xiaoxiViewMore = this.findViewById(R.id.xiaoxiViewMore);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		friendUserId = bundle.getLong("friendUserId", 0l);
		groupId = bundle.getLong("groupId", 0l);
		nickname = intent.getStringExtra("nickname");
		textNickname.setText(nickname);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// The panel fragment comes from the layout by its id and must be there, since the setters
		// below are called on it. It receives the ids and nickname before method1 runs.
		Fragment fragment = fragmentManager.findFragmentById(R.id.xiaoxi_fragment);
		XiaoxiFunctionPanelFragment functionPanelFragment = null;
		if (fragment != null) {
			functionPanelFragment = (XiaoxiFunctionPanelFragment) fragment;
		}
		functionPanelFragment.setFriendUserId(friendUserId);
		functionPanelFragment.setGroupId(groupId);
		functionPanelFragment.setNickname(nickname);
		functionPanelFragment.method1();
		events();
		refreshGroupMembers();
		EventBus.getDefault().register(this);
		invokeMarkTextOrPictureAsRead();

	}

	/**
	 * Runs only for friend chats, meaning friendUserId > 0 and no group. It posts the friend id
	 * with the creation time of the newest received unread message, and posts nothing when there
	 * is none. Failures are logged, not thrown.
	 */
	private void invokeMarkTextOrPictureAsRead() {

		try {
			if (friendUserId > 0 && groupId <= 0) {
				Message unread = messageDao.getNewestReceivedWithUnread(friendUserId);
				if (unread != null) {
					OnInvokeMarkTextAndPictureAsReadEvent onInvokeMarkTextAndPictureAsReadEvent = new OnInvokeMarkTextAndPictureAsReadEvent();
					onInvokeMarkTextAndPictureAsReadEvent.friendId = friendUserId;
					onInvokeMarkTextAndPictureAsReadEvent.receiveDate = unread.getCreateTime();
					EventBus.getDefault().post(onInvokeMarkTextAndPictureAsReadEvent);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}

	private void events() {
		TextView textViewBack = (TextView) findViewById(R.id.tv_back);
		ImageView imageViewBack = (ImageView) findViewById(R.id.iv_back);
		// Both back controls and onBackPressed do the same three steps: clear ChatInfoManager,
		// stop voice playback in the shared adapter, then finish.
		textViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatInfoManager.clean();
				stopVoicePlay();
				XiaoxiActivity.this.finish();
			}
		});
		imageViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatInfoManager.clean();
				stopVoicePlay();
				XiaoxiActivity.this.finish();
			}
		});

		if (groupId > 0) {
			xiaoxiViewMore.setVisibility(View.VISIBLE);
			xiaoxiViewMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean multiple = MultipleClickUtils.isMultiple();
					// When MultipleClickUtils.isMultiple() returns false the tap is ignored.
					if (!multiple) {
						return;
					}
					try {
						ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();
						// The group info dialog opens only if the group still exists in the local
						// database, and voice playback stops before it appears. Exceptions are
						// swallowed.
						if (chatGroupDao.findByGroupId(groupId) == null) {
							return;
						}
						stopVoicePlay();
						Bundle bundle = new Bundle();
						bundle.putLong("groupId", groupId);
						GroupInfoFragment groupInfoFragment = new GroupInfoFragment();
						groupInfoFragment.setArguments(bundle);
						groupInfoFragment.show(getFragmentManager(), GroupInfoFragment.class.getSimpleName());
					} catch (Exception e) {
					}
				}
			});
		} else {
			// INVISIBLE rather than GONE keeps the button's space in the title bar for friend
			// chats.
			xiaoxiViewMore.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hides the "more" button (GONE) when the logged-in user's id is not among the group's member
	 * ids. A null list leaves it visible. The title is rebuilt from the nickname field, so
	 * repeated refreshes don't pile up counts: "Team" with 5 members shows "Team(5)". An empty or
	 * null list leaves the title unchanged.
	 */
	private void refreshGroupMembers() {
		if (groupId <= 0) {
			return;
		}
		ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();
		try {
			List<Long> userIds = chatGroupDao.queryMemberIdsByGroupId(groupId);
			if (userIds != null && !userIds.contains(MySharedPreferences.getUserId(this))) {
				xiaoxiViewMore.setVisibility(View.GONE);
			} else {
				xiaoxiViewMore.setVisibility(View.VISIBLE);
			}
			if (userIds != null && userIds.size() > 0) {
				int count = userIds.size();
				String title = nickname + "(" + count + ")";
				textNickname.setText(title);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void on1(OnQuitGroupEvent onQuitGroupEvent) {
		this.finish();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void on2(OnUpdateGroupNameEvent e) {
		this.finish();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void on3(RepeatLoginCloseActivity e) {
		this.finish();
	}

	@Override
	public void onBackPressed() {
		ChatInfoManager.clean();
		stopVoicePlay();
		finish();
	}

	/**
	 * Voice playback stops, and a ConsumeUnreadMessageEvent with both ids of this conversation is
	 * posted before this activity unsubscribes.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		ConsumeUnreadMessageEvent consumeUnreadMessageEvent = new ConsumeUnreadMessageEvent();
		stopVoicePlay();
		consumeUnreadMessageEvent.friendId = friendUserId;
		consumeUnreadMessageEvent.groupId = groupId;
		EventBus.getDefault().post(consumeUnreadMessageEvent);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Stopping voice here means playback does not go on once the window is no longer visible.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopVoicePlay();
	}

	private void stopVoicePlay() {
		ChatAdapter.getInstance().stopActivity();
	}

	/**
	 * The message is reloaded by id. Group messages must match this window's groupId, and others
	 * must have userIdTo equal to friendUserId. Only a match is added to the adapter, and the
	 * local variables shadow the fields, hence the this. prefix.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void on2(SendMessageAddToAdapterEvent e) {
		try {
			MessageDao messageDao = Manager.getInstance().getMessageDao();
			Message message = messageDao.getById(e.id);
			long groupId = message.getGroupId();
			long friendUserId = message.getUserIdTo();
			if (groupId > 0) {
				if (groupId != this.groupId) {
					return;
				}
			} else {
				if (friendUserId != this.friendUserId) {
					return;
				}
			}
			ChatAdapter.getInstance().sendMessageAddToAdapter(e.id);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void subscribeOnMessageRemoveEvent(OnMessageRemoveEvent onMessageRemoveEvent) {
		ChatAdapter.getInstance().removeMessage(onMessageRemoveEvent.id);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void refreshGroupMembers(RefreshGroupMembersEvent refreshGroupMembersEvent) {
		refreshGroupMembers();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void closeWindowByGetKickedEvent(CloseWindowByGetKickedEvent closeWindowByGetKickedEvent) {
		// Only a kick from the group shown here closes the window.
		if (closeWindowByGetKickedEvent.groupId == groupId) {
			finish();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void subscribeWindowInvokeTextOrPictureAsReadEvent(WindowInvokeTextOrPictureAsReadEvent windowInvokeTextOrPictureAsReadEvent) {
		invokeMarkTextOrPictureAsRead();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void VoiceDownloadEvent(VoiceDownloadEvent voiceDownloadEvent) {
		ChatAdapter.getInstance().player(voiceDownloadEvent.message);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 carries a picked video. Its first row is read, and the cursor is closed
		// before the length check.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 3:
					Uri uri = data.getData();
					Cursor cursor = ApplicationContext.getCurrentActivity().getContentResolver().query(uri, null, null, null, null);
					cursor.moveToFirst();
					int _id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
					String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
					String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
					String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
					String display_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
					String mime_type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
					String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
					long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
					long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
					int width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
					int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
					cursor.close();
					Video video = new Video(_id, title, album, artist, display_name, mime_type, path, size, duration, width, height);
					// Integer division of milliseconds: 15999 ms gives 15 s and is accepted, while
					// 16000 ms gives 16 s and is rejected with a toast, leaving the picker
					// fragment open.
					long seconds = duration / 1000;
					if (seconds > 15) {
						TipsUtils.showToast(XiaoxiActivity.this, "不支持录制超过15秒的视频", Toast.LENGTH_LONG);
						return;
					}
					VideoSelectedEvent videoSelectedEvent = new VideoSelectedEvent();
					videoSelectedEvent.video = video;
					// After the event is posted, the video picker dialog is found by its
					// class-name tag and dismissed.
					EventBus.getDefault().post(videoSelectedEvent);
					ShipingXuanzeFragment shipingXuanzeFragment = (ShipingXuanzeFragment) getFragmentManager().findFragmentByTag(ShipingXuanzeFragment.class.getSimpleName());
					shipingXuanzeFragment.dismiss();
					break;
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void downloadAvatarCompleteEvent(DownloadAvatarCompleteEvent downloadAvatarCompleteEvent) {
		// Redraws every row so newly downloaded avatars appear.
		ChatAdapter.getInstance().notifyDataSetChanged();
	}

}
