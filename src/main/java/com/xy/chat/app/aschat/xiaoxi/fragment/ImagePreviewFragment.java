/*
 * Shows a full-screen preview of local images that are about to be sent in chat, with one
 * swipeable page per image, a per-page checkbox that marks it for sending, and an edit button that
 * opens an image editor. Selection state is kept in mapTemp, keyed by page index and handed in
 * through a parcel. Every count of selected images is recomputed from that map. All results go out
 * as EventBus posts: sending posts one upload event per selected image, and going back posts the
 * updated preview list and the original-quality flag. An editor result swaps the edited path into
 * imgList and viewMap, and the subscription is registered in onCreateView and removed in
 * onDestroy.
 */
package com.xy.chat.app.aschat.xiaoxi.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.util.ImageUtil;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.view.ImageViewPager;
import com.xy.chat.app.aschat.xiaoxi.adapter.ChatAdapter;
import com.xy.chat.app.aschat.xiaoxi.bean.ParcelableObject;
import com.xy.chat.app.aschat.xiaoxi.bean.PreviewPicture;
import com.xy.chat.app.aschat.xiaoxi.eventBus.FragmentDismissEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.OriginalPictureCheckedEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.UploadFileToOssEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.ViewCallOnClickEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.alnerix.imaging.EditPhotoEvent;
import me.alnerix.imaging.IMGEditActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 图片浏览DialogFragment
 */
public class ImagePreviewFragment extends MatchParentDialogFragment {
    /**
     * Root of the inflated layout; initData and events look up their widgets through it.
     */
    private View view;
    private ImageViewPager viewPager;
    private CheckBox checkBox;//当前图片选中框
    /**
     * Image entries, one per pager page, in the same index order as the keys of mapTemp; an edit
     * replaces an entry in place, so indices never shift.
     */
    private List<String> imgList;
    /**
     * Page count taken once in initData and returned by getCount; it stays valid because edits
     * only replace entries and never add or remove them.
     */
    private int number;//图片数量
    /**
     * Caller-supplied views keyed by image path; the key is moved to the new path after an edit so
     * later lookups by imgList entries still find the view.
     */
    private Map<String, View> viewMap;
    /**
     * Index of the page on screen; the checkbox, the edit button and editCompleteEvent all act on
     * this page.
     */
    private int currentPage = 0;
    /**
     * Selection per page index, replaced by the parcel's map in onCreateView; reads unbox the
     * Boolean, so a page index with no entry would throw NullPointerException.
     */
    private Map<Integer, Boolean> mapTemp = new HashMap<>();
    private Button fasong;
    private TextView tvEdit;
    private CheckBox cbOriginalSelected;
    /**
     * Filled by editCompleteMap and posted with every ViewCallOnClickEvent.
     */
    private Map<String, String> oldNewImagePathMap = new HashMap<>();//编辑前路径，编辑后路径
    /**
     * Starting state of the original-quality checkbox, read from the arguments.
     */
    private boolean isOriginal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.image_preview, container);
        Window window = getDialog().getWindow();
        window.setStatusBarColor(getActivity().getResources().getColor(R.color.tupianTop));
        // Registered here so editCompleteEvent receives editor results; onDestroy removes the
        // registration.
        EventBus.getDefault().register(this);//注册EventBus

        // The arguments must carry imgList, isOriginal and parcelableObject; without the parcel,
        // the getStringViewMap call throws.
        imgList = getArguments().getStringArrayList("imgList");
        isOriginal = getArguments().getBoolean("isOriginal");
        ParcelableObject parcelableObject = getArguments().getParcelable("parcelableObject");
        viewMap = parcelableObject.getStringViewMap();
        mapTemp = parcelableObject.getIntegerBooleanMap();

        // initData must run first, because events attaches listeners to the pager, checkbox and
        // send button that initData looks up.
        initData();
        events();
        return view;
    }

    /**
     * 数据初始化
     */
    private void initData() {
        number = imgList.size();

        viewPager = (ImageViewPager) view.findViewById(R.id.vp_image);

        // Keeps one page on each side alive, so only about three SubsamplingScaleImageViews exist
        // at once.
        viewPager.setOffscreenPageLimit(1);//缓存相邻一页
        fasong = (Button) view.findViewById(R.id.tupianFasong);//发送
        tvEdit = (TextView) view.findViewById(R.id.tvEdit);
        checkBox = (CheckBox) view.findViewById(R.id.cbSelected);
        cbOriginalSelected = (CheckBox) view.findViewById(R.id.cbOriginalSelected);

        //控制发送按钮
        int i = sureSendPicture();
        // With no selection the send button is disabled and greyed; otherwise only its text
        // changes, for example 3 selected gives "发送(3/9)".
        if (i == 0) {
            fasong.setText("发送");
            fasong.setEnabled(false);
            fasong.setBackgroundResource(R.drawable.btn_style5);
            fasong.setTextColor(getActivity().getResources().getColor(R.color.darkgrey));
        } else {
            fasong.setText("发送(" + i + "/9)");
        }

        cbOriginalSelected.setChecked(isOriginal);
    }

    /**
     * 事件绑定:检查框状态改变、批量改变不同图片的检查框状态
     */
    private void events() {
        //返回
        TextView tvBack = (TextView) view.findViewById(R.id.tv_back);
        // Both back controls run the same back(), so either one reports the selection and original
        // flag.
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        //返回
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        // 设置页面适配器
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return number;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {//刷新Adapter,否则notifyDataSetChanged不会改变图片列表
                // POSITION_NONE makes the pager destroy and rebuild every page on
                // notifyDataSetChanged, which is how an edited image replaces the old one on
                // screen.
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup viewGroup, int position) {
                // Entries are URI strings; getPath strips the scheme, and the resulting file path
                // feeds both the image source and the rotation lookup.
                final String src = Uri.parse(imgList.get(position)).getPath();
                SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(getActivity());
                imageView.setImage(ImageSource.uri(src));

                //按图片的旋转角度显示
                float rotate = ImageUtil.getRotateDegree(src);
                imageView.setRotation(rotate);

                viewGroup.addView(imageView);
                // onPageSelected is not called for the page shown first, so the current page syncs
                // the checkbox here. Pages rebuilt after notifyDataSetChanged pass through here too.
                if (position == currentPage) {//第一页的checkbox显示
                    checkBox.setChecked(mapTemp.get(position));
                }
                return imageView;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {//页面选中
                currentPage = position;//保存图片position

                // Setting true first and then false when unselected makes the box show the stored
                // state even when a recycled page left it checked; these programmatic calls are
                // ignored by the listener below because the view is not pressed.
                boolean b = mapTemp.get(position);
                checkBox.setChecked(true);//点击checkbox正常工作
                if (!b) checkBox.setChecked(false);//当前页面不是选中状态，则checkbox视图状态显示：未选中（曾经加载过，重复显示现象）
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        //根据checkbox状态更改发送按钮文字、改变mapTemp的选中状态
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a user tap passes this test, so setChecked from paging, from
                // instantiateItem or from the cap rejection below never changes mapTemp.
                if (!buttonView.isPressed()) return;
                // Checking is refused at 9 selected: with 9 already marked, tapping a tenth page
                // unchecks it again and shows a toast; unchecking is never refused.
                if (isChecked && sureSendPicture() == 9) { // 判断选择数量问题
                    buttonView.setChecked(false);
                    Toast.makeText(getActivity(), "最多选择9张", Toast.LENGTH_LONG).show();
                    return;
                }
                checkboxChanged(isChecked);
            }
        });

        //发送按钮
        fasong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPicture();
            }
        });

        //编辑按钮
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imgList != null && imgList.size() > 0) {
                    // The editor result comes back later as an EditPhotoEvent handled in
                    // editCompleteEvent, which uses the false isPhotograph flag to tell it apart
                    // from camera results.
                    String imagePath = imgList.get(currentPage);
                    File file = new File(imagePath);

                    Uri uri = Uri.fromFile(file);
                    Intent intent = new Intent(getActivity(), IMGEditActivity.class);
                    intent.putExtra("IMAGE_URI", uri);
                    intent.putExtra("isPhotograph", false);//是否拍照
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 发送图片
     */
    private void sendPicture() {
        //判断选择图片数量
        if (sureSendPicture() > 9) {
            TipsUtils.showToast(getActivity(), "最多选择九张图片发送", Toast.LENGTH_LONG);
            return;
        }

        // The dismiss event is posted and the dialog closed before the upload events are posted.
        EventBus.getDefault().post(new FragmentDismissEvent());

        this.dismiss();

        //需要过滤的未选中的图片索引
        List<Integer> noNeedSend = new ArrayList<>();
        // Collects the indices marked false, so the loop below skips them.
        for (Integer i : mapTemp.keySet()) {
            //判断状态
            if (!mapTemp.get(i) && !noNeedSend.contains(i)) noNeedSend.add(i);
        }

        // The chat target comes from the ChatAdapter singleton; a positive friend id sends as type
        // 3, and anything else sends as type 6 with the group id.
        ChatAdapter adapter = ChatAdapter.getInstance();
        long friendId = adapter.getFriendUserId();
        long groupId = adapter.getGroupId();

        try {
            // Posts one upload event per selected page in page order, each with a fresh random
            // receiptId and the same original-quality flag.
            for (int i = 0; i < imgList.size(); i++) {
                if (!noNeedSend.contains(i)) {
                    String s = imgList.get(i);

                    UploadFileToOssEvent uploadFileToOssEvent = new UploadFileToOssEvent();
                    uploadFileToOssEvent.content = s;
                    uploadFileToOssEvent.userIdTo = friendId;
                    uploadFileToOssEvent.groupId = groupId;
                    if (friendId > 0) {
                        uploadFileToOssEvent.type = 3;
                    } else {
                        uploadFileToOssEvent.type = 6;
                    }
                    uploadFileToOssEvent.hasOrigin = cbOriginalSelected.isChecked();
                    uploadFileToOssEvent.filePath = s;

                    uploadFileToOssEvent.receiptId = UUID.randomUUID().toString();

                    uploadFileToOssEvent.isUpload = true;
                    EventBus.getDefault().post(uploadFileToOssEvent);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 返回
     */
    private void back() {
        // Back reports the current selection and edited paths through editCompleteNotifyAdapter,
        // then posts the original-quality checkbox state.
        this.dismiss();
        editCompleteNotifyAdapter();

        OriginalPictureCheckedEvent originalPictureCheckedEvent = new OriginalPictureCheckedEvent();
        originalPictureCheckedEvent.isOriginal = cbOriginalSelected.isChecked();
        EventBus.getDefault().post(originalPictureCheckedEvent);
    }

    /**
     * Dialog注销
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * checkBox状态改变
     *
     * @param isChecked
     */
    private void checkboxChanged(boolean isChecked) {
        //索引状态
        boolean b = mapTemp.get(currentPage);
        if (isChecked && !b) {
            mapTemp.put(currentPage, true);
        } else if (!isChecked && b) {
            mapTemp.put(currentPage, false);
        }
        // 计算选择的数量
        int send = 0;
        for (Integer i : mapTemp.keySet()) {
            if (mapTemp.get(i)) {//图片选择的时候
                send += 1;
            }
        }
        //修改发送按钮显示
        if (send == 0) {
            fasong.setText("发送");
            fasong.setEnabled(false);
            fasong.setBackgroundResource(R.drawable.btn_style5);
            fasong.setTextColor(getActivity().getResources().getColor(R.color.darkgrey));
        } else {
            fasong.setText("发送(" + send + "/9)");
            fasong.setEnabled(true);
            fasong.setBackgroundResource(R.drawable.btn_style4);
            fasong.setTextColor(getActivity().getResources().getColor(R.color.white));
        }
    }

    /**
     * 计算选择了多少张图片
     */
    private int sureSendPicture() {
        // 计算选择的数量
        int send = 0;
        // Used for the initial button state, the 9-image cap in the checkbox listener and
        // sendPicture, and the auto-select in editCompleteEvent.
        for (Integer i : mapTemp.keySet()) {
            if (mapTemp.get(i)) {//图片选择的时候
                send += 1;
            }
        }
        return send;
    }

    /**
     * 编辑完成事件
     *
     * @param editPhotoEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void editCompleteEvent(EditPhotoEvent editPhotoEvent) {
        // Camera results are left to other subscribers, and this dialog changes nothing for them.
        if (editPhotoEvent.isPhotograph) return;//来自相机
        // The page is selected only while fewer than 9 are. mapTemp is set before the click, so the
        // explicit checkboxChanged(true) below finds the page already selected and only recounts
        // and restyles the send button.
        if (sureSendPicture() < 9) mapTemp.put(currentPage, true);//选中当前图片
        if (mapTemp.get(currentPage) && !checkBox.isChecked()) {//手动触发点击状态
            // performClick only flips the box; the listener returns early because the view is not
            // pressed, which is why checkboxChanged is called directly.
            checkBox.performClick();//触发点击事件
            checkboxChanged(true);
        }

        //修改图片地址
        String imageUri = editPhotoEvent.imageUri;
        // The old path must be read before the set below, because it is the key for viewMap and
        // oldNewImagePathMap.
        String oldImagePath = imgList.get(currentPage);
        imgList.set(currentPage, imageUri);//修改成功的URI到适配器
        // Rebuilds the pages (see getItemPosition), so the current page reloads from the edited
        // path.
        viewPager.getAdapter().notifyDataSetChanged();//实现Viewpager更新视图(重写Adapter的getItemPosition)

        //更新图片视图和图片路径
        View view = viewMap.get(oldImagePath);
        if (view != null) {
            viewMap.put(imageUri, view);//将图片对应的视图更新为新的图片路径
            viewMap.remove(oldImagePath);
        }

        //编辑前和编辑后图片路径的map
        editCompleteMap(oldImagePath, imageUri);
        //更新视图给ChatAdapter
        editCompleteNotifyAdapter();
    }

    /**
     * 编辑前和编辑后图片路径的map
     *
     * @param key   编辑前图片路径
     * @param value 编辑后图片路径
     */
    private void editCompleteMap(String key, String value) {
        // Only the first value for a key is kept; editing the same page twice records two links,
        // for example a→b and then b→c, because imgList already holds b at the second edit.
        if (!oldNewImagePathMap.containsKey(key)) oldNewImagePathMap.put(key, value);
    }

    /**
     * 通知ChatAdapter更新预览图片
     */
    private void editCompleteNotifyAdapter() {
        // Builds one PreviewPicture per mapTemp entry, using the current imgList path so edited
        // images are reported under their new path, and the view stored under that path.
        List<PreviewPicture> previewPictureList = new ArrayList<>();
        for (Integer i : mapTemp.keySet()) {
            String path = imgList.get(i);
            View view = viewMap.get(path);

            PreviewPicture previewPicture = new PreviewPicture();
            previewPicture.setView(view);
            previewPicture.setPath(path);
            boolean b = mapTemp.get(i);
            previewPicture.setSelected(b);
            previewPictureList.add(previewPicture);
        }

        //通知ChatAdapter更新预览图片
        ViewCallOnClickEvent viewCallOnClickEvent = new ViewCallOnClickEvent();
        viewCallOnClickEvent.list = previewPictureList;
        viewCallOnClickEvent.oldNewImagePathMap = oldNewImagePathMap;
        // The same oldNewImagePathMap instance is posted each time, so receivers see every
        // recorded edit so far.
        EventBus.getDefault().post(viewCallOnClickEvent);
    }
}
