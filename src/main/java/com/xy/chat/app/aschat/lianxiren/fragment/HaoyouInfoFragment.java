/*
 * Shows a full-screen dialog with one contact's profile, picked by the long "userId" argument, and
 * keeps it in step with the server. onCreateView binds the views, wires the click handlers, fills
 * the views from the local LianxirenDao row through reloadUI, then starts synchronizeUserInfo.
 * That sync compares the server's version of the contact with the stored one and, when they
 * differ, fetches the record, overwrites the local row and posts a ReloadUIEvent. The fragment is
 * registered with EventBus from onCreate to onDestroy and handles that event on the main thread by
 * redrawing and posting a LianxirenEvent so the contact list reloads too.
 */
package com.xy.chat.app.aschat.lianxiren.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class HaoyouInfoFragment extends MatchParentDialogFragment{
	private static final String TAG = HaoyouInfoFragment.class.getSimpleName();

	private View view;

	/**
	 * Read once from the arguments in onCreateView; a value of zero or less means there is no
	 * contact, and events, reloadUI and synchronizeUserInfo each check for that before using it.
	 */
	private long friendId;

	private View gengduoView;
	private TextView viewName;
	private TextView viewNum;
	private ImageView viewImage;

	@Override
	public View onCreateView(LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, @android.support.annotation.Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.lianxiren_haoyouziliao_layout, container, false);

		// Bundle.getLong returns 0 when "userId" is absent, which leaves the chat and more actions
		// unwired and skips loading and syncing.
		friendId = this.getArguments().getLong("userId");

		// initView must run first because events and reloadUI use the fields it sets; reloadUI
		// shows the local data at once, before the asynchronous sync may replace it.
		initView();

		events();

		reloadUI();

		synchronizeUserInfo();

		return view;
	}

	public void initView(){
		this.gengduoView = view.findViewById(R.id.gengduo);
		this.viewName = view.findViewById(R.id.usernick);
		this.viewNum = view.findViewById(R.id.zpnum);
		this.viewImage = view.findViewById(R.id.haoyouziliaoImageView);
	}

	public void events(){
		if(this.friendId>0){
			// Compared with the logged-in user's id; INVISIBLE hides the more button on one's own
			// profile but keeps its layout space.
			if(this.friendId==MySharedPreferences.getUserId(getActivity())){
				//是自己
				this.gengduoView.setVisibility(View.INVISIBLE);
			}else{
				this.gengduoView.setVisibility(View.VISIBLE);
				gengduoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The more button opens GongnengdaohangFragment with the same "userId"
						// argument this fragment received.
						GongnengdaohangFragment gongnengdaohangFragment = new GongnengdaohangFragment();
						Bundle args = new Bundle();
						long userId = HaoyouInfoFragment.this.getArguments().getLong("userId");
						args.putLong("userId", userId);
						gongnengdaohangFragment.setArguments(args);
						gongnengdaohangFragment.show(HaoyouInfoFragment.this.getActivity().getFragmentManager(), "gongnengdaohangFragment");
					}
				});
			}

			Button sendMessage= view.findViewById(R.id.sendMessage);
			sendMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any exception in this handler, including one from the contact lookup below,
					// is logged and no chat is opened.
					try {
						// The profile dialog is dismissed before navigating, so it does not stay
						// on top of the chat.
						HaoyouInfoFragment.this.dismiss();

						long userId = HaoyouInfoFragment.this.getArguments().getLong("userId");

						// If the foreground activity is already a chat with this same user,
						// returning simply lands back in it; a chat with anyone else is finished
						// so that only one chat screen is stacked.
						Activity currentActivity = ApplicationContext.getCurrentActivity();
						if(currentActivity instanceof XiaoxiActivity){
							if(userId==((XiaoxiActivity)currentActivity).friendUserId){
								return;
							}else{
								currentActivity.finish();
							}
						}

						String nickname = Manager.getInstance().getLianxirenDao().getByLianxirenId(userId).getLianxirenName();

						Intent intent  = new Intent();
						Bundle bundle = new Bundle();
						// The chat activity gets friendUserId through the added bundle and
						// nickname as a direct extra; both end up in the same intent extras.
						bundle.putLong("friendUserId", userId);
						intent.putExtra("nickname", nickname);
						intent.putExtras(bundle); // put进去
						intent.setClass(HaoyouInfoFragment.this.getActivity(), XiaoxiActivity.class);

						HaoyouInfoFragment.this.getActivity().startActivity(intent);
					}catch(Exception e){
						Log.e(TAG, e.getMessage(), e);
					}
				}
			});
		}

		ImageView iv_back = view.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HaoyouInfoFragment.this.dismiss();
			}
		});

		TextView tv_back = view.findViewById(R.id.tv_back);
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HaoyouInfoFragment.this.dismiss();
			}
		});

		// The avatar viewer is keyed by "friendId", not "userId" like the other dialogs opened
		// here.
		this.viewImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HaoyouImageViewerDialogFragment haoyouImageViewerDialogFragment = new HaoyouImageViewerDialogFragment();
				Bundle bundle = new Bundle();
				bundle.putLong("friendId", HaoyouInfoFragment.this.friendId);
				haoyouImageViewerDialogFragment.setArguments(bundle);
				haoyouImageViewerDialogFragment.show(HaoyouInfoFragment.this.getActivity().getFragmentManager(), HaoyouImageViewerDialogFragment.class.getSimpleName());
			}
		});


	}

	/**
	 * Chains two asynchronous posts: the first returns only the contact's current version, and the
	 * second, sent only when that version differs from the stored one, returns the full record.
	 */
	private void synchronizeUserInfo(){
		if(this.friendId<=0){
			return;
		}
		final RestClient restClient = RestClient.getInstance();
		String url  = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/user/getUserFriendVersion";
		Map<String, Object> param = new HashMap<>();
		param.put("friendId", this.friendId);
		String token = MySharedPreferences.getToken(getActivity());
		restClient.postAsyn(url, param, token, new CallbackSuccess(){
			@Override
			public void callback(JSONObject jsonObject) throws Exception {
				// "data" holds the server's version number; for example server 5 against stored 4
				// triggers the fetch, while stored 5, or a server value of 0 or less, stops here.
				final int version = jsonObject.getInt("data");
				if(version>0){
					final LianxirenDao userDao = Manager.getInstance().getLianxirenDao();
					final Lianxiren user = userDao.getByLianxirenId(HaoyouInfoFragment.this.friendId);
					// Only a contact that already has a local row is refreshed; no row is created
					// here.
					if(user!=null && user.getVersion()!=version){
						String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/user/findUsers";
						Map<String,Object> param = new HashMap<>();
						// "ids" carries the single friend id, and only the first element of the
						// returned array is used.
						param.put("ids", HaoyouInfoFragment.this.friendId);
						restClient.postAsyn(url, param, token, new CallbackSuccess(){
							@Override
							public void callback(JSONObject jsonObject) throws Exception {
								JSONArray jsonArray = jsonObject.getJSONArray("data");

								if(jsonArray!=null && jsonArray.length()>0){
									JSONObject vo = jsonArray.getJSONObject(0);
									String avatarThumbnail = vo.getString("avatarThumbnail");
									// createTime must match "yyyy-MM-dd HH:mm:ss" exactly,
									// otherwise DateUtils.parseDate throws a ParseException out of
									// this callback before anything is saved.
									Date createTime = DateUtils.parseDate(vo.getString("createTime"), new String[]{"yyyy-MM-dd HH:mm:ss"});
									boolean haoyou = vo.getBoolean("friend");
									long id = vo.getLong("id");
									String nickname = vo.getString("nickname");
									String phone = vo.getString("phone");
									String uniqueIdentifier = vo.getString("uniqueIdentifier");
									int version = vo.getInt("version");
									// A new object with only the fields set below is passed to
									// update; fields such as remarkPhone are not copied over from
									// the stored row.
									Lianxiren user = new Lianxiren();
									user.setLianxirenId(id);
									user.setAvatarThumbnail(avatarThumbnail);
									user.setCreateTime(createTime);
									user.setFriend(haoyou);
									user.setLianxirenName(nickname);
									user.setPhone(phone);
									user.setUniqueIdentifier(uniqueIdentifier);
									user.setVersion(version);
									userDao.update(user);

									// Posting an event instead of calling reloadUI lets the
									// MAIN-mode subscriber redraw on the main thread, whatever
									// thread runs this callback.
									ReloadUIEvent reloadUIEvent = new ReloadUIEvent();
									EventBus.getDefault().post(reloadUIEvent);

									// This id is removed from the avatar bitmap cache because
									// avatarThumbnail may have changed.
									com.xy.chat.app.aschat.cache.Manager.getInstance().cleanAvatarBitmapCache(Arrays.asList(id));
								}
							}
						}, null);
					}
				}
			}
		}, null);
	}

	/**
	 * Fills name, unique identifier, remark phone and avatar from the local row; any exception is
	 * logged and leaves the views as they were.
	 */
	private void reloadUI() {
		if(this.friendId<=0){
			return;
		}

		try{
			Lianxiren user = Manager.getInstance().getLianxirenDao().getByLianxirenId(friendId);
			String lianxirenName = user.getLianxirenName();
			String uniqueIdentifier = user.getUniqueIdentifier();
			String remarkPhone = user.getRemarkPhone();

			this.viewName.setText(lianxirenName);
			this.viewNum.setText(uniqueIdentifier);

			TextView phoneBeizhu = view.findViewById(R.id.phoneBeizhu);
			phoneBeizhu.setText(remarkPhone);

			if(user!=null){
				LianxirenViewModel.getInstance(getActivity()).renderAvatarView(user, this.viewImage);
			}

			// For the identifier "Azp" both the more button and the number row are removed from
			// the layout.
			if(uniqueIdentifier.equals("Azp")){
				this.gengduoView.setVisibility(View.GONE);
				view.findViewById(R.id.layoutHaoma).setVisibility(View.GONE);
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void subscribeReloadUI(HaoyouInfoFragment.ReloadUIEvent event){
		// Besides redrawing this dialog, posts LianxirenEvent so LianxirenFragment reloads its
		// list from the updated row.
		reloadUI();
		EventBus.getDefault().post(new LianxirenFragment.LianxirenEvent());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here pairs with registering in onCreate, so events are delivered for the
		// fragment's whole lifetime and stop once it is destroyed.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	/**
	 * A marker event with no data, posted after a server update of the contact has been saved.
	 */
	public static class ReloadUIEvent extends Event {

	}
}
