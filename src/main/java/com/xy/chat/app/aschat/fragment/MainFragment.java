/*
 * Runs the signed-in part of the app. It builds a five-tab ViewPager and starts the session's
 * services when it is created: event-bus helpers, the foreground service, per-user DAOs, a
 * connectivity receiver, the user data synchronizer, the token refresher and push. It stops them
 * again on logout or destruction. Most work happens in greenrobot EventBus subscribers that this
 * fragment both posts to and consumes. For example, a token refresh schedules OnAppReloadEvent,
 * which posts websocket connect, message pull, pending-request count, bulletin and badge-reset
 * events. Server calls go through RestClient, with URLs from GatewayManager and the token stored
 * in MySharedPreferences.
 */
package com.xy.chat.app.aschat.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.BaseApplication;
import com.xy.chat.app.aschat.MainActivity;
import com.xy.chat.app.aschat.QunfaActivity;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.XiaoxiActivity;
import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.DatabaseHelperManager;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.denglu.LoginFragment;
import com.xy.chat.app.aschat.event.NotifyAcquireUnlockedEvent;
import com.xy.chat.app.aschat.event.OnAppReloadEvent;
import com.xy.chat.app.aschat.event.OnBadgeResetEvent;
import com.xy.chat.app.aschat.event.OnLogoutEvent;
import com.xy.chat.app.aschat.event.OnNetworkChangedEvent;
import com.xy.chat.app.aschat.event.OnOutboundCallEvent;
import com.xy.chat.app.aschat.event.OnSipLoginEvent;
import com.xy.chat.app.aschat.event.OnTriggerCheckIfPopupCalleeActivityEvent;
import com.xy.chat.app.aschat.event.OnTriggerPopupCalleeActivityEvent;
import com.xy.chat.app.aschat.event.OnWebSocketConnectEvent;
import com.xy.chat.app.aschat.event.RegisterYYDTokenEvent;
import com.xy.chat.app.aschat.event.WsNotifyClientConnectedEvent;
import com.xy.chat.app.aschat.event.WsNotifyClientDisconnectedEvent;
import com.xy.chat.app.aschat.exception.BusinessException;
import com.xy.chat.app.aschat.group.dao.ChatGroup;
import com.xy.chat.app.aschat.group.dao.ChatGroupDao;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.event.DownloadAvatarFromOssEventBus;
import com.xy.chat.app.aschat.lianxiren.event.LianxirenNofityDataSetChangedEvent;
import com.xy.chat.app.aschat.lianxiren.fragment.HaoyouInfoFragment;
import com.xy.chat.app.aschat.lianxiren.fragment.LianxirenFragment;
import com.xy.chat.app.aschat.lianxiren.fragment.UserInfoFragment;
import com.xy.chat.app.aschat.local.storage.UserDataSynchronizer;
import com.xy.chat.app.aschat.manager.ChatInfoManager;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.manager.LoginStatusManager;
import com.xy.chat.app.aschat.manager.NotificationServerManager;
import com.xy.chat.app.aschat.manager.PjsipManager;
import com.xy.chat.app.aschat.manager.PushManager;
import com.xy.chat.app.aschat.manager.RingManager;
import com.xy.chat.app.aschat.manager.SharedPreferencesManager;
import com.xy.chat.app.aschat.manager.VibrationManager;
import com.xy.chat.app.aschat.manager.WakeLockManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.LoginRequiredEvent;
import com.xy.chat.app.aschat.network.NetworkConnectChangedReceiver;
import com.xy.chat.app.aschat.network.NetworkStatusManager;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.pjsip.AccountExt;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.service.ForegroundService;
import com.xy.chat.app.aschat.socket.OnPullGenericMessageEvent;
import com.xy.chat.app.aschat.tonghua.event.LoadVirtualNumberEvent;
import com.xy.chat.app.aschat.tonghua.fragment.CalleeActivity;
import com.xy.chat.app.aschat.tonghua.fragment.CallerActivity;
import com.xy.chat.app.aschat.tonghua.fragment.FloatWindowService;
import com.xy.chat.app.aschat.tonghua.fragment.TonghuaEntryFragment;
import com.xy.chat.app.aschat.tongzhi.eventBus.ReloadTongZhi;
import com.xy.chat.app.aschat.tongzhi.eventBus.TongzhiNotifyDataSetChangedEvent;
import com.xy.chat.app.aschat.tongzhi.fragment.TongzhiFragment;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.PermissionUtils;
import com.xy.chat.app.aschat.util.SynFriendUtils;
import com.xy.chat.app.aschat.util.TanchuangUtils;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.wo.evenBus.BalanceReloadEvent;
import com.xy.chat.app.aschat.wo.evenBus.SyncSelfInfoEvent;
import com.xy.chat.app.aschat.wo.fragment.WogerenziliaoFragment;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatAdapter;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatRecordAdapter;
import com.xy.chat.app.aschat.xiaoxi.api.MessageApi;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;
import com.xy.chat.app.aschat.xiaoxi.eventBus.ConsumeUnreadMessageEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.DownloadFileFromOssEventBus;
import com.xy.chat.app.aschat.xiaoxi.eventBus.LoadChatRecordEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.QunfaUploadAndSendMessageEventBus;
import com.xy.chat.app.aschat.xiaoxi.eventBus.ReceiveMessageEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.ReceiveMessageEventBus;
import com.xy.chat.app.aschat.xiaoxi.eventBus.UploadAndSendMessageEventBus;
import com.xy.chat.app.aschat.xiaoxi.fragment.XiaoxiModelFragment;
import com.xy.chat.app.aschat.zxing.scan.ScanResultEvent;
import com.rallarix.common.http.response.BaseResponse;
import com.rallarix.sdk.websocket.ApiService;
import com.rallarix.sdk.websocket.ObserverAdapter;
import com.rallarix.sdk.websocket.constv.ClientDeviceType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import q.rorbin.badgeview.QBadgeView;

/**
 * Subscriber methods run on different EventBus thread modes: MAIN, BACKGROUND and ASYNC. Those
 * marked synchronized lock this fragment instance, so they run one at a time with respect to each
 * other, but not with the unsynchronized subscribers.
 */
public class MainFragment extends Fragment {

	private static final String TAG = MainFragment.class.getSimpleName();
	private static final Logger logger = LoggerFactory.getLogger(MainFragment.class);

	/**
	 * The five helper buses are created with the fragment. onCreate registers them and onDestroy
	 * unregisters them, so both calls always act on the same instances.
	 */
	private QunfaUploadAndSendMessageEventBus qunfaUploadAndSendMessageEventBus = new QunfaUploadAndSendMessageEventBus();
	private DownloadFileFromOssEventBus downloadFileFromOssEventBus = new DownloadFileFromOssEventBus();
	private DownloadAvatarFromOssEventBus downloadAvatarFromOssEventBus = new DownloadAvatarFromOssEventBus();
	private ReceiveMessageEventBus receiveMessageEventBus = new ReceiveMessageEventBus();
	private UploadAndSendMessageEventBus uploadAndSendMessageEventBus = new UploadAndSendMessageEventBus();
	/**
	 * Registered for CONNECTIVITY_ACTION in onCreate and unregistered by whichever of doOnLogout
	 * or onDestroy runs first. The second attempt throws IllegalArgumentException, which both
	 * places catch and ignore.
	 */
	private NetworkConnectChangedReceiver networkConnectChangedReceiver = new NetworkConnectChangedReceiver();

	/**
	 * Both background helpers are set to null after stop(), so whichever of doOnLogout and
	 * onDestroy runs second skips them.
	 */
	private UserDataSynchronizer userDataSynchronizer = null;
	private TokenRefresherTicker tokenRefresherTicker = null;

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the fragment. Runnables posted from BACKGROUND subscribers run on that looper.
	 */
	private Handler handlerMain = new Handler();
	/**
	 * Holds only the runnable scheduled most recently by onRefreshTokenEvent. doOnLogout cancels
	 * whichever runnable is stored here at that moment.
	 */
	private Runnable handlerMainRunnable = null;
	/**
	 * Badge for pending friend requests. It is created lazily on the UI thread and bound to the
	 * third tab view (child index 2 of the tab strip).
	 */
	private QBadgeView badgeView;

	/**
	 * List order fixes the tab positions 0 to 4. The tab listener's position switch and the badge
	 * child indices both depend on this order.
	 */
	private List<AbstractTabFragment> fragments;
	private TabLayout tabLayout;
	private TabFragmentPagerAdapter mAdapter;
	/**
	 * Badge for the total unread message count. It is created lazily and bound to the first tab
	 * view (child index 0 of the tab strip).
	 */
	private QBadgeView badgeMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 注册所有的事件接受者
		downloadFileFromOssEventBus.register();
		downloadAvatarFromOssEventBus.register();
		receiveMessageEventBus.register();
		uploadAndSendMessageEventBus.register();
		qunfaUploadAndSendMessageEventBus.register();
		// Registering here makes every @Subscribe method below live until onDestroy. doOnLogout
		// does not unregister, so these subscribers keep receiving events after a logout while the
		// fragment still exists.
		EventBus.getDefault().register(this);
		getActivity().startService(new Intent(getActivity(), ForegroundService.class));
		// The database helper has to be initialised before initDaos. The DAOs are scoped to the
		// user id already saved in preferences, so login must store that id before this fragment
		// is created.
		DatabaseHelperManager.init(getActivity().getApplicationContext());
		long userId = MySharedPreferences.getUserId(getActivity().getApplicationContext());
		Manager.getInstance().initDaos(userId);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered on the fragment's Context, and unregistered later through the same
		// getContext() call.
		getContext().registerReceiver(networkConnectChangedReceiver, intentFilter);

		// Both helpers are started here and stopped in doOnLogout or onDestroy. Their fields are
		// the only references used to stop them.
		userDataSynchronizer = new UserDataSynchronizer(getContext());
		userDataSynchronizer.start();

		tokenRefresherTicker = new TokenRefresherTicker(getContext());
		tokenRefresherTicker.start();

		// Passes the device manufacturer string along with the application context into push
		// setup.
		PushManager.initPush(Build.MANUFACTURER, getContext().getApplicationContext());

		// 设置这个值以免触发OnNetworkChangedEvent事件
		MySharedPreferences.setValue(getContext(), "dontTriggerOnNetworkChangedEvent", "1", 5000L);

		// 设置当前用户没有退出
		LoginStatusManager.getInstance().setLogout(false);

		// 初始化振动管理器
		VibrationManager.init(getActivity());

		// 初始化铃声管理器
		RingManager.init(getActivity());

		// 初始化屏幕亮灭管理器
		WakeLockManager.init(getActivity());

		// A null value means the "firstNotify" key has never been written. On that first run the
		// key is set to "1", a notification with id 1 is posted and a guide dialog is shown. On
		// every later run, setPermissionNotification is called instead, so the permission prompt
		// is not shown on the very first start.
		String title = SharedPreferencesManager.getInstance().getString("notificationData", "firstNotify");
		if (title == null) {
			SharedPreferencesManager.getInstance().putString("notificationData", "firstNotify", "1");
			NotificationServerManager.notify(1, "欢迎", "欢迎使用Azp!", null);
			TipsUtils.tips(false, "欢迎回来", null, "欢迎使用Azp！为了更好的使用消息、语音通话等功能，需要手动开启一些设置项，在导航：我—>使用手册—>设置中开启", new TipsListener() {
				@Override
				public void define() {
					TipsUtils.destroy();
					// The dialog's confirm handler looks up manualLayout in whatever activity is
					// current and simulates a click on it. It depends on that activity's layout
					// containing the view.
					LinearLayout manualLayout = (LinearLayout) ApplicationContext.getCurrentActivity().findViewById(R.id.manualLayout);
					manualLayout.performClick();
				}
			});
		} else {
			PermissionUtils.setPermissionNotification(getActivity());
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main, container, false);

		// 设置viewpager
		ViewPager vp = (ViewPager) view.findViewById(R.id.fragment_vp);

		// This must run before the adapter is built, because setFragments and the
		// tab-customisation loop below both read the fragments list.
		initFragment();

		mAdapter = new TabFragmentPagerAdapter(getChildFragmentManager());
		mAdapter.setFragments(fragments);

		vp.setAdapter(mAdapter);
		// With five pages and a limit of 5, any page is at most 4 pages from the current one. So
		// no page is destroyed when switching tabs once it has been created.
		vp.setOffscreenPageLimit(5);

		tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
		tabLayout.setupWithViewPager(vp);

		// The ViewPager starts on page 0, so only tab 0 gets its selected icon at first. The
		// custom views hold R.id.imageview and R.id.textview, which the listener below looks up
		// again.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			if (i == 0) {
				tabLayout.getTabAt(i).setCustomView(this.getTabView(fragments.get(i).getTitle(), fragments.get(i).getIconSelected()));
			} else {
				tabLayout.getTabAt(i).setCustomView(this.getTabView(fragments.get(i).getTitle(), fragments.get(i).getIconUnselected()));
			}
		}

		// Swaps the icon and text colour between the selected and unselected states, and asks the
		// newly selected page to refresh its data.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				int position = tab.getPosition();
				AbstractTabFragment menuFragment = fragments.get(position);
				ImageView imageview = (ImageView) tab.getCustomView().findViewById(R.id.imageview);
				imageview.setImageResource(menuFragment.getIconSelected());
				TextView textview = (TextView) tab.getCustomView().findViewById(R.id.textview);
				textview.setTextColor(getActivity().getResources().getColor(R.color.greenonion));

				// Tab 0 refreshes the ChatRecordAdapter singleton directly. Tabs 1 to 4 post an
				// event that the matching page handles; for example, selecting position 3 posts
				// BalanceReloadEvent.
				if (position == 0) {
					ChatRecordAdapter chatRecordAdapter = ChatRecordAdapter.getInstance();
					chatRecordAdapter.notifyDataSetChanged();
				} else if (position == 1) {
					EventBus.getDefault().post(new LianxirenNofityDataSetChangedEvent());
				} else if (position == 2) {
					EventBus.getDefault().post(new TongzhiNotifyDataSetChangedEvent());
				} else if (position == 3) {
					EventBus.getDefault().post(new BalanceReloadEvent());
				} else if (position == 4) {
					EventBus.getDefault().post(new LoadVirtualNumberEvent());
				}

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				int position = tab.getPosition();
				AbstractTabFragment menuFragment = fragments.get(position);
				ImageView imageview = (ImageView) tab.getCustomView().findViewById(R.id.imageview);
				imageview.setImageResource(menuFragment.getIconUnselected());
				TextView textview = (TextView) tab.getCustomView().findViewById(R.id.textview);
				textview.setTextColor(getActivity().getResources().getColor(R.color.edittext_hint));
			}

			// Reselecting a tab only re-applies the selected styling. It posts no refresh event.
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				int position = tab.getPosition();
				AbstractTabFragment menuFragment = fragments.get(position);
				ImageView imageview = (ImageView) tab.getCustomView().findViewById(R.id.imageview);
				imageview.setImageResource(menuFragment.getIconSelected());
				TextView textview = (TextView) tab.getCustomView().findViewById(R.id.textview);
				textview.setTextColor(getActivity().getResources().getColor(R.color.greenonion));
			}
		});

		return view;
	}

	/**
	 * Inflates with a null parent so the view is not attached. TabLayout then adds it as the tab's
	 * custom view and applies its own layout parameters.
	 */
	public View getTabView(String title, int iconResource) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_item, null);
		TextView textview = (TextView) view.findViewById(R.id.textview);
		textview.setText(title);

		ImageView imageview = (ImageView) view.findViewById(R.id.imageview);
		imageview.setImageResource(iconResource);

		return view;
	}

	/**
	 * Creates new page instances each time it is called. onCreateView calls it on every view
	 * creation, and the adapter receives the new list.
	 */
	private void initFragment() {
		fragments = new ArrayList<>();
		fragments.add(new XiaoxiModelFragment());
		fragments.add(new LianxirenFragment());
		fragments.add(new TongzhiFragment());
		fragments.add(new WogerenziliaoFragment());
		fragments.add(new TonghuaEntryFragment());
	}

	/**
	 * Undoes onCreate: it marks the session as logged out, unregisters every bus subscriber, stops
	 * the helpers if doOnLogout has not done so already, and closes the ApiService connection.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 用户退出了
		LoginStatusManager.getInstance().setLogout(true);

		downloadFileFromOssEventBus.unregister();
		downloadAvatarFromOssEventBus.unregister();
		receiveMessageEventBus.unregister();
		uploadAndSendMessageEventBus.unregister();
		qunfaUploadAndSendMessageEventBus.unregister();
		EventBus.getDefault().unregister(this);

		if (userDataSynchronizer != null) {
			userDataSynchronizer.stop();
			userDataSynchronizer = null;
		}

		if (tokenRefresherTicker != null) {
			tokenRefresherTicker.stop();
			tokenRefresherTicker = null;
		}

		ApiService.getInstance().close();
		// doOnLogout may already have unregistered the receiver. The resulting
		// IllegalArgumentException is ignored.
		try {
			getContext().unregisterReceiver(networkConnectChangedReceiver);
		} catch (IllegalArgumentException ignored) {
		}
	}

	/**
	 * ASYNC mode keeps the blocking postAndReturnJSONObject off the main thread. ReloadTongZhi is
	 * always posted first. Its isNewAddRequest flag is set only when the trigger was an add-friend
	 * push and the app is in the background.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onRefreshPendingRequestCountEvent(OnRefreshPendingRequestCountEvent event) {
		ReloadTongZhi reloadTongZhi = new ReloadTongZhi();
		if (event.isAddFriendRequest && BaseApplication.isBackground()) {
			reloadTongZhi.isNewAddRequest = event.isAddFriendRequest;
		}
		EventBus.getDefault().post(reloadTongZhi);
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/friend/getPendingRequestCount";

		String token = MySharedPreferences.getToken(getActivity());
		RestClient restClient = RestClient.getInstance();

		try {
			JSONObject jsonObject = restClient.postAndReturnJSONObject(url, null, token);
			// The response's "data" field must be an int. Any parsing or network error skips the
			// badge update and is only logged.
			final int count = jsonObject.getInt("data");
			// getActivity() returns null once the fragment is detached. In that case the badge is
			// not touched.
			final Activity activity = getActivity();

			// 设置待处理好友请求徽章
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The badge is built once with the activity as its context. A count above
						// zero binds it and shows the number, so 3 shows "3". Zero or less hides
						// it.
						if (badgeView == null) {
							badgeView = new QBadgeView(activity);
						}
						if (count > 0) {
							View target = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(2);
							badgeView.setGravityOffset(8, 0, true);
							badgeView.bindTarget(target);
							badgeView.setBadgeText("" + count);
						} else {
							badgeView.hide(false);
						}
					}
				});
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Runs on the main thread because it touches views. The DAO counts unread messages for the
	 * stored user across all conversations. It relies on onCreateView having set tabLayout.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadChatRecordEvent(LoadChatRecordEvent event) throws Exception {

		int count = Manager.getInstance().getMessageDao().countTotalUnread(MySharedPreferences.getUserId(getContext().getApplicationContext()));
		if (badgeMessage == null) {
			// Built with the current activity as its context, not this fragment's activity, the
			// first time the event arrives.
			badgeMessage = new QBadgeView(ApplicationContext.getCurrentActivity());
		}
		if (count > 0) {
			View target = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
			badgeMessage.setGravityOffset(8, 0, true);
			badgeMessage.bindTarget(target);
			badgeMessage.setBadgeText("" + count);
		} else {
			badgeMessage.hide(false);
		}

	}

	/**
	 * The current activity must be a BaseActivity that has layoutFrameContentMain. Its content is
	 * replaced with a new LoginFragment tagged "loginFragment".
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void subscribeSwitchUIToLoginEvent(OnUIReturnToLoginEvent event) {
        FragmentTransaction transaction= ((BaseActivity) ApplicationContext.getCurrentActivity()).getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.layoutFrameContentMain, new LoginFragment(),"loginFragment");
        transaction.commit();
    }

    /**
     * Three outcomes. If the "sipRegistrationProgressing" value is non-empty, the request is
     * skipped. If there is a valid account and no "sip-retry-timeout" flag, the existing account
     * re-registers. Otherwise, unless a call is in progress, fresh credentials are fetched from
     * the server and registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSipLoginEvent(OnSipLoginEvent event){
        // The network type is only used for the log line below. It falls back to the default label
        // when there is no active network.
        String networkType = "未连网";
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            networkType = mNetworkInfo.getTypeName();
        }
        logger.info("接收到事件onSipClientLoginEvent请求登录sip服务器，当前网络状态 {}",networkType);
        String retryTimeoutStr = MySharedPreferences.getValue(getContext(), "sipRegistrationProgressing");
        if (StringUtils.isEmpty(retryTimeoutStr)){
            final AccountExt account = PjsipManager.getInstance().getAccount();
            String sipRetryTimeout = SharedPreferencesManager.getInstance().getString("azp", "sip-retry-timeout");
            // All three conditions must hold to reuse the account. A null or invalid account, or a
            // non-empty retry-timeout value, leads to a fresh credential fetch.
            if (account != null && account.isValid() && TextUtils.isEmpty(sipRetryTimeout)) {
                logger.info("sip调用account.setRegistration(true)方法重新登录sip服务器");
                try {
                    account.setRegistration(true);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(),ex);
                }
            } else {
                try {
                    // A credential fetch is not started during a call. Exceptions from the fetch
                    // setup are only logged.
                    if (!CallManager.getInstance().inCalling()) {// 当前不处于通话状态中
                        logger.info("sip需要调用/api/v1/sip/info/get获取sip信息并登录sip服务器，sip-retry-timeout={}",sipRetryTimeout);
                        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/sip/info/get";
                        RestClient.getInstance().postAsyn(url, null, MySharedPreferences.getToken(getActivity()),new CallbackSuccess() {
                            @Override
                            public void callback(final JSONObject responseObject) throws Exception {
                                // The success callback switches to the UI thread before calling
                                // PjsipManager.registration.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The response must have data.userId, password,
                                            // sipHost and sipPort. If any is missing, a
                                            // JSONException is logged and registration is not
                                            // attempted.
                                            JSONObject data = responseObject.getJSONObject("data");
                                            long userId = data.getLong("userId");
                                            String password = data.getString("password");
                                            String sipHost = data.getString("sipHost");
                                            int sipPort = data.getInt("sipPort");

                                            // The numeric user id is passed as the SIP user name,
                                            // as a string.
                                            PjsipManager.getInstance().registration(sipHost, sipPort, String.valueOf(userId), password, getContext());
                                        } catch (final Exception ex) {
                                            logger.error(ex.getMessage(),ex);
                                        }
                                    }
                                });
                            }
                        }, new CallbackFail() {
                            @Override
                            public void callback(Exception ex) {
                                logger.error(ex.getMessage(),ex);
                            }
                        });
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(),ex);
                }
            }
        } else{
            logger.info("sip服务器登录中，取消此次sip服务器登录请求");
        }

    }

	/**
	 * Tells the server that the notice with this id has been read. Both callbacks are empty, so
	 * success and failure are not reported.
	 */
	private void updateGonggaoStatus(final long id) {
		RestClient client = RestClient.getInstance();
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/system/put";
		Map<String, Object> params = new HashMap<>();
		params.put("noticeId", id);
		client.postAsyn(url, params, MySharedPreferences.getToken(getActivity()), new CallbackSuccess() {
			@Override
			public void callback(JSONObject responseObject) throws Exception {

			}
		}, new CallbackFail() {
			@Override
			public void callback(Exception ex) {

			}
		});
	}

	// 用户需要重新登录，强制退出事件
	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void subscribeLoginRequiredEvent(final LoginRequiredEvent event) {
		doOnLogout(false);
		// The dialog text is the message of the exception carried by the event.
		TipsUtils.tips(false, "下线通知", "重新登录", "退出", event.exception.getMessage(), new TipsListener() {
			@Override
			public void define() {
				EventBus.getDefault().post(new OnUIReturnToLoginEvent());
				TipsUtils.destroy();
			}

			@Override
			public void cancel() {
				EventBus.getDefault().post(new OnUIReturnToLoginEvent());
				TipsUtils.destroy();
			}
		});
	}

	// 用户主动退出事件
	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void onLogoutEvent(OnLogoutEvent event) throws Exception {

		TipsUtils.dialogLoadingShow(getActivity(), "退出中...", false);
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/auth/logOut";
		RestClient.getInstance().postAsyn(url, null, MySharedPreferences.getToken(ApplicationContext.getCurrentActivity()), new CallbackSuccess() {
			@Override
			public void callback(JSONObject resp) throws Exception {
				TipsUtils.dialogLoadingClose();
				doOnLogout(true);
			}
		}, new CallbackFail() {
			@Override
			public void callback(final Exception ex) {
				TipsUtils.dialogLoadingClose();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
				// Runs after the toast is queued on the UI thread, so the error message is shown
				// while the session is torn down.
				doOnLogout(true);
				logger.error("logout#调用api/v1/auth/logOut失败，原因 {}", ex.getMessage(), ex);
			}
		});

	}

	/**
	 * The order matters. Chat screens are closed and pending delayed posts are cancelled before
	 * SIP, the database, the helpers and the token are released. That way no scheduled
	 * OnAppReloadEvent or retry fires into a torn-down session. EventBus registration stays in
	 * place until onDestroy.
	 */
	private void doOnLogout(boolean postReturnToLogin) {
		// 如果对话界面或群发界面未关闭，则执行关闭
		if (ApplicationContext.getCurrentActivity() != null && (ApplicationContext.getCurrentActivity() instanceof XiaoxiActivity || ApplicationContext.getCurrentActivity() instanceof QunfaActivity)) {
			ApplicationContext.getCurrentActivity().finish();
		}

		// 移除待执行的延时任务
		if (handlerMain != null && handlerMainRunnable != null){
			// Only the runnable stored last in handlerMainRunnable is removed.
			handlerMain.removeCallbacks(handlerMainRunnable);
		}

		// 设置当前用户退出了
		LoginStatusManager.getInstance().setLogout(true);

		// 释放PJSIP
		try {
			if(PjsipManager.getInstance().getAccount() != null){
				logger.info("logout#用户退出释放sip服务器资源sipAccountId={}", PjsipManager.getInstance().getAccount().getId());
			}
			// releaseAccount is called whether or not an account exists. Any exception is logged
			// and does not stop the rest of the logout.
			PjsipManager.getInstance().releaseAccount();
		} catch (Exception e) {
			logger.error("调用PjsipManager#release()方法出错 {}", e.getMessage(), e);
		}

		// 关闭数据库
		Manager.getInstance().destroy();

		// 停止用户数据同步器和token刷新定时器，注销网络状态监听器
		if (userDataSynchronizer != null) {
			userDataSynchronizer.stop();
			userDataSynchronizer = null;
		}

		if (tokenRefresherTicker != null) {
			tokenRefresherTicker.stop();
			tokenRefresherTicker = null;
		}

		if (networkConnectChangedReceiver != null) {
			try {
				// onDestroy tries this same unregister again and ignores the
				// IllegalArgumentException it gets.
				getContext().unregisterReceiver(networkConnectChangedReceiver);
			} catch (IllegalArgumentException ignored) {
			}
		}

		// 缓存用户数据清除
		MySharedPreferences.delteToken(getContext());

		// The forced-logout path passes false because its dialog buttons post the navigation event
		// themselves.
		if (postReturnToLogin) {
			EventBus.getDefault().post(new OnUIReturnToLoginEvent());
		}

		// 清除缓存
		com.xy.chat.app.aschat.cache.Manager.getInstance().clearAllCache();

		// 关闭通知栏中的所有通知
		NotificationServerManager.cleanAllNotify();
	}

	/**
	 * BACKGROUND mode keeps the blocking refresh call off the main thread. On success, the whole
	 * "data" object is saved as login info, the retry counter is cleared, and OnAppReloadEvent is
	 * scheduled one second later on handlerMain.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onRefreshTokenEvent(OnRefreshTokenEvent event) {
		Log.i(TAG, "事件onRefreshTokenEvent");

		try {
			String token = MySharedPreferences.getToken(getContext());
			String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/token/refresh";
			JSONObject responseObject = RestClient.getInstance().postAndReturnJSONObject(url, null, token);
			JSONObject data = responseObject.getJSONObject("data");
			String userProfile = data.toString();
			MySharedPreferences.saveLoginInfo(userProfile, getContext());

			// 移除重试次数
			MySharedPreferences.remove(getContext().getApplicationContext(), "onRefreshTokenRetryCount");

			handlerMainRunnable = new Runnable() {
				@Override
				public void run() {
					EventBus.getDefault().post(new OnAppReloadEvent());
				}
			};
			handlerMain.postDelayed(handlerMainRunnable, 1000L);

			Log.i(TAG, "成功刷新token");
		} catch (Exception e) {
			// A BusinessException with error code 90004 is not retried. It is logged, and the same
			// delayed OnAppReloadEvent is scheduled as on success.
			if (e instanceof BusinessException && ((BusinessException) e).getErrorCode() == 90004) {
				if (e instanceof BusinessException) {
					BusinessException be = (BusinessException) e;
					logger.info("尝试刷新token失败，原因：{}，代号：{}", be.getMessage(), be.getErrorCode());
				} else {
					logger.info("尝试刷新token失败，原因：{}", e.getMessage());
				}
				handlerMainRunnable = new Runnable() {
					@Override
					public void run() {
						EventBus.getDefault().post(new OnAppReloadEvent());
					}
				};
				handlerMain.postDelayed(handlerMainRunnable, 1000L);
			} else {
				// Any other failure updates a retry counter stored as a string in preferences: an
				// empty value becomes "1", otherwise the stored number is increased by one.
				String count = MySharedPreferences.getValue(getContext().getApplicationContext(), "onRefreshTokenRetryCount");
				if (!StringUtils.isEmpty(count)) {
					count = String.valueOf(Integer.parseInt(count) + 1);
					MySharedPreferences.setValue(getContext().getApplicationContext(), "onRefreshTokenRetryCount", count, 10000L);
				} else {
					count = "1";
					MySharedPreferences.setValue(getContext().getApplicationContext(), "onRefreshTokenRetryCount", "1", 10000L);
				}
				int n = Integer.parseInt(count);
				// If the counter keeps its value between attempts, failures 1 through 9 each
				// schedule another refresh event 5 seconds later. The 10th failure gives up and
				// clears the counter, so there are at most 10 attempts in one run.
				if (n < 10) {
					Log.i(TAG, "尝试第" + count + "次刷新token");

					handlerMainRunnable = new Runnable() {
						@Override
						public void run() {
							OnRefreshTokenEvent event1 = new OnRefreshTokenEvent();
							EventBus.getDefault().post(event1);
						}
					};
					handlerMain.postDelayed(handlerMainRunnable, 5000L);
				} else {
					Log.i(TAG, "经过第" + count + "次尝试无法刷新token，放弃");
					MySharedPreferences.remove(getContext().getApplicationContext(), "onRefreshTokenRetryCount");
				}
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Each post below goes to its own subscribers and their thread modes, so the follow-up work
	 * runs separately and is not awaited here.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public synchronized void onAppReloadEvent(OnAppReloadEvent event) {
		Log.i(TAG, "事件onAppReloadEvent");
		EventBus.getDefault().post(new OnWebSocketConnectEvent());

		// 设置强制从服务端拉取消息的标志
		ReceiveMessageEvent receiveMessageEvent = new ReceiveMessageEvent();
		receiveMessageEvent.isStartApp = true;
		EventBus.getDefault().post(receiveMessageEvent);

		// 刷新好友请求待处理数
		EventBus.getDefault().post(new OnRefreshPendingRequestCountEvent());

		// 拉取通用消息
		EventBus.getDefault().post(new OnPullGenericMessageEvent());

		// 加载公告通知
		EventBus.getDefault().post(new OnLoadBulletinEvent());

		// 重置badge
		EventBus.getDefault().post(new OnBadgeResetEvent());

		// "triggerOnSipClientLoginEvent" is a one-shot flag. When set, SIP login is requested and
		// the flag is removed, so later reloads do not repeat the login.
		if (!StringUtils.isEmpty(MySharedPreferences.getValue(getContext(), "triggerOnSipClientLoginEvent"))) {
			OnSipLoginEvent onSipLoginEvent = new OnSipLoginEvent();
			EventBus.getDefault().post(onSipLoginEvent);
			MySharedPreferences.remove(getContext(),"triggerOnSipClientLoginEvent");
		}

	}

	/**
	 * A missing or empty "isForeground" value counts as false. Boolean.parseBoolean returns true
	 * only for "true", ignoring case. The request passes null as the failure callback.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onBadgeResetEvent(OnBadgeResetEvent event) {
		boolean isForeground = false;
		String isForegroundStr = MySharedPreferences.getValue(getActivity().getApplicationContext(), "isForeground");
		if (!StringUtils.isEmpty(isForegroundStr)) {
			isForeground = Boolean.parseBoolean(isForegroundStr);
		}

		// 只有在前台才需要重置
		if(isForeground) {
			// 重置badge
			String reloadUrl = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/badge/reset";
			RestClient.getInstance().postAsyn(reloadUrl, null, MySharedPreferences.getToken(getActivity()), new CallbackSuccess() {
				@Override
				public void callback(JSONObject responseObject) throws Exception {
					Log.i(TAG, "成功重置badge");
				}
			}, null);
		}
	}

	// 系统通知
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void subscribeOnLoadBulletinEvent(OnLoadBulletinEvent event) {

		String reloadUrl = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/system/get";
		RestClient.getInstance().postAsyn(reloadUrl, null, MySharedPreferences.getToken(getActivity()), new CallbackSuccess() {
			@Override
			public void callback(JSONObject responseObject) throws Exception {

				// The server response must have a "data" object with "read", "notice" and "id".
				// Parse errors thrown inside the success callback are not caught here.
				final JSONObject body = responseObject.getJSONObject("data");
				if (body != null) {
					if (!body.getBoolean("read")) {
						final String notice = body.getString("notice");
						final long id = body.getLong("id");
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TipsUtils.tips(false, "通知", "知道了", notice, new TipsListener() {
									@Override
									public void define() {

										TipsUtils.destroy();
									}
								});
							}
						});
						// 设置已读
						updateGonggaoStatus(id);
					}
				}
			}
		}, new CallbackFail() {
			@Override
			public void callback(Exception ex) {
				ex.printStackTrace();
			}
		});

	}

	// 关闭与该好友的聊天窗口，并延迟删除本地与其的消息
	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void subscribeOnRecallMessageWithSpecificFriendEvent(OnRecallMessageWithSpecificFriendEvent event) {
		final long friendId = event.friendId;
		if (ApplicationContext.getCurrentActivity() instanceof XiaoxiActivity && friendId == ((XiaoxiActivity) ApplicationContext.getCurrentActivity()).friendUserId) {
			Button buttonRecordVoiceSegment = (Button) ApplicationContext.getCurrentActivity().findViewById(R.id.buttonRecordVoiceSegment);
			buttonRecordVoiceSegment.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0));
			ApplicationContext.getCurrentActivity().finish();
		}

		// 延迟1秒后再清理xiaoxi表
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MessageDao messageDao = Manager.getInstance().getMessageDao();
				try {
					// 删除与该好友的消息
					messageDao.deleteByUserId(friendId);

					// 刷新会话列表
					EventBus.getDefault().post(new LoadChatRecordEvent());

					handler.removeCallbacks(this);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}, 1000L);
	}

	// 通知服务端将图文消息标记为已读
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void subscribeOnInvokeMarkTextAndPictureAsReadEvent(OnInvokeMarkTextAndPictureAsReadEvent event) {
		String token = MySharedPreferences.getToken(getContext());
		RestClient restClient = RestClient.getInstance();
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/message/markReadMessage";
		Map<String, Object> params = new HashMap<>();
		params.put("friendId", event.friendId);
		params.put("receiveDate", DateFormatUtils.format(event.receiveDate, "yyyy-MM-dd HH:mm:ss"));
		try {
			restClient.postAndReturnString(url, params, token);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	// 本地将图文消息标记已读
	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void subscribeOnMarkTextAndPictureAsReadEvent(OnMarkTextAndPictureAsReadEvent event) {
		MessageDao messageDao = Manager.getInstance().getMessageDao();
		try {
			messageDao.updateTextAndPictureAsRead(event.friendId, event.receiveDate);

			if (ApplicationContext.getCurrentActivity() instanceof XiaoxiActivity) {
				// 这里触发ListView刷新从而触发播放动画界面刷新
				ChatAdapter.getInstance().notifyDataSetChanged();

				// 禁止列表自动滚动到底部
				ListView xiaoxi_lv = (ListView) ApplicationContext.getCurrentActivity().findViewById(R.id.xiaoxi_lv);
				// Without this, the adapter refresh could scroll the list to its last item.
				xiaoxi_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	// 通知服务端将语音消息标记为已读
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void subscribeOnInvokeMarkVoiceAsReadEvent(OnInvokeMarkVoiceAsReadEvent event) {
		String token = MySharedPreferences.getToken(getContext());
		RestClient restClient = RestClient.getInstance();
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/message/markReadVoiceMessage";
		Map<String, Object> params = new HashMap<>();
		params.put("messageId", event.messageId);
		try {
			restClient.postAndReturnString(url, params, token);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	// 本地将语音消息标记已读
	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void subscribeOnMarkVoiceAsReadEvent(OnMarkVoiceAsReadEvent event) {
		MessageDao messageDao = Manager.getInstance().getMessageDao();
		try {
			messageDao.updateVoiceAsRead(event.messageId);

			if (ApplicationContext.getCurrentActivity() instanceof XiaoxiActivity) {
				// 这里触发ListView刷新从而触发播放动画界面刷新
				ChatAdapter.getInstance().notifyDataSetChanged();

				// 禁止列表自动滚动到底部
				ListView xiaoxi_lv = (ListView) ApplicationContext.getCurrentActivity().findViewById(R.id.xiaoxi_lv);
				xiaoxi_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	// 添加好友或群的扫码结果
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void subscribeAddFriendOrGroupScanResultEvent(ScanResultEvent event) {
		if ("typeQR".equals(event.type)) {
			TipsUtils.dialogLoadingShow(getActivity(), "正在查找中...", false);
			try {
				final String content = event.content;
				JSONObject json = new JSONObject(content);
				String type = json.getString("type");
				if ("qrCodeGroup".equals(type)) {
					long groupId = json.getLong("groupId");
					long createCodeUserId = json.getLong("userId");
					String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/group/scanCodeAddGroup";
					Map<String, Object> params = new HashMap<>();
					params.put("groupId", groupId);
					params.put("createCodeUserId", createCodeUserId);
					String token = MySharedPreferences.getToken(getContext());
					// The server's "data" string is shown as a toast whether or not joining
					// succeeded. A failure shows the exception message instead.
					RestClient.getInstance().postAsyn(url, params, token, new CallbackSuccess() {
						@Override
						public void callback(final JSONObject responseObject) throws Exception {
							TipsUtils.dialogLoadingClose();
							final String resultString = responseObject.getString("data");
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity(), resultString, Toast.LENGTH_LONG).show();
								}
							});
						}
					}, new CallbackFail() {
						@Override
						public void callback(final Exception ex) {
							TipsUtils.dialogLoadingClose();
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
								}
							});

						}
					});
				} else if ("qrCode".equals(type)) {

					RestClient restClient = RestClient.getInstance();

					String uniqueIdentifier = json.getString("uniqueIdentifier");

					Map<String, Object> params = new HashMap<>();
					// The scanned uniqueIdentifier is sent under the lookup key that the endpoint
					// also accepts for phone numbers and user ids.
					params.put("phoneOrUniqueOrUserId", uniqueIdentifier);// 扫描值
					String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/retrieve/findUser";

					String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());

					restClient.postAsyn(url, params, token, new CallbackSuccess() {
						@Override
						public void callback(final JSONObject responseObject) throws Exception {
							TipsUtils.dialogLoadingClose();
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										Bundle bundle = new Bundle();
										JSONObject data = responseObject.getJSONObject("data");
										long userId = data.getLong("id");
										boolean isExistFriendRelation = data.getBoolean("friendRelation");

										long userID = MySharedPreferences.getUserId(getActivity());
										// Three cases: a result with the user's own id shows a
										// refusal toast, an existing friend opens
										// HaoyouInfoFragment with the userId, and anyone else
										// opens UserInfoFragment with the whole "data" JSON.
										if (userId == userID) {
											TipsUtils.showToast(getActivity(), "不能扫码添加自己", Toast.LENGTH_SHORT);
										} else {
											if (isExistFriendRelation) {
												HaoyouInfoFragment haoyouInfoFragment = new HaoyouInfoFragment();
												bundle.putLong("userId", userId);
												haoyouInfoFragment.setArguments(bundle);
												// Both dialogs use the platform android.app
												// FragmentManager, not the support manager that the
												// rest of this class uses.
												haoyouInfoFragment.show(getActivity().getFragmentManager(), HaoyouInfoFragment.class.getSimpleName());
											} else {
												bundle.putString("data", data.toString());
												FragmentManager fm = getActivity().getFragmentManager();
												UserInfoFragment dialog = new UserInfoFragment();
												dialog.setArguments(bundle);

												android.app.FragmentTransaction fragmentTransaction = fm.beginTransaction();
												fragmentTransaction.add(dialog, "userInfoFragment");
												// Commits even if the activity's state is already
												// saved, which avoids IllegalStateException. The
												// transaction is then not restored after the
												// activity is recreated.
												fragmentTransaction.commitAllowingStateLoss();
											}

										}
									} catch (Exception ex) {
										Log.e(TAG, ex.getMessage(), ex);
									}
								}
							});
						}
					}, new CallbackFail() {
						@Override
						public void callback(final Exception ex) {
							TipsUtils.dialogLoadingClose();
							Log.e(TAG, ex.getMessage(), ex);
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									TanchuangUtils.dialogShow("提示", ex.getMessage());
								}
							});
						}
					});
				} else {
					TipsUtils.dialogLoadingClose();
				}

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				TipsUtils.dialogLoadingClose();
				Toast.makeText(getActivity(), "扫描本系统二维码", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity(), "扫描本系统二维码", Toast.LENGTH_SHORT).show();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void onTriggerPopupCalleeActivityEvent(OnTriggerPopupCalleeActivityEvent event){
		Log.i(TAG, "收到onTriggerPopupCalleeActivityEvent");

		String remoteUri = event.remoteUri;
		String callId = CallManager.getInstance().getCurrentId();
		// The number is the text between "sip:" and the first "@". For example, "<sip:1001@host>"
		// gives "1001". remoteUri must contain "sip:" before an "@", or substring throws.
		String destinationNumber = remoteUri.substring(remoteUri.indexOf("sip:")+4, remoteUri.indexOf("@"));

		Intent intent = new Intent(getActivity(), CalleeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("destinationNumber", destinationNumber);
		intent.putExtra("callId", callId);
		intent.putExtra("isCaller", false);
		getActivity().startActivity(intent);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onOutboundCallEvent(OnOutboundCallEvent event){
		String callId = event.callId;
		if(StringUtils.isEmpty(callId)){
			logger.warn("没有指定callId，不能弹出主叫界面");
			return;
		}

		Intent intent = new Intent(getActivity(), CallerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("callId", callId);
		intent.putExtra("destinationNumber", event.destinationNumber);
		getActivity().startActivity(intent);
	}

	// 网络恢复后重发发送失败的消息
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void networkChanged(OnNetworkChangedEvent event){
		// 若网络断开，则不进行下面的消息重发逻辑
		if(NetworkStatusManager.connected == false ) {
			return;
		}

		try {
			MessageDao messageDao = Manager.getInstance().getMessageDao();

			List<Message> sendFailMessages = messageDao.queryAllSendFailMessages();

			if (sendFailMessages != null && sendFailMessages.size() > 0) {
				for (Message message : sendFailMessages) {
					// Messages that failed for sending too often, or whose group no longer exists
					// locally, are not resent. A group message
					// goes through qunfaRepeatSendMessage only when its local group has type 1;
					// every other message uses repeatSendMessage.
					if(message.getExceptionStr().equals("发送消息过频")){
						// 发送过频的消息不重发
					} else if(message.getGroupId() > 0 && Manager.getInstance().getChatGroupDao().findByGroupId(message.getGroupId()) == null){
						// 群已删除，不重发
					} else if(message.getGroupId() > 0 && Manager.getInstance().getChatGroupDao().findByGroupId(message.getGroupId()).getType() == 1){
						MessageApi.getInstance().qunfaRepeatSendMessage(message);
					} else {
						MessageApi.getInstance().repeatSendMessage(message);
					}
				}
			}

			// 刷新当前聊天界面
			if (ApplicationContext.getCurrentActivity() instanceof XiaoxiActivity || ApplicationContext.getCurrentActivity() instanceof QunfaActivity) {
				// 这里触发ListView刷新从而触发播放动画界面刷新
				ChatAdapter.getInstance().notifyDataSetChanged();

				// 禁止列表自动滚动到底部
				ListView xiaoxi_lv = (ListView) ApplicationContext.getCurrentActivity().findViewById(R.id.xiaoxi_lv);
				xiaoxi_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	// 向yyd-websocket服务注册终端并处理推送的消息
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void registerYYDToken(RegisterYYDTokenEvent event){
		final String userId = "" + MySharedPreferences.getUserId(getActivity());
		final String yydToken = MySharedPreferences.getValue(getActivity(),"yydToken");
		ApiService.getInstance().init(userId, yydToken, logger, new ApiService.Callback() {
			@Override
			protected void onMessage(ApiService.MessageObject data) {
				String payload = data.getPayload();
				if (TextUtils.isEmpty(payload)) {
					return;
				}

				try {
					JSONObject jsonObject = new JSONObject(payload);
					if(!jsonObject.has("type")){
						return;
					}

					String type = jsonObject.getString("type");
					// 拉取聊天消息
					if("NPTypePullMessage".equals(type)){
						EventBus.getDefault().post(new ReceiveMessageEvent());
					}
					// 拉取好友请求和新好友消息
					else if("NPTypePullPendingFriendRequest".equals(type)){
						OnRefreshPendingRequestCountEvent onRefreshPendingRequestCountEvent = new OnRefreshPendingRequestCountEvent();
						onRefreshPendingRequestCountEvent.isAddFriendRequest = true;
						EventBus.getDefault().post(onRefreshPendingRequestCountEvent);
					}
					else if("NPTypePullGenericMessage".equals(type)){
						EventBus.getDefault().post(new OnPullGenericMessageEvent());
					} else if ("wsNotifyClientConnected".equals(type)) {
						// ClientDeviceType.valueOf throws on an unknown name. The exception is
						// logged and no connection event is posted for that push.
						ClientDeviceType clientDeviceTypeConnect = ClientDeviceType.valueOf(jsonObject.getString("clientDeviceTypeConnect"));
						List<ClientDeviceType> clientDeviceTypeOnlineList = new ArrayList<>();
						// The online list arrives as a string that itself contains a JSON array,
						// so it is parsed a second time before each entry is converted to an enum.
						String clientDeviceTypeOnlineListStr = jsonObject.getString("clientDeviceTypeOnlineList");
						JSONArray clientDeviceTypeOnlineListJsonArray = new JSONArray(clientDeviceTypeOnlineListStr);
						for (int i = 0; i < clientDeviceTypeOnlineListJsonArray.length(); i++) {
							String clientDeviceType = clientDeviceTypeOnlineListJsonArray.getString(i);
							clientDeviceTypeOnlineList.add(ClientDeviceType.valueOf(clientDeviceType));
						}
						WsNotifyClientConnectedEvent wsNotifyClientConnectedEvent = new WsNotifyClientConnectedEvent();
						wsNotifyClientConnectedEvent.clientDeviceTypeConnect = clientDeviceTypeConnect;
						wsNotifyClientConnectedEvent.clientDeviceTypeOnlineList = clientDeviceTypeOnlineList;
						EventBus.getDefault().post(wsNotifyClientConnectedEvent);
					} else if ("wsNotifyClientDisconnected".equals(type)){
						ClientDeviceType clientDeviceTypeDisconnect = ClientDeviceType.valueOf(jsonObject.getString("clientDeviceTypeDisconnect"));
						WsNotifyClientDisconnectedEvent wsNotifyClientDisconnectedEvent = new WsNotifyClientDisconnectedEvent();
						wsNotifyClientDisconnectedEvent.clientDeviceTypeDisconnect = clientDeviceTypeDisconnect;
						EventBus.getDefault().post(wsNotifyClientDisconnectedEvent);
					} else if ("notifyAcquireUnlockedEvent".equals(type)){
						NotifyAcquireUnlockedEvent notifyAcquireUnlockedEvent = new NotifyAcquireUnlockedEvent();
						EventBus.getDefault().post(notifyAcquireUnlockedEvent);
					}
					// 删除好友
					else if("NPTypeDeleteFriendById".equals(type)){
						long friendId = jsonObject.getLong("friendId");// 此处针对type=NPTypeDeleteFriendById是friendid
						// 删除本地好友
						SynFriendUtils.deleteFriend(friendId);
					}
					// 刷新用户个人信息
					else if("NPTypeRefreshSelfInfo".equals(type)){
						EventBus.getDefault().post(new SyncSelfInfoEvent());
					}
					// 给好友添加备注
					else if("NPTypeRemarkFriend".equals(type)){
						long friendId = jsonObject.getLong("friendId");
						String remark = jsonObject.getString("remark");
						String remarkPhone = jsonObject.getString("remarkPhone");
						int version = jsonObject.getInt("version");
						// The remark is stored locally with the pushed version, and then friend
						// info is synchronised.
						Manager.getInstance().getLianxirenDao().updateRemark(friendId,remark,remarkPhone,version);
						SynFriendUtils.synFriendsInfo();
					}
					// 刷新好友请求列表
					else if("NPTypeRefreshFriendRequest".equals(type)){
						EventBus.getDefault().post(new ReloadTongZhi());
						EventBus.getDefault().post(new OnRefreshPendingRequestCountEvent());
					}
					// 群名变更
					else if("NPTypeRefreshGroupInfo".equals(type)){
						long groupId = jsonObject.getLong("groupId");
						String groupName = jsonObject.getString("groupName");
						int version = jsonObject.getInt("version");
						// The new group name is stored with the pushed version before friend and
						// group info is synchronised.
						Manager.getInstance().getChatGroupDao().updateGroupName(groupId,groupName,version);
						SynFriendUtils.synFriendsInfo();
					}
					// 群或好友免打扰设置
					else if("NPTypeRefreshDisturbConfig".equals(type)){
						// A missing id counts as 0, and a positive groupId takes precedence over
						// friendId. Only config 1 sets notNotify. For example, groupId 0, friendId
						// 42 and config 1 mute friend 42 locally.
						long groupId = jsonObject.has("groupId") ? jsonObject.getLong("groupId") : 0;
						long friendId = jsonObject.has("friendId") ? jsonObject.getLong("friendId") : 0;
						int config = jsonObject.getInt("config");
						int extendVersion = jsonObject.getInt("version");
						
						if(groupId > 0){
							ChatGroupDao chatGroupDao = Manager.getInstance().getChatGroupDao();
							ChatGroup chatGroup = new ChatGroup();
							chatGroup.setGroupId(groupId);
							chatGroup.setNotNotify(config == 1);
							chatGroup.setExtendVersion(extendVersion);
							chatGroupDao.updateGroupExtend(Arrays.asList(chatGroup));
						} else if(friendId > 0){
							LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();
							Lianxiren lianxiren = new Lianxiren();
							lianxiren.setLianxirenId(friendId);
							lianxiren.setExtendVersion(extendVersion);
							lianxiren.setNotNotify(config == 1);
							lianxiren.setBlackList(false);// 推送中没有包含黑名单设置，所以这里直接将对应好友黑名单设置为未拉黑
							lianxirenDao.updateFriendExtend(Arrays.asList(lianxiren));
						}
						// The conversation list is refreshed even when both ids are 0 and nothing
						// was updated.
						EventBus.getDefault().post(new LoadChatRecordEvent());
					} else if("NPTypeRefreshMessageBadge".equals(type)){
						// Missing ids are passed to changeStateToRead as 0.
						long groupId = jsonObject.has("groupId") ? jsonObject.getLong("groupId") : 0;
						long friendId = jsonObject.has("friendId") ? jsonObject.getLong("friendId") : 0;

						Manager.getInstance().getMessageDao().changeStateToRead(friendId, groupId);
						// 刷新会话列表
						EventBus.getDefault().post(new LoadChatRecordEvent());
					}
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		});

		// Registration goes ahead even when no "tokenApns" value is stored. The success log tells
		// the two cases apart.
		String tokenApns = MySharedPreferences.getValue(getContext(),"tokenApns");
		ApiService.getInstance().register(tokenApns, new ObserverAdapter() {
			@Override
			protected void onSuccess(BaseResponse data) {
				if (!StringUtils.isEmpty(tokenApns)) {
					logger.debug("成功注册clientApnsId={}到yyd-websocket服务", tokenApns);
				} else {
					logger.debug("成功注册客户端信息但没有clientApnsId到yyd-websocket服务");
				}
			}

			@Override
			protected void onFail(Throwable e) {
				logger.error(e.getMessage(),e);
			}
		});
	}

	/**
	 * Every start of this fragment posts ReceiveMessageEvent with isStartApp set, so coming back
	 * to the foreground pulls messages again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		ReceiveMessageEvent receiveMessageEvent = new ReceiveMessageEvent();
		receiveMessageEvent.isStartApp = true;
		EventBus.getDefault().post(receiveMessageEvent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 回到聊天窗口
		this.backToChat();

		// 判断是否处于通话中
		boolean inCalling = CallManager.getInstance().inCalling();

		// 若处于通话中且悬浮窗服务未启动
		if (FloatWindowService.isStart == false && inCalling == true) {
			OnTriggerCheckIfPopupCalleeActivityEvent onCheckIfPopupCalleeActivityEvent = new OnTriggerCheckIfPopupCalleeActivityEvent();
			EventBus.getDefault().post(onCheckIfPopupCalleeActivityEvent);
		}
	}

	/**
	 * ChatInfoManager's static ids mark a chat to reopen, with the group id taking precedence. A
	 * group that no longer exists locally leads to MainActivity instead. The ids are cleared after
	 * launching so the next resume does not reopen the chat. Any exception is silently ignored.
	 */
	private void backToChat() {
		try {
			long friendId = ChatInfoManager.friendId;
			long groupId = ChatInfoManager.groupId;
			if (friendId > 0 || groupId > 0) {
				Intent intent = new Intent();
				if(groupId > 0 && Manager.getInstance().getChatGroupDao().findByGroupId(groupId) == null){
					intent.setClass(getActivity(), MainActivity.class);
					getActivity().startActivity(intent);
					ChatInfoManager.clean();
					return;
				}

				String nickname = ChatInfoManager.nickname;
				Bundle bundle = new Bundle();
				// For a group chat, friendUserId is set to 0, so the chat screen gets exactly one
				// non-zero id.
				bundle.putLong("friendUserId", groupId > 0 ? 0 : friendId);
				bundle.putLong("groupId", groupId);
				intent.putExtra("nickname", nickname);
				intent.putExtras(bundle);
				intent.setClass(getActivity(), XiaoxiActivity.class);
				getActivity().startActivity(intent);
				ChatInfoManager.clean();
			}
		} catch (Exception ex) {
			// 忽略异常
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void consumeUnreadMessageEvent(ConsumeUnreadMessageEvent event) {
		long friendId = event.friendId;
		long groupId = event.groupId;

		try {
			MessageDao messageDao = Manager.getInstance().getMessageDao();
			if (messageDao.countUnread(friendId, groupId) > 0) {
				// 本地清理消息未读状态
				messageDao.changeStateToRead(friendId, groupId);
				// 刷新会话列表
				EventBus.getDefault().post(new LoadChatRecordEvent());
				// 通知服务端，清理未读消息数量
				RestClient client = RestClient.getInstance();
				Map<String, Object> params = new HashMap<>();
				params.put("friendId", friendId);
				params.put("groupId", groupId);
				String token = MySharedPreferences.getToken(getContext());
				client.postAsyn(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/message/resetBadge", params, token, new CallbackSuccess() {
					@Override
					public void callback(JSONObject responseObject) throws Exception {

					}
				}, null);
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

}
