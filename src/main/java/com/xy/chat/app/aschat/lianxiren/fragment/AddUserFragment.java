/*
 * Full-screen dialog that offers ways to add contacts: a user search, a new group and the
 * group-send helper. Each picker is shown and then given the logged-in user's friend ids from
 * LianxirenDao. The fragment registers with EventBus in onCreate and unregisters in onDestroy, so
 * on1 can close this dialog when OnGroupCreatedEvent arrives.
 */
package com.xy.chat.app.aschat.lianxiren.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.group.fragment.OnGroupCreatedEvent;
import com.xy.chat.app.aschat.group.fragment.QunfaUserPickerFragment;
import com.xy.chat.app.aschat.group.fragment.UserPickerFragment;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddUserFragment extends MatchParentDialogFragment {

	private static final String TAG = AddUserFragment.class.getSimpleName();
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The inflated view is kept in the field because events() looks up its children, so it
		// must be set before events() runs.
		view = inflater.inflate(R.layout.adduser, container, false);
		events();
		return view;
	}

	public void events(){
		TextView tv_back = (TextView)view.findViewById(R.id.tv_back);
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				dismiss();
			}
		});
		ImageView iv_back = (ImageView)view.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				dismiss();
			}
		});
		view.findViewById(R.id.searchuser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				android.support.v4.app.FragmentTransaction  fragmentTransaction = ((BaseActivity)ApplicationContext
						.getCurrentActivity()).getSupportFragmentManager().beginTransaction();

				SearchUserFragment searchUserFragment = new SearchUserFragment();
				// The search dialog is shown through the current activity's framework
				// FragmentManager and tagged with its class name.
				searchUserFragment.show(ApplicationContext.getCurrentActivity().getFragmentManager(), SearchUserFragment.class.getSimpleName());

				fragmentTransaction.commit();
			}
		});

		view.findViewById(R.id.viewAddUserNewGroup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				UserPickerFragment userPickerFragment = new UserPickerFragment();
				Bundle args = new Bundle();
				// The "isCreate" flag is read by the picker itself.
				args.putBoolean("isCreate", true);
				userPickerFragment.setArguments(args);
				// The picker is shown first and receives the friend ids afterwards. If the query
				// throws, the error is only logged and the picker stays open without ids.
				userPickerFragment.show(getActivity().getFragmentManager(), UserPickerFragment.class.getSimpleName());
				try{

					LianxirenDao lianxirenDao;
					// The friend list is queried for the logged-in user id stored in preferences.
					long userId = MySharedPreferences.getUserId(getActivity());
					lianxirenDao = Manager.getInstance().getLianxirenDao();

					userPickerFragment.setUserIds(lianxirenDao.queryFriendIds(userId));
				}catch (Exception e){
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
		// 群发助手
		view.findViewById(R.id.viewCreateGroupHelper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				QunfaUserPickerFragment userPickerFragment = new QunfaUserPickerFragment();
				Bundle args = new Bundle();
				args.putBoolean("isCreate", true);
				userPickerFragment.setArguments(args);
				// This picker is tagged with UserPickerFragment's name, the same tag the new-group
				// picker uses.
				userPickerFragment.show(getActivity().getFragmentManager(), UserPickerFragment.class.getSimpleName());
				try{

					LianxirenDao lianxirenDao;
					long userId = MySharedPreferences.getUserId(getActivity());
					lianxirenDao = Manager.getInstance().getLianxirenDao();

					userPickerFragment.setUserIds(lianxirenDao.queryFriendIds(userId));
				}catch (Exception e){
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * 创建成功.
	 * 
	 * @param event
	 *            事件。
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void on1(OnGroupCreatedEvent event){
		// Closes this dialog once a group is created through one of the pickers opened here.
		super.dismiss();
	}

	@Override
	public void onDestroy(){
		// Unregisters before super.onDestroy, which pairs with the registration in onCreate.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Registering here keeps on1 subscribed from creation until onDestroy.
		EventBus.getDefault().register(this);
	}
}
