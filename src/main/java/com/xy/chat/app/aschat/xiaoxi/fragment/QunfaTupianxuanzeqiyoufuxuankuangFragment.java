/*
 * Lets the user pick gallery images and sends each chosen path to the group send screen as an
 * upload event. onCreateView loads every image with a size above zero from MediaStore, newest
 * first, into imageList. splitFolder then groups that list by parent directory into folderList,
 * and imageList goes to the grid adapter. The adapter owns the selection state (pathList,
 * pictureIsSendMap, mapTemp). EventBus events drive the rest between onCreateView and onDestroy:
 * selection counts restyle the send and preview buttons, folder picks swap the grid data, and
 * preview results update the original-image box and the adapter.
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

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.util.MultipleClickUtils;
import com.xy.chat.app.aschat.xiaoxi.adapter.QunfaAdapter;
import com.xy.chat.app.aschat.xiaoxi.adapter.QunfaTupianxuanzeqiyoufuxuankuangAdapter;
import com.xy.chat.app.aschat.xiaoxi.bean.Folder;
import com.xy.chat.app.aschat.xiaoxi.bean.Image;
import com.xy.chat.app.aschat.xiaoxi.bean.ParcelableObject;
import com.xy.chat.app.aschat.xiaoxi.dialog.PictureFolderDialog;
import com.xy.chat.app.aschat.xiaoxi.eventBus.FragmentDismissEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.ImagePreviewEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.OriginalPictureCheckedEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.QunfaUploadFileToOssEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.RefreshPicturesAdapterEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.SelectPhotoEvent;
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
 * 图片选择器启用复选框fragment
 *
 */
public class QunfaTupianxuanzeqiyoufuxuankuangFragment extends MatchParentDialogFragment {

    /**
     * Filled only by getImages, and also stored as the all-images entry of mapTemp, so that entry
     * and this field are the same list object.
     */
    private List<Image> imageList = new ArrayList<>();
    private List<Folder> folderList = new ArrayList<>();
    /**
     * Keys are the all-images label plus each parent directory name; because this is a HashMap,
     * the order of folderList built from it is not predictable.
     */
    private Map<String, List<Image>> mapTemp = new HashMap<>(); // 保存文件夹和对应的图片

    private QunfaTupianxuanzeqiyoufuxuankuangAdapter tpxzqFuxuankuangAdapter;
    private TextView tvPictureFolderName; //展现当前文件夹的名称
    /**
     * Passed to PictureFolderDialog and replaced by refreshPicturesAdapter whenever the grid
     * switches folders.
     */
    private String currentFolderName; // 当前所在的文件夹
    /**
     * Read when sending and when opening the preview, and set from OriginalPictureCheckedEvent.
     */
    private CheckBox checkBox;  // 是否选取原图
    private Button fasong;
    private TextView yulan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tupianxuanzeqiyoufuxuankuang,
                container);
        getDialog().getWindow().setStatusBarColor(
                getActivity().getResources().getColor(R.color.tupianTop));
        // Registered before the views are bound; the handlers below use checkBox, fasong and
        // yulan, which are only assigned in initBinds.
        EventBus.getDefault().register(this);

        GridView gridView = (GridView) view
                .findViewById(R.id.gridViewTupianxuanzeqiyouFuxuankuang);
        tvPictureFolderName = (TextView) view.findViewById(R.id.tvPictureFolderName);

        // 初始化图片列表
        getImages();
        //将数据分割成多个list集合
        splitFolder();
        // The grid opens on the all-images view, so the label and currentFolderName are set to
        // match the imageList given to the adapter just below.
        tvPictureFolderName.setText(R.string.selector_all_image);
        currentFolderName = "全部图片";
        tpxzqFuxuankuangAdapter = new QunfaTupianxuanzeqiyoufuxuankuangAdapter(QunfaTupianxuanzeqiyoufuxuankuangFragment.this);
        gridView.setAdapter(tpxzqFuxuankuangAdapter);
        tpxzqFuxuankuangAdapter.setData(imageList);
        initBinds(view);

        // imageList is assigned at declaration and never reassigned, so in practice this shows the
        // empty layout when the query found no rows or returned a null cursor.
        if (imageList == null || imageList.size() <= 0) {
            View layout_nothing = view.findViewById(R.id.layout_nothing);
            layout_nothing.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Binds the click listeners and assigns the checkBox, fasong and yulan fields that the event
     * handlers rely on.
     */
    public void initBinds(final View view) {

        TextView tvBack = (TextView) view.findViewById(R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        ImageView imgBack = (ImageView) view.findViewById(R.id.iv_back);
        imgBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        checkBox = (CheckBox) view.findViewById(R.id.checkBoxYuantu);
        //发送按钮
        fasong = (Button)view.findViewById(R.id.tupianFasong);
        fasong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection does nothing; checkPictureEvent also disables the button in
                // that state.
                if (tpxzqFuxuankuangAdapter.pathList!=null&&tpxzqFuxuankuangAdapter.pathList.size()>0){
                     //拿到所有选中图片的路径
                    List<String> completePathList = tpxzqFuxuankuangAdapter.pathList;
                    // The dialog is dismissed before the events go out; the loop works on the
                    // captured path list and ids, reading only checkBox from the views.
                    dismiss();
                    // Recipient ids come from the QunfaAdapter singleton, so every event in this
                    // batch carries the same friend and group ids.
                    QunfaAdapter qunfaAdapter = QunfaAdapter.getInstance();
                    long friendUserId = qunfaAdapter.getFriendUserId();
                    long groupId = qunfaAdapter.getGroupId();
                    //将所有选中的图片发到群发fragment
                    for (int i=0;i<completePathList.size();i++){
                        String filePath = completePathList.get(i);
                        QunfaUploadFileToOssEvent qunfaUploadFileToOssEvent = new QunfaUploadFileToOssEvent();
                        qunfaUploadFileToOssEvent.content =filePath;
                        //设置好友id和群组id
                        qunfaUploadFileToOssEvent.userIdTo = friendUserId;
                        qunfaUploadFileToOssEvent.groupId = groupId;
                        //图片消息类型为3
                        qunfaUploadFileToOssEvent.type = 3;
                        qunfaUploadFileToOssEvent.hasOrigin = checkBox.isChecked();
                        qunfaUploadFileToOssEvent.filePath = filePath;
                        //生成本次发送的全局唯一的receiptId
                        UUID uuid = UUID.randomUUID();
                        // A fresh UUID is made per image, so three selected paths produce three
                        // events with three distinct receiptIds.
                        qunfaUploadFileToOssEvent.receiptId = uuid.toString();

                        qunfaUploadFileToOssEvent.isUpload = true;

                        // One event per path, posted in selection-list order.
                        EventBus.getDefault().post(qunfaUploadFileToOssEvent);
                    }
                }
            }
        });

        //预览的点击事件
        yulan = (TextView) view.findViewById(R.id.yulan);
        yulan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!MultipleClickUtils.isMultiple()) {
                    return;
                }

                // The preview button passes null for the view; tapping an image goes through
                // imagePreviewEvent with the tapped view instead.
                QunfaTupianxuanzeqiyoufuxuankuangFragment.this.yulan(null);
            }
        });

        tvPictureFolderName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no images the folder label click does nothing.
                if (imageList != null && imageList.size() > 0) {
                    PictureFolderDialog dialog = new PictureFolderDialog(
                            ApplicationContext.getCurrentActivity(),
                            folderList, currentFolderName);
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }
            }
        });
    }

    public void closeFragment() {
        dismiss();
    }

    //选择或取消图片后执行的方法
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkPictureEvent( SelectPhotoEvent event) {
        // Number of selected pictures; for example, 2 makes the texts "发送(2/2)" and "预览(2)" and
        // enables both controls, and 0 restores the disabled grey style.
        int number = event.number;
        //有选中图片
        if (number > 0) {
            fasong.setText("发送(" + number + "/2)");
            fasong.setEnabled(true);
            fasong.setBackgroundResource(R.drawable.btn_style4);
            fasong.setTextColor(getActivity().getResources().getColor(R.color.white));
            yulan.setText("预览(" + number + ")");
            yulan.setEnabled(true);
            yulan.setTextColor(getActivity().getResources().getColor(R.color.white));
        }
        //没有选中的图片
        else {
            fasong.setText("发送");
            fasong.setEnabled(false);
            fasong.setBackgroundResource(R.drawable.btn_style5);
            fasong.setTextColor(getActivity().getResources().getColor(R.color.darkgrey));
            yulan.setText("预览");
            yulan.setEnabled(false);
            yulan.setTextColor(getActivity().getResources().getColor(R.color.darkgrey));
        }
    }

    //隐藏当前fragment
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dismissSelf( FragmentDismissEvent event) {
        closeFragment();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void originalPictureCheckedEvent( OriginalPictureCheckedEvent event) {
        // Clearing first and setting only when isOriginal leaves the box equal to
        // event.isOriginal.
        checkBox.setChecked(false);
        boolean isOriginal = event.isOriginal;
        if (isOriginal) {
            checkBox.setChecked(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void imagePreviewEvent( ImagePreviewEvent event) {
        View view = event.view;
        yulan(view);
    }

    /**
     * Passes the selected paths, the original-image flag and the adapter's view and selection maps
     * to QunfaImagePreviewFragment through a Bundle. view is the tapped grid item, or null from
     * the preview button.
     */
    private void yulan(View view) {
        // The preview is shown under ImagePreviewFragment's simple name, so this lookup finds it;
        // the method returns when that fragment is a QunfaImagePreviewFragment.
        Fragment fragment = getActivity().getFragmentManager().findFragmentByTag(ImagePreviewFragment.class.getSimpleName());
        if (fragment != null) {
            if (fragment instanceof QunfaImagePreviewFragment) {
                return;
            }
        }
        //通过预览按钮进入时view为null
        tpxzqFuxuankuangAdapter.createPictureIsSendMap(view);

        // Built only after createPictureIsSendMap has refreshed pictureIsSendMap, which goes into
        // the bundle below.
        QunfaImagePreviewFragment imagePreviewFragment = new QunfaImagePreviewFragment();

        Bundle bundle = new Bundle();
        // The cast works only if the adapter's pathList is an ArrayList instance at runtime.
        bundle.putStringArrayList("imgList", (ArrayList<String>) tpxzqFuxuankuangAdapter.pathList);
        //是否选中原图
        bundle.putBoolean("isOriginal", checkBox.isChecked());

        ParcelableObject parcelableObject = new ParcelableObject();
        //临时保存了点击过的View
        parcelableObject.setStringViewMap(tpxzqFuxuankuangAdapter.mapTemp);
        //保存了图片位置和图片是否被选中的信息,方便预览后返回时更改图片的状态
        parcelableObject.setIntegerBooleanMap(tpxzqFuxuankuangAdapter.pictureIsSendMap);
        // Both adapter maps travel together in one ParcelableObject under "parcelableObject".
        bundle.putParcelable("parcelableObject", parcelableObject);

        imagePreviewFragment.setArguments(bundle);

        // Shown under the same tag that the guard at the top looks up.
        imagePreviewFragment.show(getActivity().getFragmentManager(),
                ImagePreviewFragment.class.getSimpleName());

    }

    /**
     * 获取照片资源
     */
    private void getImages() {
        // Queries images with SIZE > 0, ordered by DATE_ADDED descending, so imageList starts with
        // the newest.
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = getActivity().getContentResolver();
        Cursor cursor = mContentResolver.query(mImageUri, new String[]{
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.SIZE
                }, MediaStore.Images.Media.SIZE + ">0",
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves imageList empty, and the empty layout is shown later.
        if (cursor != null) {
            while (cursor.moveToNext()) {

                long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                // 获取图片的路径
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                long dateTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));

                // Digit count decides the unit: a 10-digit seconds value times 1000 becomes 13
                // digits of milliseconds, while a 13-digit value is kept as is.
                if (String.valueOf(dateTime).length() < 13) {
                    //添加时间以秒为单位时转换为毫秒
                    dateTime = dateTime * 1000;
                }

                String type = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                // The content URI is the external images URI with the row _ID appended, for
                // example id 42 gives EXTERNAL_CONTENT_URI followed by /42.
                Uri sourceUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(imageId)).build();
                Image image = new Image(path, dateTime, name, type, sourceUri);
                imageList.add(image);
            }
            cursor.close();
        }
    }

    //分割文件夹
    private void splitFolder() {
        //"所有图片"文件夹, 全部图片放到map中
        mapTemp.put(getActivity().getString(R.string.selector_all_image), imageList);
        if (imageList != null && imageList.size() > 0) {
            int imageListSize = imageList.size();
            for (int i = 0; i < imageListSize; i++) {
                Image image = imageList.get(i);
                String path = image.getPath();
                // For example, /sdcard/DCIM/Camera/a.jpg gives the key "Camera"; images with a
                // blank key appear only under all-images.
                String localFolderName = getFolderName(path);
                if (StringUtils.isBlank(localFolderName)) {
                    continue;
                }
                if (!mapTemp.containsKey(localFolderName)) {
                    List<Image> listValue = new ArrayList<>();
                    listValue.add(image);
                    mapTemp.put(localFolderName, listValue);
                } else {
                    mapTemp.get(localFolderName).add(image);
                }
            }
        }
        // Runs even when imageList is empty, so folderList always has at least the all-images
        // Folder.
        for (String key : mapTemp.keySet()) {
            Folder folder = new Folder(key, mapTemp.get(key));
            folderList.add(folder);
        }
    }

    /**
     * Returns the second-to-last path segment. For "/a.jpg" the split gives ["", "a.jpg"], so it
     * returns "", and a path with no separator also gives "".
     */
    private String getFolderName(String filePath) {
        if (StringUtils.isBlank(filePath)) {
            return "";
        }
        String[] strings = filePath.split(File.separator);
        if (strings.length >= 2) {
            return strings[strings.length - 2];
        }
        return "";
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshPicturesAdapter(RefreshPicturesAdapterEvent event) {
        // Only the shown data changes here; the adapter's selection lists are not reset.
        currentFolderName = event.folder.getName();
        tvPictureFolderName.setText(event.folder.getName());
        tpxzqFuxuankuangAdapter.setData(event.folder.getImages());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered on destroy, matching the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void callOnClickEvent(ViewCallOnClickEvent event) {
        // Passes the list and path map from the event to the adapter to refresh the grid items.
        tpxzqFuxuankuangAdapter.update(event.list, event.oldNewImagePathMap);
    }


}
