/*
 * Entry activity that sets up the app's services and shows the login screen, then routes
 * notification taps. onCreate runs the setup in order: logging, the preferences store, the
 * gateway, a persisted SIP instance id, default voice levels, the LoginFragment, storage paths,
 * local storage sync and PjsipManager, and last the launch intent's notification. A tap that
 * launches the app only saves its chat target in ChatInfoManager, while a tap arriving through
 * onNewIntent opens the chat or the notification tab at once. onDestroy stops the gateway, the
 * preferences store and Pjsip.
 */
package com.xy.chat.app.aschat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.constant.MobileManufacturer;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.denglu.LoginFragment;
import com.xy.chat.app.aschat.local.storage.LocalStorageSyn;
import com.xy.chat.app.aschat.manager.ChatInfoManager;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.manager.LogbackManager;
import com.xy.chat.app.aschat.manager.NotificationServerManager;
import com.xy.chat.app.aschat.manager.PjsipManager;
import com.xy.chat.app.aschat.manager.SharedPreferencesManager;
import com.xy.chat.app.aschat.manager.StoragePathManager;
import com.xy.chat.app.aschat.util.ApkVersionUtils;
import com.xy.chat.app.aschat.util.SoundUtils;
import com.xy.chat.app.aschat.util.TipsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class MainActivity extends BaseActivity{
	
	private final static String TAG = MainActivity.class.getSimpleName();

	private String[] permissions = new String[] { 
		"android.permission.READ_EXTERNAL_STORAGE", 
		"android.permission.WRITE_EXTERNAL_STORAGE",
	};
	
	private List<String> mPermissionList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setTheme(R.style.AppTheme);
		
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		super.setActivitySystemUiStatus();

		LogbackManager.configureLogbackDirectly();
		
		// 软键盘弹出时平移窗口内容，不调整布局大小
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Initialised before the sipData and voiceManage reads and writes below, which go through
		// this same singleton.
		SharedPreferencesManager.getInstance().init(getApplicationContext());
		
        GatewayManager.getInstance().start(getApplicationContext());
        
		String sipInstanceId  = SharedPreferencesManager.getInstance().getString("sipData", "sipInstanceId");
		// The id is made once and stored, so later launches reuse the same value instead of a new
		// UUID.
		if (sipInstanceId == null) {
			sipInstanceId = UUID.randomUUID().toString();
			SharedPreferencesManager.getInstance().putString("sipData", "sipInstanceId", sipInstanceId);
		}

		// If either key is missing, both levels are rewritten, so an existing Rx value is reset
		// when only Tx is absent.
		if (!SharedPreferencesManager.getInstance().contains("voiceManage", "voiceRxValue") 
			|| !SharedPreferencesManager.getInstance().contains("voiceManage", "voiceTxValue")) {
			
			// Both directions start from slider position 80, converted by SoundUtils into the
			// stored signal level.
			float defaultRxValue = SoundUtils.fromSliderValueToSignalLevel(80);
			float defaultTxValue = SoundUtils.fromSliderValueToSignalLevel(80);
			
			SharedPreferencesManager.getInstance().putFloat("voiceManage", "voiceRxValue", defaultRxValue);
			SharedPreferencesManager.getInstance().putFloat("voiceManage", "voiceTxValue", defaultTxValue);
		}

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        
        LoginFragment loginFragment = new LoginFragment();
        // The fragment is tagged with its simple class name, "LoginFragment", so it can be found
        // by that tag later.
        fragmentTransaction.replace(R.id.layoutFrameContentMain, loginFragment, loginFragment.getClass().getSimpleName());
        fragmentTransaction.commit();

		try {
			// An IOException here is rethrown unchecked, so onCreate stops before local storage
			// sync and Pjsip are set up.
			StoragePathManager.init(this);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
        
        LocalStorageSyn.init(this);
        
    	PjsipManager.getInstance().init();

		// starting is true, so tap data is only saved for later rather than opening a chat over
		// the login screen.
		clickNotification(getIntent(), true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only location permissions under request code 200 are acted on.
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			// Only the two location permissions are acted on; any other entry in the result is
			// skipped.
			if (permission.equals("android.permission.ACCESS_FINE_LOCATION") || permission.equals("android.permission.ACCESS_COARSE_LOCATION")) {
				if (requestCode == 200) {
					// The length check keeps grantResults[i] in range when the arrays differ in
					// size.
					if (grantResults != null && grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED) {

						LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

						// getProviders(true) lists only enabled providers; when none are on, the
						// system location settings screen opens.
						List<String> providers = locationManager.getProviders(true);
						if (providers == null || providers.size() <= 0) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					}
				}
			}
		}
	}

	// 回调，进行跳转
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both branches apply only to the install-permission request code; any other result code
		// for it changes nothing here.
		if (resultCode == RESULT_OK && requestCode == ApkVersionUtils.haveInstallPermissionCode) {
			ApkVersionUtils.permissionToInstall();
		} else if (resultCode == RESULT_CANCELED && requestCode == ApkVersionUtils.haveInstallPermissionCode) {
			ApkVersionUtils.isRenewIng = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Shutdown runs after super.onDestroy; a failure releasing Pjsip is logged so the method
		// still returns normally.
		GatewayManager.getInstance().stop();
		SharedPreferencesManager.getInstance().destroy();
		
		try {
			PjsipManager.getInstance().release();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		
	}

	/**
	 * 获取权限集中展示
	 */
	private void initGrant() {
		// Cleared first so a repeated call does not keep entries from an earlier check.
		mPermissionList.clear();

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			for (int i = 0; i < permissions.length; i++) {
				if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
					mPermissionList.add(permissions[i]);
				}
			}
			if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
				// The whole permissions array is requested under code 200, not only the entries
				// found missing.
				ActivityCompat.requestPermissions(this, permissions, 200);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen instead of finishing, so this activity and its
		// services stay alive.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible, so the update check and notification
		// clearing repeat on every return.
		ApkVersionUtils.forceRenew();
		NotificationServerManager.cleanAllNotify();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// starting is false here, so a tap while the app runs acts at once.
		clickNotification(intent, false);
	}

	/**
	 * Extras come from a MiPushMessage under "key_message" on Xiaomi, from string extras on
	 * Huawei, Oppo and Vivo, and from typed extras otherwise. Any exception, such as a non-numeric
	 * id, is printed and the tap is ignored. A tap that starts the app is handed on to MainFragment,
	 * which opens the chat once it has opened the user's database.
	 */
	private void clickNotification(Intent intent, boolean starting){
		try {
			String type = null;
			String nickname = null;
			// Zero ids and a null nickname mean "no data"; the later branches test the nickname
			// alone.
			long userIdFrom = 0L;
			long groupId = 0L;
			if(MobileManufacturer.XIAOMI.equals(Build.MANUFACTURER)){

				MiPushMessage miPushMessage = (MiPushMessage) intent.getSerializableExtra("key_message");

				// All three extras must be non-blank, or nothing is read and the generic fallback
				// below takes over.
				if (miPushMessage != null && !org.apache.commons.lang.StringUtils.isBlank(miPushMessage.getExtra().get("nickname"))
						&& !org.apache.commons.lang.StringUtils.isBlank(miPushMessage.getExtra().get("userIdFrom")) && !org.apache.commons.lang.StringUtils.isBlank(miPushMessage.getExtra().get("groupId"))) {

					Map<String, String> extra = miPushMessage.getExtra();
					nickname = extra.get("nickname");
					userIdFrom = Long.parseLong(extra.get("userIdFrom"));
					groupId = Long.parseLong(extra.get("groupId"));
				}

			} else if ((MobileManufacturer.HUAWEI.equals(Build.MANUFACTURER) || MobileManufacturer.OPPO.equals(Build.MANUFACTURER)) || MobileManufacturer.VIVO.equals(Build.MANUFACTURER)) {

				Bundle bundle = intent.getExtras();
				if (!StringUtils.isBlank(bundle.getString("nickname")) && !StringUtils.isBlank(bundle.getString("userIdFrom")) && !StringUtils.isBlank(bundle.getString("groupId"))) {

					nickname = bundle.getString("nickname");
					userIdFrom = Long.parseLong(bundle.getString("userIdFrom"));
					groupId = Long.parseLong(bundle.getString("groupId"));
				}

			}

			//其它手机
			if (StringUtils.isBlank(nickname)) {

				nickname = intent.getStringExtra("nickname");
				userIdFrom = intent.getLongExtra("userIdFrom", 0);
				groupId = intent.getLongExtra("groupId", 0);
				type = intent.getStringExtra("type");
			}

			if(!StringUtils.isBlank(nickname)){
				// Any earlier saved target is dropped before a new one is saved or opened.
				ChatInfoManager.clean();
				if (starting) {
					ChatInfoManager.save(userIdFrom, groupId, nickname);
					return;
				}

				Intent intentChat = new Intent();
				//判断用户当前是否在群里
				if(groupId > 0){
					if(Manager.getInstance().getChatGroupDao().findByGroupId(groupId) == null){
						TipsUtils.showToast(this,"你已不在该群",Toast.LENGTH_SHORT);
						intentChat.setClass(this, MainActivity.class);
						startActivity(intentChat);
						return;
					}
				}

				Bundle bundle = new Bundle();
				// A group chat sends friendUserId 0: groupId 12, userIdFrom 5 gives friendUserId
				// 0, groupId 12, while groupId 0, userIdFrom 5 gives friendUserId 5, groupId 0.
				bundle.putLong("friendUserId",groupId > 0 ? 0 : userIdFrom);
				bundle.putLong("groupId",groupId);


				intentChat.putExtra("nickname", nickname);
				intentChat.putExtras(bundle);

				intentChat.setClass(this,XiaoxiActivity.class);
				startActivity(intentChat);
			}else if (!StringUtils.isBlank(type)){
				// With no nickname but a type, the third tab (index 2) is selected if a tabLayout
				// is in the current view.
				ChatInfoManager.clean();
				// 好友请求通知：转到通知页（MainFragment的第3个tab）
				TabLayout tabs = (TabLayout) findViewById(R.id.tabLayout);
				if (tabs != null) {
					tabs.getTabAt(2).select();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
