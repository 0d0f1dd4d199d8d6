/*
 * Shows a full-screen pager of images for a group send, lets the user tick at most two of them,
 * edit the page on screen, and then either send or go back. The arguments supply the image paths,
 * the original-quality flag and a ParcelableObject holding a position-to-selected map and a
 * path-to-View map. Page changes and checkbox touches update the selection map and the send button
 * label. Editing opens IMGEditActivity, and its result comes back as an EditPhotoEvent that swaps
 * the path in place. Results leave only through EventBus: sending posts one upload event per
 * selected image, and going back posts the selection, views, renamed paths and the original flag.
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
import com.xy.chat.app.aschat.view.ImageViewPager;
import com.xy.chat.app.aschat.xiaoxi.adapter.QunfaAdapter;
import com.xy.chat.app.aschat.xiaoxi.bean.ParcelableObject;
import com.xy.chat.app.aschat.xiaoxi.bean.PreviewPicture;
import com.xy.chat.app.aschat.xiaoxi.eventBus.FragmentDismissEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.OriginalPictureCheckedEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.QunfaUploadFileToOssEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.ViewCallOnClickEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.alnerix.imaging.EditPhotoEvent;
import me.alnerix.imaging.IMGEditActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QunfaImagePreviewFragment extends MatchParentDialogFragment {
    private View view;
    /**
     * Page count, fixed from imgList's size in initData; later edits replace entries with set, so
     * the size stays the same.
     */
    private int number;
    /**
     * Index of the page on screen, updated in onPageSelected; checkbox changes and edits apply to
     * this index.
     */
    private int currentPage = 0;
    private List<String> imgList;
    private CheckBox checkBox;
    private boolean isOriginal;
    private CheckBox cbOriginalSelected;
    private Button fasong;
    private TextView tvEdit;
    /**
     * Selection per page position; the empty map is replaced by the one from the arguments. The
     * number of true values is the selected count, which the checkbox listener and the edit
     * handler keep at 2 or fewer.
     */
    private Map<Integer, Boolean> mapTemp = new HashMap<>();
    /**
     * Image path to a View from the arguments; it is re-keyed on each edit so that lookups by the
     * current imgList entry still find the View.
     */
    private Map<String, View> viewMap;
    private ImageViewPager viewPager;
    /**
     * Each edit recorded as previous path to new path, sent back with ViewCallOnClickEvent.
     */
    private Map<String, String> oldNewImagePathMap = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.image_preview, container);
        getDialog().getWindow().setStatusBarColor(getActivity().getResources().getColor(R.color.tupianTop));
        // Registered here and unregistered in onDestroy; it must be registered for the edit
        // screen's EditPhotoEvent to arrive.
        EventBus.getDefault().register(this);
        final Bundle arguments = getArguments();
        imgList = arguments.getStringArrayList("imgList");
        isOriginal = arguments.getBoolean("isOriginal");
        ParcelableObject parcelableObject = arguments.getParcelable("parcelableObject");
        viewMap = parcelableObject.getStringViewMap();
        mapTemp = parcelableObject.getIntegerBooleanMap();

        // initData must run first, because events uses viewPager, checkBox, fasong and tvEdit
        // looked up there.
        initData();
        events();
        return view;
    }


    private void initData() {
        number = imgList.size();
        viewPager = (ImageViewPager) view.findViewById(R.id.vp_image);
        // Keeps two pages on each side of the current one attached instead of rebuilding them on
        // every swipe.
        viewPager.setOffscreenPageLimit(2);
        fasong = (Button) view.findViewById(R.id.tupianFasong);
        tvEdit = (TextView) view.findViewById(R.id.tvEdit);
        checkBox = (CheckBox) view.findViewById(R.id.cbSelected);
        cbOriginalSelected = (CheckBox) view.findViewById(R.id.cbOriginalSelected);
        // Example: with positions 0 and 2 selected the button reads 发送(2/2); with none it is
        // disabled and greyed.
        int sureSendPicture = sureSendPicture();
        if (sureSendPicture == 0) {
            fasong.setText("发送");
            fasong.setEnabled(false);
            fasong.setBackgroundResource(R.drawable.btn_style5);
            fasong.setTextColor(getActivity().getResources().getColor(R.color.darkgrey));
        } else {
            fasong.setText("发送(" + sureSendPicture + "/2)");
        }
        cbOriginalSelected.setChecked(isOriginal);
    }

    private void events() {
        TextView tvBack = (TextView) view.findViewById(R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        ImageView ivBack = (ImageView) view.findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                // Only the path part of the parsed URI is used, both for the image source and for
                // the rotation lookup.
                String uri = Uri.parse(imgList.get(position)).getPath();
                SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(getActivity());

                imageView.setImage(ImageSource.uri(uri));
                //设置旋转角度
                imageView.setRotation(ImageUtil.getRotateDegree(uri));

                // 第一页预览时同步勾选状态
                container.addView(imageView);
                // onPageSelected does not fire for the page shown first, so the current page takes
                // its checkbox state here. Pages rebuilt after notifyDataSetChanged pass through here
                // too.
                if (position == currentPage) {
                    // Unboxing mapTemp.get needs an entry for every page position. This setChecked
                    // is not a press, so the listener leaves mapTemp alone.
                    checkBox.setChecked(mapTemp.get(position));
                }
                return imageView;
            }

            @Override
            public int getCount() {
                return number;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                //防止notifyDataSetChanged() 无效
                return POSITION_NONE;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                currentPage = i;
                // Brings the checkbox in line with the stored state of the new page; neither
                // setChecked call is a press, so the listener does not write back to mapTemp.
                boolean has = mapTemp.get(i);
                checkBox.setChecked(true);
                if (!has) {
                    checkBox.setChecked(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user touches count; setChecked from page changes or page creation, and
                // performClick from the edit handler, pass through without changing the selection.
                if (buttonView.isPressed()) {
                    // 勾选时判断是否已经选满两张
                    if (isChecked && sureSendPicture() == 2) {
                        buttonView.setChecked(false);
                        Toast.makeText(getActivity(), "最多选择2张", Toast.LENGTH_LONG).show();
                        return;
                    }
                    checkboxChanged(isChecked);
                }
            }
        });

        fasong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPicture();
            }
        });

        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result arrives later in editCompleteEvent, which applies it to currentPage,
                // so that must still be the edited page.
                if (imgList != null && imgList.size() > 0) {
                    String currentImgPath = imgList.get(currentPage);
                    Uri imageUri = Uri.fromFile(new File(currentImgPath));
                    Intent intent = new Intent(getActivity(), IMGEditActivity.class);
                    intent.putExtra("IMAGE_URI", imageUri);
                    intent.putExtra("isPhotograph", false);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Counts entries of mapTemp set to true; keys are positions, so each page counts at most once.
     */
    private int sureSendPicture() {
        int count = 0;
        Set<Integer> integers = mapTemp.keySet();
        for (int i : integers) {
            boolean has = mapTemp.get(i);
            if (has) {
                count++;
            }
        }
        return count;
    }


    /**
     * Stores the new state for the current page, then recounts and restyles the send button: zero
     * disables it with the grey style, otherwise it is enabled and shows the count out of 2.
     */
    private void checkboxChanged(boolean isChecked) {
        boolean has = mapTemp.get(currentPage);
        if (isChecked) {
            if (!has) {
                mapTemp.put(currentPage, true);
            }
        } else {
            if (has) {
                mapTemp.put(currentPage, false);
            }
        }
        int count = 0;
        Set<Integer> integers = mapTemp.keySet();
        for (int i : integers) {
            boolean has2 = mapTemp.get(i);
            if (has2) {
                count++;
            }
        }
        if (count == 0) {
            fasong.setText("发送");
            fasong.setEnabled(false);
            fasong.setBackgroundResource(R.drawable.btn_style5);
            fasong.setTextColor(getActivity().getResources().getColor(R.color.darkgrey));
        } else {
            fasong.setText("发送(" + count + "/2)");
            fasong.setEnabled(true);
            fasong.setBackgroundResource(R.drawable.btn_style4);
            fasong.setTextColor(getActivity().getResources().getColor(R.color.white));
        }
    }

    private void sendPicture() {
        // The dialog is dismissed first; the upload events are built afterwards from the fields
        // the fragment still holds.
        EventBus.getDefault().post(new FragmentDismissEvent());
        dismiss();

        // map是选中状态
        // noChoice是没有选中元素的下标
        List<Integer> noChoice = new ArrayList<>();
        Set<Integer> integers = mapTemp.keySet();
        for (int i : integers) {
            boolean has = mapTemp.get(i);
            if (!has) {
                if (!noChoice.contains(i)) {
                    noChoice.add(i);
                }
            }
        }

        QunfaAdapter instance = QunfaAdapter.getInstance();
        long friendUserId = instance.getFriendUserId();
        long groupId = instance.getGroupId();

        try {
            for (int i = 0; i < imgList.size(); i++) {
                // Only positions stored as false are skipped. Example: with {0:true, 1:false,
                // 2:true} and three paths, uploads are posted for paths 0 and 2.
                if (!noChoice.contains(i)) {
                    String listBean = imgList.get(i);
                    // 通知adapter 发送图片消息
                    QunfaUploadFileToOssEvent qunfaUploadFileToOssEvent = new QunfaUploadFileToOssEvent();
                    qunfaUploadFileToOssEvent.content = listBean;
                    qunfaUploadFileToOssEvent.userIdTo = friendUserId;
                    qunfaUploadFileToOssEvent.groupId = groupId;
                    qunfaUploadFileToOssEvent.type = 3;
                    // The original-quality choice is read from the checkbox at send time, not from
                    // the argument it started with.
                    qunfaUploadFileToOssEvent.hasOrigin = cbOriginalSelected.isChecked();
                    qunfaUploadFileToOssEvent.filePath = listBean;
                    qunfaUploadFileToOssEvent.isUpload = true;
                    // Each image gets its own receiptId from a random UUID.
                    qunfaUploadFileToOssEvent.receiptId = UUID.randomUUID().toString();
                    qunfaUploadFileToOssEvent.isUpload = true;
                    EventBus.getDefault().post(qunfaUploadFileToOssEvent);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the current state to the caller without uploading: selection, views and renamed
     * paths through editCompleteNotifyAdapter, then the original flag.
     */
    private void back() {
        dismiss();
        editCompleteNotifyAdapter();
        OriginalPictureCheckedEvent originalPictureCheckedEvent = new OriginalPictureCheckedEvent();
        originalPictureCheckedEvent.isOriginal = cbOriginalSelected.isChecked();
        EventBus.getDefault().post(originalPictureCheckedEvent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this the fragment no longer receives EditPhotoEvent or any other event.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void editCompleteEvent(EditPhotoEvent editPhotoEvent) {
        // Edits started after taking a photo use the same event type and are left to other
        // receivers.
        if (editPhotoEvent.isPhotograph) {
            // 这是拍照后编辑的 此处收到不作处理
            return;
        }
        // 如果 checkBox没选中 就选中
        if (sureSendPicture() < 2) {
            mapTemp.put(currentPage, true);
        }
        // performClick toggles the box on without a press, so the listener skips it;
        // checkboxChanged(true) then stores the state and refreshes the send button.
        if (mapTemp.get(currentPage) && !checkBox.isChecked()) {
            checkBox.performClick();
            checkboxChanged(true);
        }

        String newImagePath = editPhotoEvent.imageUri;
        String imagePath = imgList.get(currentPage);
        // The new path goes into the same position, so the position keys of mapTemp still match;
        // the notify call rebuilds pages through POSITION_NONE.
        imgList.set(currentPage, newImagePath);
        viewPager.getAdapter().notifyDataSetChanged();

        // viewMap 也需要改变
        View view1 = viewMap.get(imagePath);
        if (view1 != null) {
            viewMap.put(newImagePath, view1);
            viewMap.remove(imagePath);
        }
        editCompleteMap(imagePath, newImagePath);
        editCompleteNotifyAdapter();
    }

    /**
     * Keeps the first mapping recorded for an old path. Example: editing A into B and then that
     * page again gives A→B and B→C, since the second edit's old path is B.
     */
    private void editCompleteMap(String imagePath, String newImagePath) {
        // 本来没有才添加 否则会丢失最初版本
        if (!oldNewImagePathMap.containsKey(imagePath)) {
            oldNewImagePathMap.put(imagePath, newImagePath);
        }
    }

    /**
     * Builds one PreviewPicture per position in mapTemp with the page's current path, its View
     * from viewMap (null if none is stored) and its selection flag; each key must be a valid index
     * into imgList.
     */
    private void editCompleteNotifyAdapter() {
        // 通知adapter更新view
        List<PreviewPicture> list = new ArrayList<>();
        Set<Integer> integers = mapTemp.keySet();
        for (int i : integers) {
            String imagePath = imgList.get(i);
            View view = viewMap.get(imagePath);
            PreviewPicture previewPicture = new PreviewPicture();
            previewPicture.setView(view);
            previewPicture.setPath(imagePath);
            previewPicture.setSelected(mapTemp.get(i));
            list.add(previewPicture);
        }

        ViewCallOnClickEvent viewCallOnClickEvent = new ViewCallOnClickEvent();
        viewCallOnClickEvent.list = list;
        viewCallOnClickEvent.oldNewImagePathMap = oldNewImagePathMap;
        EventBus.getDefault().post(viewCallOnClickEvent);
    }

}
