/*
 * Shows a given set of user ids as checkable rows in a full-screen dialog. When the confirm text
 * is tapped, the checked ids go to the server to create a group, invite users into an existing
 * group, or remove members from it. The caller supplies the ids through setUserIds, and the
 * arguments isCreate, isDelete and groupId choose the action. The adapter owns the selection map,
 * which its checkbox listeners fill, and each action reads it through getUsersSelected. Network
 * callbacks close the loading dialog, post an EventBus event on success, and switch to the UI
 * thread before dismissing or showing a toast.
 */
package com.xy.chat.app.aschat.group.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.local.storage.LocalStorageSyn;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.DialogUtil;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserPickerFragment extends MatchParentDialogFragment {
	private final static String TAG = UserPickerFragment.class.getSimpleName();
	private View view;
	/**
	 * Starts empty. setUserIds replaces it, and onCreateView hands this same instance to the
	 * adapter, so the ids must be set before the view is created to appear as rows.
	 */
	private List<Long> userIds = new ArrayList<Long>(); 
	private InternalAdapter adapter = null;
	/**
	 * isDelete is checked before isCreate, so when both are true the picker deletes. When both are
	 * false it invites into groupId.
	 */
	private boolean isCreate,isDelete;
	private long groupId;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.user_picker, container, false);
		// getArguments() must be non-null here. A missing key reads as false, or 0 for groupId,
		// which is what a create-only caller leaves behind.
		this.isCreate = getArguments().getBoolean("isCreate");
		this.isDelete = getArguments().getBoolean("isDelete");
		this.groupId = getArguments().getLong("groupId");
		ListView listView = view.findViewById(R.id.userPickerListView);
		adapter = new InternalAdapter(getActivity());
		// The adapter keeps a reference to this list rather than a copy, so its row count follows
		// whatever list was set at this moment.
		adapter.setUserIds(userIds);
		listView.setAdapter(adapter);
		events();
		return view;
	}
	
	private void events() {
		view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();

			}
		});
		ImageView iv_back = view.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		TextView tv_create = view.findViewById(R.id.tv_create);
		tv_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each branch reads the current selection itself and shows its own toast when
				// nothing is checked.
				if (isDelete) {
					deleteGroupMember();
				}
				else if (isCreate) {
					createGroup();
				}
				else {
					inviteJoinGroup();
				}
			}
		});
	}


	/**
	 * Makes two steps: it first asks for a group name in a separate dialog, and only the save
	 * button there sends the request. The selected map is captured once here, so checks changed
	 * while the name dialog is open are still seen, because it is the adapter's live map.
	 */
	private void createGroup() {
		final Map<Long,Lianxiren> membersSelected=getUsersSelected();
		if(membersSelected!=null&&membersSelected.size()>0) {
			
			//-----------填写群聊名称--------------
			LayoutInflater factory1 = getActivity().getLayoutInflater();//获得LayoutInflater实例
			final View viewTemp = factory1.inflate(R.layout.dialog_shuru, null);//从指定的XML文件创建视图

			TextView cancelTv=(TextView)viewTemp.findViewById(R.id.cancel);
			TextView saveTv=(TextView)viewTemp.findViewById(R.id.save);
			
			final DialogUtil dialogUtil = new DialogUtil(getActivity(), 0, 0, viewTemp,R.style.edit_AlertDialog_style);
			dialogUtil.setCancelable(true);
			dialogUtil.show();
			
			cancelTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogUtil.dismiss();
				}
			});
			
			saveTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText dialogContent=(EditText)viewTemp.findViewById(R.id.dialogContent);
					final String groupName=dialogContent.getText().toString();
					// A blank name, whitespace included, keeps the name dialog open and sends
					// nothing.
					if(StringUtils.isBlank(groupName)) {
						TipsUtils.showToast(getActivity(),"群名称不能为空", Toast.LENGTH_LONG);
						return;
					}
					TipsUtils.dialogLoadingShow(getActivity(),"群聊创建中...",false);
					
					String url=GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/user/group/chatGroup";
					Map<String, Object> params = new HashMap<String, Object>();
					// The selected ids are joined with commas in the map's iteration order. For
					// example, keys 7 and 12 become "7,12" or "12,7".
					params.put("ids", TextUtils.join(",", membersSelected.keySet()));
					params.put("groupname", groupName);
					String token= MySharedPreferences.getToken(getActivity());
					RestClient.getInstance().postAsyn(url, params,token,new CallbackSuccess() {
						@Override
						public void callback(JSONObject json) throws Exception {
							JSONObject dataObject=json.getJSONObject("data");
							// The response's data.id is the new group's id. That single group is
							// synchronised into local storage before the created event is posted.
							long cgId=dataObject.getLong("id");
							//--------同步群聊-------------
							LocalStorageSyn.getInstance().synChatGroup(Arrays.asList(cgId), MySharedPreferences.getToken(getActivity()));
							EventBus.getDefault().post(new OnGroupCreatedEvent());

							TipsUtils.dialogLoadingClose();
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// On success both the name dialog and the picker close. On
									// failure only the name dialog closes, so the selection
									// survives for another try.
									dialogUtil.dismiss();
									dismiss();
									TipsUtils.showToast(getActivity(),"创建成功", Toast.LENGTH_LONG);
								}
							});
						}	
					}, new CallbackFail() {
						@Override
						public void callback(Exception exception) {
							TipsUtils.dialogLoadingClose();
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialogUtil.dismiss();
									TipsUtils.showToast(getActivity(),exception.getMessage(), Toast.LENGTH_LONG);
								}
							});
							
						}
					});
				}
			});

		}else {
			TipsUtils.showToast(getActivity(), "选择群聊成员", Toast.LENGTH_LONG);
		}
		
	}
	
	/**
	 * Makes two requests in a row: the invite call, then a member listing that supplies the local
	 * member-record ids. The loading dialog opened here stays up until the second request ends, or
	 * until the first one fails.
	 */
	private void inviteJoinGroup() {
		final Map<Long,Lianxiren> usersSelected=getUsersSelected();
		if(usersSelected!=null&&usersSelected.size()>0) {
			
			TipsUtils.dialogLoadingShow(getActivity(),"邀请中...",false);
			String url=GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/user/group/inviteFriends";
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("groupId", groupId);
			param.put("friendIds", TextUtils.join(",", usersSelected.keySet()));
			String token= MySharedPreferences.getToken(getActivity());
			RestClient.getInstance().postAsyn(url,param,token,new CallbackSuccess() {
				@Override
				public void callback(JSONObject json) throws Exception {
					// The key set is copied into a new list. That list becomes the filter of
					// invited ids in the follow-up request.
					addInviteFriendsToGroupRelation(new ArrayList<Long>(usersSelected.keySet()));
				}
			}, new CallbackFail() {
				@Override
				public void callback(Exception exception) {
					TipsUtils.dialogLoadingClose();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
					
				}
			});
					
		}else {
			Toast.makeText(getActivity(), "选择联系人", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The parameter userIds shadows the field of the same name. Inside the callback below, userIds
	 * means the invited ids, not every id the picker showed.
	 */
	private void addInviteFriendsToGroupRelation(List<Long> userIds){
		
			String token= MySharedPreferences.getToken(getActivity());
			RestClient restClient = RestClient.getInstance();
	        Map<String, Object> params = new HashMap<String, Object>();
	        params.put("groupId", groupId);
	        //返回群成员对象
	        String url=  GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/user/group/findGroupAllMembers";
	        restClient.postAsyn(url, params, token, new CallbackSuccess() {
	        
	            @Override
	            public void callback(JSONObject obj) throws Exception {

					// Each element of data carries id, the member record, and userId, the user's
					// id.
					JSONArray array = obj.getJSONArray("data");

                    // An empty or missing member list skips the local write, but the code after
                    // this block still closes the loading dialog and reports success.
                    if (array!=null&&array.length()>0) {
                    	List<Map<Long,Long>> users=new ArrayList<Map<Long,Long>>();
	                    for (int i=0;i<array.length();i++) {
							JSONObject vo=array.getJSONObject(i);
							Map<Long, Long> member = new HashMap<>();
	                        long memberId=vo.getLong("id");
	                        long userId=vo.getLong("userId");

	                        // Only invited users are stored, each as its own single-entry map of
	                        // userId to memberId. For example, data
	                        // [{id:31,userId:7},{id:32,userId:9}] with invited [7] gives users =
	                        // [{7=31}].
	                        if (userIds.contains(userId) && !member.containsKey(userId)) {
								
	                            member.put(userId,memberId);
								users.add(member);
	                        }
						}
	                    Manager.getInstance().getChatGroupDao().addMembers2(groupId, users);
                    }
	                TipsUtils.dialogLoadingClose();
					// Posted after the local write, so a listener that reloads members from the
					// dao sees the new rows.
					EventBus.getDefault().post(new OnGroupAddMemberEvent());

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismiss();
							Toast.makeText(getActivity(), "邀请成功", Toast.LENGTH_LONG).show();
						}
					});
	                
	            }
	        }, new CallbackFail() {
	            @Override
	            public void callback(Exception exception) {
	                TipsUtils.dialogLoadingClose();
	                getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
	            }
	        });
    }

	/**
	 * Local member relations are removed only after the server confirms, so a failed request
	 * leaves the local group unchanged.
	 */
	private void deleteGroupMember() {
		final Map<Long, Lianxiren> usersSelected = getUsersSelected();
		if(usersSelected!=null&&usersSelected.size()>0) {

			TipsUtils.dialogLoadingShow(getActivity(),"删除中...",false);

			String url=GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+"/api/v1/user/group/deleteUserOfGroup";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("groupId", groupId);
			params.put("userIds", TextUtils.join(",", usersSelected.keySet()));
			String token= MySharedPreferences.getToken(getActivity());

			RestClient.getInstance().postAsyn(url, params,token,new CallbackSuccess() {
				@Override
				public void callback(JSONObject json) throws Exception {
					Manager.getInstance().getChatGroupDao().deleteChatGroupMemberRelations(groupId,new ArrayList<>(usersSelected.keySet()));

					EventBus.getDefault().post(new OnGroupDeleteMemberEvent());

					// The server's data field is read as a string and shown as the success toast.
					final String resultString=json.getString("data");

					TipsUtils.dialogLoadingClose();

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismiss();
							Toast.makeText(getActivity(), resultString, Toast.LENGTH_LONG).show();
						}
					});

				}
			}, new CallbackFail() {
				@Override
				public void callback(Exception exception) {
					TipsUtils.dialogLoadingClose();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
						}
					});

				}
			});

		} else {
			Toast.makeText(getActivity(), "选择删除群聊成员", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A null argument becomes an empty list, so the adapter's count is never taken on null.
	 */
	public void setUserIds(List<Long> userIds){
		this.userIds = userIds==null?new ArrayList<Long>():userIds;
	}
	/**
	 * Returns null until onCreateView has built the adapter. After that it returns the adapter's
	 * live selection map, which may be empty, so callers check both null and size.
	 */
	public Map<Long,Lianxiren> getUsersSelected(){
		if(adapter==null){
			return null;
		}
		return adapter.getUsersSelected();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Static, so it holds no reference to the fragment. Its rows are user ids, and each row's
	 * contact is loaded from the dao every time it is bound.
	 */
	static class InternalAdapter extends BaseAdapter {
		private Activity context = null;
		private List<Long> userIds = new ArrayList<Long>(); 
		/**
		 * Keyed by contact id. Checkbox state is rebuilt from this map on each bind, so selections
		 * survive row recycling while scrolling.
		 */
		private Map<Long,Lianxiren> usersSelected = new HashMap<Long,Lianxiren>();
		private LianxirenDao userDao = null;
		
		
		InternalAdapter(Activity context) {
			this.context = context;
			this.userDao = Manager.getInstance().getLianxirenDao();
		}
		
		public Map<Long,Lianxiren> getUsersSelected(){
			return usersSelected;
		}
		public void setUserIds(List<Long> userIds){
			this.userIds = userIds==null?new ArrayList<Long>():userIds;
		}
		
		@Override
		public int getCount() {
			return userIds.size();
		}
		@Override
		public Object getItem(int position) {
			return userIds.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The user id itself serves as the row's stable item id.
			return userIds.get(position);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);			
			if (convertView == null) {				
				// Inflated only when no recycled row is offered. A reused row keeps its old
				// listeners and text until they are overwritten below.
				convertView = inflater.inflate(R.layout.user_picker_row, null);
			}
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.userPickerRowCheckbox);
			// One listener instance serves every row. It tells users apart only by the checkbox
			// tag, which is set below.
			cb.setOnCheckedChangeListener(onCheckedChangeListener);
			convertView.setOnClickListener(viewClicklistener);
			long userId = userIds.get(position);
			Lianxiren user = null;
			try{
				// A lookup failure is logged, and the row then takes the same path as a user that
				// was not found.
				user = this.userDao.getByLianxirenId(userId);
			}catch(Exception e){
				Log.e(TAG, e.getMessage(), e);
			}
			// Rows are recycled, so the tag must be set before setChecked below: setChecked fires
			// the listener, which reads the tag, and an old tag would toggle the previous row's
			// user. When the lookup returns null, the row's tag, selection and name are cleared.
			if (user != null) {
				cb.setTag(user);
				if(this.usersSelected.containsKey(user.getLianxirenId())) {
					cb.setChecked(true);
				}else{
					cb.setChecked(false);
				}
				TextView tvNickname = (TextView) convertView.findViewById(R.id.userPickerRowNickname);
				tvNickname.setText(user.getLianxirenName());
				user.getAvatarThumbnailPath();
				ImageView avatarView = (ImageView) convertView.findViewById(R.id.userPickerImageView);
				// Avatar drawing is left to the shared view model for this activity.
				LianxirenViewModel vm = LianxirenViewModel.getInstance(this.context);
				vm.renderAvatarView(user, avatarView);
			} else {
				cb.setTag(null);
				cb.setChecked(false);
				((TextView) convertView.findViewById(R.id.userPickerRowNickname)).setText("");
			}
			return convertView;
		}
		
		private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A null tag marks a row with no contact, so changes on it never touch the
				// selection.
				Lianxiren user = (Lianxiren)buttonView.getTag();
				if(user == null){
					return;
				}
				if(isChecked){
					usersSelected.put(user.getLianxirenId(), user);
				}else{
					// Removing an id that is not present is harmless, so unchecking an already
					// unchecked row changes nothing.
					usersSelected.remove(user.getLianxirenId());
				}
			}
		};
		/**
		 * A tap anywhere on the row flips its checkbox. The change fires onCheckedChangeListener,
		 * which updates the selection map, so row taps and checkbox taps update the selection the
		 * same way.
		 */
		private View.OnClickListener viewClicklistener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v.findViewById(R.id.userPickerRowCheckbox);
				if(cb.isChecked()){
					cb.setChecked(false);
				}else{
					cb.setChecked(true);
				}
			}
		};
		
	}

}
