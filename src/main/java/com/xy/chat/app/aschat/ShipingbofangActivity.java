/*
 * Plays the video of one chat message, loading it from a local file or asking for a download
 * first. initData takes the message either from the message DAO by the "id" extra or from the
 * "content" JSON and "type" extras. If a local file is found it is played at once. Otherwise a
 * thumbnail with a spinning animation is shown and a DownloadFileFromOssEvent is posted. A
 * VideoDownloadEvent later switches the screen to the player. The activity is registered with
 * EventBus in onCreate and unregistered in onDestroy.
 */
package com.xy.chat.app.aschat;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.network.NetworkStatusManager;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;
import com.xy.chat.app.aschat.xiaoxi.eventBus.DownloadFileFromOssEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.VideoDownloadEvent;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShipingbofangActivity extends BaseActivity {

	private VideoView videoView;
	private String content;
	/**
	 * Message type, copied into the download request when the file has to be fetched.
	 */
	private int type;
	private ImageView imageView;
	private ImageView imageViewAnimation;
	/**
	 * Set from the DAO when opened by id, and replaced by the message carried in a
	 * VideoDownloadEvent.
	 */
	private Message message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiaoxi_shiping_bofang);
		Window window = getWindow();
		window.setStatusBarColor(getResources().getColor(R.color.tupianTop));
		// Registration comes before initData, so the activity is already subscribed when it posts
		// a download request and the answer comes back. init must run before events, because
		// events attaches a listener to videoView.
		EventBus.getDefault().register(this);
		init();
		events();
		initData();
	}

	private void init() {
		videoView = (VideoView) findViewById(R.id.videoView);
		imageView = (ImageView) findViewById(R.id.imageView);
		imageViewAnimation = (ImageView) findViewById(R.id.imageViewAnimation);
	}

	public void events(){
		TextView tv_back = (TextView) findViewById(R.id.tv_back);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The video view keeps its layout background until the player reports
		// MEDIA_INFO_VIDEO_RENDERING_START, then turns transparent so the first frame shows. Every
		// info code is reported back as handled.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
						if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == i) {
							ShipingbofangActivity.this.videoView.setBackgroundColor(Color.TRANSPARENT);
						}
						return true;
					}
				});
			}
		});
	}

	/**
	 * There are two sources for the file. When id > 0, the stored message's filePath is used as
	 * is, and a blank path leads to a download. Otherwise the file name after the last '/' of
	 * storagePath is joined to the video storage folder, so "a/b/c.mp4" gives <videoDir>/c.mp4,
	 * and that path is dropped if no such file exists.
	 */
	private void initData() {
		try {
			MessageDao messageDao = Manager.getInstance().getMessageDao();
			Bundle bundle = getIntent().getExtras();
			long id = bundle.getLong("id");
			String filePath = null;
			if (id > 0) {
				message = messageDao.getById(id);
				content = message.getContent();
				type = message.getType();
				filePath = message.getFilePath();
			} else {
				content = bundle.getString("content");
				type = bundle.getInt("type");
				JSONObject jsonObject = JSONObject.parseObject(content);
				String storagePath = jsonObject.getString("storagePath");
				String fileName = storagePath.substring(storagePath.lastIndexOf("/") + 1, storagePath.length());
				filePath = FileUtils.getVideoStoragePath() + File.separator + fileName;
				File file = new File(filePath);
				if (!file.exists()) {
					filePath = null;
				}
			}
			// With no local file the placeholder is shown first. When offline, a toast is shown
			// and the method returns, leaving the animation running and no download requested.
			if (StringUtils.isBlank(filePath)) {
				showOrHide(false);
				boolean connected = NetworkStatusManager.connected;
				if (!connected) {
					TipsUtils.showToast(this, "正常连接网络才可播放视频", Toast.LENGTH_LONG);
					return;
				}
				// The request carries the id (0 when opened from extras), the type and the raw
				// content, and its result is delivered to videoDownloadEvent.
				DownloadFileFromOssEvent downloadFileFromOssEvent = new DownloadFileFromOssEvent();
				downloadFileFromOssEvent.id = id;
				downloadFileFromOssEvent.type = type;
				downloadFileFromOssEvent.content = content;
				EventBus.getDefault().post(downloadFileFromOssEvent);
			} else {
				showOrHide(true);
				playVideo(filePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * true swaps to the player and stops the spinner. false starts the linearly interpolated
	 * animation and shows the "-small" variant of the content's imagePath from the picture storage
	 * folder. The image is set only if that file exists.
	 */
	private void showOrHide(boolean after) {
		if (after) {
			imageViewAnimation.clearAnimation();
			imageView.setVisibility(View.GONE);
			imageViewAnimation.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);
		} else {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation);
			LinearInterpolator lin = new LinearInterpolator();
			animation.setInterpolator(lin);
			imageViewAnimation.startAnimation(animation);
			JSONObject jsonObject = JSONObject.parseObject(content);
			String imagePath = jsonObject.getString("imagePath");
			imagePath = FileUtils.assembleFileName(imagePath, "-small");
			String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length());
			File file = new File(FileUtils.getPictureStoragePath(), fileName);
			if (file.exists()) {
				Uri uri = Uri.fromFile(file);
				imageView.setImageURI(uri);
			}
			imageView.setVisibility(View.VISIBLE);
			imageViewAnimation.setVisibility(View.VISIBLE);
			videoView.setVisibility(View.GONE);
		}
	}

	private void playVideo(String filePath) {
		videoView.setVideoPath(filePath);
		// A new MediaController is attached each time a path is played.
		MediaController mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		videoView.start();
		videoView.requestFocus();
	}

	/**
	 * The message's own filePath wins over event.filePath. If both are absent, the player view is
	 * shown but nothing starts.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void videoDownloadEvent(VideoDownloadEvent event) {
		showOrHide(true);
		message = event.message;
		String filePath = event.filePath;
		if (message != null) {
			playVideo(message.getFilePath());
		} else if (!StringUtils.isBlank(filePath)) {
			playVideo(filePath);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
