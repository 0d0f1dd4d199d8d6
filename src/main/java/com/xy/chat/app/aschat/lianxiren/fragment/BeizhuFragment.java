/*
 * Dialog for editing a friend's remark name and remark phone. It reads the friend id from the
 * "userId" argument, loads the contact through LianxirenDao and fills both fields, or closes
 * itself if no contact is found. On update it posts the values to the remarkFriendInfo API. On
 * success it stores them locally with the remark version raised by one, shows a toast, posts
 * reload events for the profile page and the contact list, and dismisses. On failure it only shows
 * the error message.
 */
package com.xy.chat.app.aschat.lianxiren.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 备注。
 * 
 */
public class BeizhuFragment extends MatchParentDialogFragment {

	private static final String TAG = BeizhuFragment.class.getSimpleName();

	// 昵称备注.
	private EditText infobeizhu = null;

	// 联系电话备注.
	private EditText phoneBeizhu;
	
	private View view;
	
	private long userId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		view = inflater.inflate(R.layout.lianxiren_haoyouziliao_beizhu_layout, null);
		// The arguments must hold "userId"; Bundle.getLong returns 0 when the key is absent.
		userId = getArguments().getLong("userId");
		events();
		return view;
	}
	
	private void events(){
		infobeizhu = (EditText)view.findViewById(R.id.infobeizhu);
		phoneBeizhu = (EditText)view.findViewById(R.id.phoneBeizhu);
		
		final LianxirenDao userDao = Manager.getInstance().getLianxirenDao();
		Lianxiren lianxiren = null;
		try{
			// A SQLException is logged and leaves lianxiren null, so the dialog is then closed.
			lianxiren = userDao.getByLianxirenId(userId);
		}catch (SQLException e){
			Log.e(TAG, e.getMessage(), e);
		}
		if(lianxiren == null){
			// Closed once shown: a dismiss while the view is being made leaves the dialog unset.
			view.post(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
			// Returning here leaves the field contents and the click listeners unset.
			return;
		}
		
		String lianxirenName = lianxiren.getLianxirenName();
		infobeizhu.setText(lianxirenName);
		// Places the cursor after the name; for "Tom" the selection is 3.
		infobeizhu.setSelection(lianxirenName.length());

		phoneBeizhu.setText(lianxiren.getRemarkPhone());
		// Computed once when the view is built: a stored version of 4 makes every later save write
		// 5.
		final int remarkVersion = lianxiren.getRemarkVersion() + 1;
		
		ImageView image = (ImageView)view.findViewById(R.id.iv_back);
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				dismiss();
			}
		});

		// 返回
		TextView back = (TextView)view.findViewById(R.id.tv_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				dismiss();
			}
		});

		// 修改备注
		TextView update = (TextView)view.findViewById(R.id.tv_update);
		update.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				final Activity activity = getActivity();
				final String remarkInfo = infobeizhu.getText().toString();
				// isBlank rejects empty and whitespace-only names; the phone may be left empty.
				if(StringUtils.isBlank(remarkInfo)){
					Toast.makeText(getActivity(), "备注名不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				final String remarkPhone = phoneBeizhu.getText().toString();

				RestClient restClient = RestClient.getInstance();
				Map<String, Object> params = new HashMap<>();
				// friendId is the contact id taken from the arguments, not the logged-in user.
				params.put("friendId", userId);
				params.put("remarkInfo", remarkInfo);
				params.put("remarkPhone", remarkPhone);

				// The login token from preferences is passed with the request.
				String token = MySharedPreferences.getToken(activity);

				restClient.postAsyn(GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)
						+ "/api/v1/user/remarkFriendInfo", params, token, new CallbackSuccess() {
					@Override
					public void callback(JSONObject response) throws Exception{
						// The local remark is written only after the server reports success, so a
						// failed request leaves local data unchanged.
						userDao.updateRemark(userId, remarkInfo, remarkPhone, remarkVersion);
						// The toast goes through runOnUiThread so it is shown on the UI thread
						// whatever thread runs this callback.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run(){
								Toast.makeText(activity, "备注成功", Toast.LENGTH_SHORT).show();
							}
						});

						// 发送事件通知个人资料页面更新UI.
						EventBus.getDefault().post(new HaoyouInfoFragment.ReloadUIEvent());
						// 发送事件通知联系人列表更新UI
						EventBus.getDefault().post(new LianxirenFragment.LianxirenEvent());

						// The dialog is dismissed only after both reload events have been posted.
						dismiss();
					}
				}, new CallbackFail() {
					@Override
					public void callback(final Exception exception){
						// The failure toast shows the exception's message, and the dialog stays
						// open so the user can retry.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run(){
								Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
					}
				});
			}
		});
	}

}
