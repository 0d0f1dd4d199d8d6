/*
 * Shows a full-screen dialog that lists device images from the MediaStore in a grid, groups them
 * by parent directory, and lets the user pick up to nine to send or preview. onCreateView loads
 * the images, builds the folder map and hands the full list to the adapter, whose pathList holds
 * the current selection. EventBus events from the adapter, the folder dialog and the preview
 * screen then update the button counts, the original-image checkbox and the shown folder, and can
 * open a preview or close this dialog. Sending posts one UploadFileToOssEvent per selected path.
 * The fragment registers with EventBus in onCreateView and unregisters in onDestroy, so
 * subscribers only fire between those calls.
 */
package com.xy.chat.app.aschat.xiaoxi.fragment;

import android.app.Fragment;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.util.MultipleClickUtils;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatAdapter;
import com.xy.chat.app.aschat.xiaoxi.adapter.TupianxuanzeqiyoufuxuankuangAdapter;
import com.xy.chat.app.aschat.xiaoxi.bean.Folder;
import com.xy.chat.app.aschat.xiaoxi.bean.Image;
import com.xy.chat.app.aschat.xiaoxi.bean.ParcelableObject;
import com.xy.chat.app.aschat.xiaoxi.dialog.PictureFolderDialog;
import com.xy.chat.app.aschat.xiaoxi.eventBus.FragmentDismissEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.ImagePreviewEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.OriginalPictureCheckedEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.RefreshPicturesAdapterEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.SelectPhotoEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.UploadFileToOssEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.ViewCallOnClickEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds the loaded image list, the folder grouping built from it and the adapter, all filled once
 * per view creation.
 */
public class TupianxuanzeqiyoufuxuankuangFragment extends MatchParentDialogFragment {
	/**
	 * 原图
	 */
	private CheckBox checkBox;
	/**
	 * 当前选中的相册名称
	 */
	private String currentFolderName;
	private TextView tvPictureFolderName;
	/**
	 * 发送图片
	 */
	private Button fasong;
	/**
	 * 预览
	 */
	private TextView yulan;
	/**
	 * sdcard图片
	 */
	private List<Image> imageList = new ArrayList<>();
	/**
	 * sdcard相册
	 */
	private List<Folder> folderList = new ArrayList<>();
	/**
	 * 文件夹
	 */
	private Map<String, List<Image>> mapTemp = new HashMap<>();
	/**
	 * 图片列表适配器
	 */
	private TupianxuanzeqiyoufuxuankuangAdapter tpxzqFuxuankuangAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Everything below needs this inflated view for its lookups, and getImages needs the
		// activity's content resolver.
		View view = inflater.inflate(R.layout.tupianxuanzeqiyoufuxuankuang, container);
		getDialog().getWindow().setStatusBarColor(getActivity().getResources().getColor(R.color.tupianTop));
		// EventBus事件
		EventBus.getDefault().register(this);
		GridView gridView = view.findViewById(R.id.gridViewTupianxuanzeqiyouFuxuankuang);
		tvPictureFolderName = view.findViewById(R.id.tvPictureFolderName);
		// 获取sdcard图片
		getImages();
		// 分割sdcard图片
		splitFolder();
		// The grid starts on the all-images list, so the label and the name later handed to
		// PictureFolderDialog are set to match.
		tvPictureFolderName.setText(R.string.selector_all_image);
		currentFolderName = "全部图片";
		tpxzqFuxuankuangAdapter = new TupianxuanzeqiyoufuxuankuangAdapter(this);
		gridView.setAdapter(tpxzqFuxuankuangAdapter);
		tpxzqFuxuankuangAdapter.setData(imageList);
		// 初始化控件绑定事件
		initBinds(view);

		// imageList is only filled by getImages, so an empty query result shows the placeholder
		// layout instead of an empty grid.
		if (null == imageList || imageList.size() <= 0) {
			view.findViewById(R.id.layout_nothing).setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * 初始化控件绑定事件
	 */
	public void initBinds(View view) {
		//dialogFragment上面的退出
		TextView tvBack = view.findViewById(R.id.tv_back);
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeFragment();
			}
		});
		ImageView ivBack = view.findViewById(R.id.iv_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeFragment();
			}
		});


		//选择原图
		checkBox = view.findViewById(R.id.checkBoxYuantu);
		//发送图片
		fasong = view.findViewById(R.id.tupianFasong);
		fasong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The selection lives in the adapter; with nothing selected the click does
				// nothing.
				if (null != tpxzqFuxuankuangAdapter.pathList
						&& tpxzqFuxuankuangAdapter.pathList.size() > 0) {
					//要发送的图片
					List<String> pathList = tpxzqFuxuankuangAdapter.pathList;
					// Ten or more selected paths show a toast and send nothing, keeping the dialog
					// open so the user can deselect.
					if (pathList.size() > 9) {
						TipsUtils.showToast(getActivity(),
								"最多选择九张图片发送", Toast.LENGTH_LONG);
						return;
					}
					// The dialog is dismissed before the upload events go out, so the chat screen
					// handles the uploads while this fragment is closing.
					TupianxuanzeqiyoufuxuankuangFragment.this.dismiss();
					ChatAdapter chatAdapter = ChatAdapter.getInstance();
					//聊天id
					long friendId = chatAdapter.getFriendUserId();
					long	groupId = chatAdapter.getGroupId();
					for (int i = 0; i < pathList.size(); i++) {
						String path = pathList.get(i);
						UploadFileToOssEvent uploadFileToOssEvent = new UploadFileToOssEvent();
						uploadFileToOssEvent.content = path;
						uploadFileToOssEvent.userIdTo = friendId;
						uploadFileToOssEvent.groupId = groupId;
						// The chat target comes from the ChatAdapter singleton: a positive
						// friendId picks one message type and anything else picks the other, with
						// groupId sent either way.
						if (friendId>0) {
							uploadFileToOssEvent.type =3;
						}else {
							uploadFileToOssEvent.type =6;
						}
						uploadFileToOssEvent.hasOrigin = checkBox.isChecked();
						uploadFileToOssEvent.filePath = path;
						// Each image gets its own random receiptId, so three selected paths
						// produce three events with three distinct ids.
						uploadFileToOssEvent.receiptId= UUID.randomUUID().toString();
						uploadFileToOssEvent.isUpload = true;
						EventBus.getDefault().post(uploadFileToOssEvent);
					}
				}
			}
		});
		//预览
		yulan = view.findViewById(R.id.yulan);
		yulan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When MultipleClickUtils.isMultiple() returns false the click is dropped and no
				// preview opens.
				if (!MultipleClickUtils.isMultiple()) {
					return;
				}
				yulan(null);
			}
		});

		//相簿名称
		tvPictureFolderName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no images there are no folders to choose, so tapping the folder name does
				// nothing.
				if (null != imageList && imageList.size() > 0) {
					PictureFolderDialog pictureFolderDialog = new PictureFolderDialog(
							getActivity(), folderList,currentFolderName);
					if (!pictureFolderDialog.isShowing()) {
						pictureFolderDialog.show();
					}
				}
			}
		});
	}

	/**
	 * 退出本fragment
	 */
	public void closeFragment() {
		this.dismiss();
	}

	/**
	 * 更新选中图片张数
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void checkPictureEvent(SelectPhotoEvent selectPhotoEvent) {
		// The count comes from the adapter's selection. For example, 3 gives "发送(3/9)" and "预览(3)"
		// and enables both buttons, while 0 resets both labels and disables them.
		int number = selectPhotoEvent.number;
		if (number > 0) {
			fasong.setText("发送(" + number + "/9)");
			fasong.setEnabled(true);
			//设置button的背景
			fasong.setBackgroundResource(R.drawable.btn_style4);
			//设置button的字体颜色
			fasong.setTextColor(getActivity().getResources().getColor(R.color.white));
			yulan.setText("预览" + "(" + number + ")");
			yulan.setEnabled(true);
			yulan.setTextColor(getActivity().getResources().getColor(R.color.white));
		} else {
			fasong.setText("发送");
			fasong.setEnabled(false);
			fasong.setBackgroundResource(R.drawable.btn_style5);
			fasong.setTextColor(getActivity().getResources().getColor(R.color.darkgrey));
			yulan.setText("预览");
			yulan.setEnabled(false);
			yulan.setTextColor(getActivity().getResources().getColor(R.color.darkgrey));
		}
	}

	/**
	 * 关闭自身
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void dismissSelf(FragmentDismissEvent event) {
		closeFragment();
	}

	/**
	 * 发送原图
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void originalPictureCheckedEvent(OriginalPictureCheckedEvent originalPictureCheckedEvent) {
		// The checkbox ends up equal to isOriginal, so the preview screen's choice carries back to
		// this screen.
		checkBox.setChecked(false);
		if (originalPictureCheckedEvent.isOriginal) {
			checkBox.setChecked(true);
		}
	}

	/**
	 * 预览图片
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void imagePreviewEvent(ImagePreviewEvent imagePreviewEvent) {
		yulan(imagePreviewEvent.view);
	}

	/**
	 * 预览
	 */
	private void yulan(View view) {
		// If an ImagePreviewFragment is already showing under its class-name tag, this returns, so
		// repeated clicks or events cannot stack previews.
		Fragment fragment = getActivity()
				.getFragmentManager().findFragmentByTag(ImagePreviewFragment.class.getSimpleName());
		if (null != fragment && fragment instanceof ImagePreviewFragment) {
			return;
		}
		// The adapter builds pictureIsSendMap from the view, which may be null when called from
		// the preview button, before both of its maps are packed into the arguments.
		tpxzqFuxuankuangAdapter.createPictureIsSendMap(view);
		ImagePreviewFragment imagePreviewFragment = new ImagePreviewFragment();
		Bundle args = new Bundle();
		// The preview gets the selected paths, the current original flag and the adapter's maps
		// wrapped in a ParcelableObject under fixed keys.
		args.putStringArrayList("imgList", (ArrayList<String>) tpxzqFuxuankuangAdapter.pathList);
		args.putBoolean("isOriginal", checkBox.isChecked());
		ParcelableObject parcelableObject = new ParcelableObject();
		parcelableObject.setStringViewMap(tpxzqFuxuankuangAdapter.mapTemp);
		parcelableObject.setIntegerBooleanMap(tpxzqFuxuankuangAdapter.pictureIsSendMap);
		args.putParcelable("parcelableObject", parcelableObject);
		imagePreviewFragment.setArguments(args);
		imagePreviewFragment.show(getActivity().getFragmentManager(), ImagePreviewFragment.class.getSimpleName());
	}

	/**
	 * 获取sdcard图片
	 */
	private void getImages() {
		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver contentResolver = getActivity().getContentResolver();
		// The query skips rows whose SIZE is 0 and sorts newest first by DATE_ADDED, so the grid
		// and every folder list keep that order.
		Cursor cursor = contentResolver.query(imageUri, new String[]{MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED,
						MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE,
						MediaStore.Images.Media.SIZE}, MediaStore.Images.Media.SIZE + ">0", null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (null != cursor) {
			while (cursor.moveToNext()) {
				long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				//包括文件后缀的文件名称
				String imageNameWithSuffix = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
				// Values with fewer than 13 digits are treated as seconds and multiplied by 1000.
				// A 10-digit value becomes 13 digits, while a 13-digit value is kept as it is.
				if (String.valueOf(date).length() < 13) {
					date = date * 1000l;
				}
				String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
				// Each image also gets a content URI made by appending its _ID to the external
				// images URI.
				Uri imageContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
						.appendPath(String.valueOf(imageId)).build();
				imageList.add(new Image(imagePath, date, imageNameWithSuffix, mimeType, imageContentUri));
			}
			cursor.close();
		}
	}

	/**
	 * 分割sdcard图片 将相簿和sdcard图片放在不同的list里
	 */
	private void splitFolder() {
		//全部图片
		mapTemp.put(getActivity().getString(R.string.selector_all_image), imageList);
		if (null != imageList && imageList.size() > 0) {
			int size = imageList.size();
			for (int i = 0; i < size; i++) {
				Image image = imageList.get(i);
				String folderName = getFolderName(image.getPath());
				// Images whose path yields a blank folder name appear only under all images.
				if (!StringUtils.isBlank(folderName)) {
					//相册已经存在
					if (mapTemp.containsKey(folderName)) {
						mapTemp.get(folderName).add(image);
					} else {//不存在，新建
						List<Image> mapTempList = new ArrayList<>();
						mapTempList.add(image);
						mapTemp.put(folderName, mapTempList);
					}
				}
			}
		}
		// Folder order follows HashMap iteration, so the all-images entry has no fixed position in
		// folderList.
		for (String key : mapTemp.keySet()) {
			Folder folder = new Folder(key, mapTemp.get(key));
			folderList.add(folder);
		}
	}

	/**
	 * 得到上一级目录名称
	 */
	private String getFolderName(String path) {
		if (!StringUtils.isBlank(path)) {
			// The path is split on File.separator and the second-to-last part is returned. For
			// example, "/storage/DCIM/Camera/a.jpg" gives "Camera", "/a.jpg" splits to an empty
			// string and "a.jpg" and so gives "", and "a.jpg" alone gives "".
			String[] split = path.split(File.separator);
			if (split.length >= 2) {
				return split[split.length - 2];
			}
		}
		return "";
	}

	/**
	 * 刷新图片列表
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void refreshPicturesAdapter(RefreshPicturesAdapterEvent refreshPicturesAdapterEvent) {
		// Storing the chosen folder's name lets the next PictureFolderDialog receive the current
		// folder, and the grid switches to that folder's image list.
		currentFolderName = refreshPicturesAdapterEvent.folder.getName();
		tvPictureFolderName.setText(refreshPicturesAdapterEvent.folder.getName());
		tpxzqFuxuankuangAdapter.setData(refreshPicturesAdapterEvent.folder.getImages());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This matches the register call in onCreateView. Without it the bus would keep delivering
		// events to this fragment after it is destroyed.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 根据图片地址更新适配器
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void callOnClickEvent(
			ViewCallOnClickEvent viewCallOnClickEvent) {
		// The event's list and oldNewImagePathMap are passed straight to the adapter's update,
		// which refreshes the grid from that data.
		tpxzqFuxuankuangAdapter.update(viewCallOnClickEvent.list,
				viewCallOnClickEvent.oldNewImagePathMap);
	}
}
