/*
 * Entry screen that either sends a user with a stored token straight to MainFragment or shows
 * login and register buttons. onCreateView sets the logout flag, inflates the layout and calls
 * events. events checks the saved token and replaces the content of the activity's
 * layoutFrameContentMain container with the chosen fragment.
 */
package com.xy.chat.app.aschat.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.denglu.LoginFragment;
import com.xy.chat.app.aschat.manager.LoginStatusManager;
import com.xy.chat.app.aschat.register.RegisterFragment;
import com.xy.chat.app.aschat.util.MySharedPreferences;

public class EntryFragment extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs every time the view is created, before the token check, whichever branch follows.
		LoginStatusManager.getInstance().setLogout(true);
		View view = inflater.inflate(R.layout.entry, container, false);
		events(view);
		return view;
	}

	public void events(View view) {
		// A null or empty token counts as not logged in and leads to the button branch.
		if(!TextUtils.isEmpty(MySharedPreferences.getToken(ApplicationContext.getCurrentActivity()))){
			// Requires the current activity to be a BaseActivity; any other activity type makes
			// this cast throw.
			FragmentManager fm = ((BaseActivity)ApplicationContext.getCurrentActivity()).getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			MainFragment mainFragment = new MainFragment();
			ft.replace(R.id.layoutFrameContentMain, mainFragment, "mainFragment");
			ft.commit();
			// Stores the string "1" under triggerOnSipClientLoginEvent, but only on the path that
			// has a token.
			MySharedPreferences.setValue(this.getContext().getApplicationContext(), "triggerOnSipClientLoginEvent", "1");
		}else{
			// The buttons are wired only when no token is stored; each click replaces the
			// container content with a new fragment tagged by its name.
			Button btn_login = (Button) view.findViewById(R.id.main_btn_login_entry);
			Button btn_register = (Button) view.findViewById(R.id.main_btn_register_entry);
			btn_login.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentManager fm = ((BaseActivity)ApplicationContext.getCurrentActivity()).getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					LoginFragment loginFragment = new LoginFragment();
					ft.replace(R.id.layoutFrameContentMain, loginFragment, "loginFragment");
					ft.commit();
				}
			});
			btn_register.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentManager fm = ((BaseActivity)ApplicationContext.getCurrentActivity()).getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					RegisterFragment registerFragment = new RegisterFragment();
					ft.replace(R.id.layoutFrameContentMain, registerFragment, "registerFragment");
					ft.commit();
				}
			});
		}

	}
}
