/*
 * Contacts tab: lists the logged-in user's friends from the local LianxirenDao, with shortcuts to
 * add a user, open groups and group sending, a search box, and a letter sidebar that scrolls the
 * list. reload queries the friend ids, loads each record and hands the list to LianxirenAdapter,
 * and listTemp keeps that same list for sidebar lookups. EventBus, registered from onCreate to
 * onDestroy, drives updates on the main thread: LianxirenEvent triggers a full reload from the
 * database, while the data-set-changed and avatar-download events only redraw the rows already
 * loaded.
 */
package com.xy.chat.app.aschat.lianxiren.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.fragment.AbstractTabFragment;
import com.xy.chat.app.aschat.fragment.SearchAzpInfoFragment;
import com.xy.chat.app.aschat.group.fragment.GroupFragment;
import com.xy.chat.app.aschat.group.fragment.QunfaFragment;
import com.xy.chat.app.aschat.lianxiren.adapter.LianxirenAdapter;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.event.DownloadAvatarCompleteEvent;
import com.xy.chat.app.aschat.lianxiren.event.LianxirenNofityDataSetChangedEvent;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.PinYinKit;
import com.xy.chat.app.aschat.widget.SideBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LianxirenFragment extends AbstractTabFragment implements SideBar.OnTouchingLetterChangedListener{
	private static final String TAG = LianxirenFragment.class.getSimpleName();

	private TextView lianxirenListCount = null;
	
	private LianxirenDao userDao = Manager.getInstance().getLianxirenDao();
	private LianxirenAdapter adapter;
	private ListView listView;
	private SideBar mSidebar;
	
	/**
	 * Replaced by every reload, so sidebar lookups always use the list the adapter last received.
	 */
	private List<Lianxiren> listTemp = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lianxiren_list, container,false);
		
		events(view);
		
		this.listView = view.findViewById(R.id.lianxirenListView);
		
		// The adapter must exist before reload, because getLianxirens ends by calling
		// adapter.loadData.
		this.adapter = new LianxirenAdapter(this.getActivity());
		this.listView.setAdapter(adapter);
		
		reload();
		
		this.mSidebar = view.findViewById(R.id.sidebar);
		this.mSidebar.setOnTouchingLetterChangedListener(this);

		return view;
	}


	public void reload(){
		try{
			long currentUserId = MySharedPreferences.getUserId(getContext());
			List<Long> friendsIds = this.userDao.queryFriendIds2(currentUserId);
			getLianxirens(friendsIds);
		}catch(SQLException e){
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	private void getLianxirens(List<Long> friendsIds){
		listTemp = new ArrayList<Lianxiren>();
		if(friendsIds!=null && friendsIds.size()>0){
			// One DAO lookup per id, in the order queryFriendIds2 returns them; an id whose lookup
			// throws is printed and left out.
			for(long friendId : friendsIds){
				try{
					Lianxiren user = this.userDao.getByLianxirenId(friendId);
					listTemp.add(user);
				}catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// A null or empty id list still loads an empty list, which clears the rows shown.
		this.adapter.loadData(listTemp);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected int getIconSelected() {
		return R.drawable.tabbar_icon_fri_pressed;
	}

	@Override
	protected int getIconUnselected() {
		return R.drawable.tabbar_icon_fri_default;
	}

	@Override
	protected String getTitle() {
		return "联系人";
	}
	
	public void events(View view){
		LinearLayout layoutNewFriend = view.findViewById(R.id.layoutNewFriend);
		layoutNewFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddUserFragment addUserFragment = new AddUserFragment();
				// Shown on ApplicationContext's current activity rather than this fragment's own
				// activity, unlike the other shortcuts.
				addUserFragment.show(ApplicationContext.getCurrentActivity().getFragmentManager(), AddUserFragment.class.getSimpleName());
			}
		});
		
		LinearLayout qunliao = view.findViewById(R.id.layout_qunliao);
		qunliao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupFragment groupFragment = new GroupFragment();
				groupFragment.show(LianxirenFragment.this.getActivity().getFragmentManager(), GroupFragment.class.getSimpleName());
			}
		});
		
		LinearLayout qunzhushou = view.findViewById(R.id.layout_qunzhushou);
		qunzhushou.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QunfaFragment qunfaFragment = new QunfaFragment();
				qunfaFragment.show(LianxirenFragment.this.getActivity().getFragmentManager(), QunfaFragment.class.getSimpleName());
			}
		});
		
		SearchView svSearchInfo = view.findViewById(R.id.sv_searchInfo);
		svSearchInfo.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				
				// Returning false for empty text leaves the submit to the SearchView's default
				// handling; otherwise the box is collapsed and unfocused and the text is passed on
				// as "searchContent".
				if(TextUtils.isEmpty(s)){
					return false;
				}
				svSearchInfo.setIconified(true);
				
				svSearchInfo.clearFocus();
				
				SearchAzpInfoFragment searchAzpInfoFragment = new SearchAzpInfoFragment();
				Bundle bundle = new Bundle();
				bundle.putString("searchContent", s);
				searchAzpInfoFragment.setArguments(bundle);
				searchAzpInfoFragment.show(LianxirenFragment.this.getActivity().getFragmentManager(), SearchAzpInfoFragment.class.getSimpleName());
				
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Typing does nothing; a search starts only on submit.
				return false;
			}
		});
	}

	public static class LianxirenEvent extends Event{

	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void execute(LianxirenEvent lianxirenEvent){
		reload();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		int position;
		try{	
			// PinYinKit maps the first character of the touched letter to a position in listTemp;
			// -1 means no match and the list stays where it is, and any exception, such as from an
			// empty string, is printed and ignored.
			position = PinYinKit.getPositionForSection(this.listTemp, s.charAt(0));
			if(position!=-1){
				listView.setSelection(position);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void lianxirenNofityDataSetChangedEvent(LianxirenNofityDataSetChangedEvent lianxirenNofityDataSetChangedEvent){
		// Redraws the existing rows without querying the database again.
		this.adapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void downloadAvatarCompleteEvent(DownloadAvatarCompleteEvent event){
		// Redraws so rows pick up avatars whose download has just completed, without reloading the
		// list.
		this.adapter.notifyDataSetChanged();
	}
}
