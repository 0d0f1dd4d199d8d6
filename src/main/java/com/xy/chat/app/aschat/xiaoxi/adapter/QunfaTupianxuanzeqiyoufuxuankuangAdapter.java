/*
 * Backs a grid of local images where each cell has a check button, and keeps up to two selected
 * paths in pathList. getView binds each cell and tags the picture and its button with each other,
 * so the two click listeners can find the path and the partner view. Selection state is redrawn
 * from pathList on every bind, so recycled cells show the right state. Tapping a picture only
 * posts an ImagePreviewEvent. The host is then expected to call createPictureIsSendMap before the
 * preview and update after it, and both methods share lastUnselectedPath. Each selection change
 * posts a SelectPhotoEvent with the current count.
 */
package com.xy.chat.app.aschat.xiaoxi.adapter;

import android.app.DialogFragment;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.util.MultipleClickUtils;
import com.xy.chat.app.aschat.xiaoxi.bean.Image;
import com.xy.chat.app.aschat.xiaoxi.bean.PreviewPicture;
import com.xy.chat.app.aschat.xiaoxi.eventBus.ImagePreviewEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.SelectPhotoEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;

// 群发图片选择器（带复选框）
public class QunfaTupianxuanzeqiyoufuxuankuangAdapter extends BaseAdapter {

    /**
     * Items shown in the grid. setData replaces them wholesale, and update may rewrite their paths
     * in place.
     */
    private List<Image> imageList = new ArrayList<>(); // 数据源


    private DialogFragment dialogFragment;

    /**
     * The check button keeps this at two paths at most, but createPictureIsSendMap can put a
     * third, unselected path at index 0 while a preview is open.
     */
    public List<String> pathList = new ArrayList<>(); // 被选中的图片本地路径

    /**
     * Maps each path checked through check() or createPictureIsSendMap to its check button view;
     * uncheck drops the entry.
     */
    public Map<String, View> mapTemp = new HashMap<>();

    /**
     * Maps an index in pathList to whether that entry counts as selected. createPictureIsSendMap
     * rebuilds it, and only index 0 can be false.
     */
    public Map<Integer, Boolean> pictureIsSendMap = new HashMap<>();



    public QunfaTupianxuanzeqiyoufuxuankuangAdapter(DialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    /**
     * 设置数据，并清空已选中的图片
     * @param images    图片列表
     */
    public void setData(List<Image> images) {
        // The old selection is cleared as well, so paths from the previous list cannot carry over
        // into the new one.
        imageList.clear();

        if(images != null && images.size() > 0) {
            imageList.addAll(images);
        }

        if(pathList != null && pathList.size() > 0) {
            pathList.clear();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public Object getItem(int position) {
        return imageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class CacheHolder {
        public ImageView imageViewPicture;
        public ImageButton imageButtonCheck;
    }


    /**
     * 点击选择框  选择或取消图片
     */
    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click is ignored unless MultipleClickUtils.isMultiple2(300) returns true.
            if(!MultipleClickUtils.isMultiple2(300)) {
                return;
            }

            ImageView imageViewPicture = (ImageView) v.getTag(R.id.tag_picture);

            String path = (String) imageViewPicture.getTag(R.id.tag_picture_path);

            // A button with no check tag has never been bound as checked, so the first tap
            // selects. Example: a tag of false gives isCheck true, and a tag of true gives false.
            boolean isCheck = true;
            if(v.getTag(R.id.tag_picture_check) != null) {
                isCheck = !(boolean) v.getTag(R.id.tag_picture_check);
            }

            if(isCheck) {
                // The limit applies only to selecting. With two paths chosen, a third tap shows
                // the toast and changes nothing, while unchecking is always allowed.
                if(pathList.size() >= 2) {
                    Toast.makeText(ApplicationContext.getCurrentActivity(), "最多选择2张", Toast.LENGTH_LONG).show();
                    return;
                }
                if(!pathList.contains(path)) {
                    pathList.add(path);
                }

                imageViewPicture.setColorFilter(ApplicationContext.getCurrentActivity().getResources().getColor(R.color.translucent));


                v.setBackgroundResource(R.drawable.checkbox_checked);

                check(v, path);
            }else {
                if(pathList.contains(path)) {
                    pathList.remove(path);

                    imageViewPicture.setColorFilter(null);
                }

                v.setBackgroundResource(R.drawable.checkbox_none);

                uncheck(v, path);
            }

            // Posted after both branches so listeners can update a counter; number is between 0
            // and 2 here.
            SelectPhotoEvent selectPhotoEvent = new SelectPhotoEvent();
            selectPhotoEvent.number = pathList.size();
            EventBus.getDefault().post(selectPhotoEvent);
        }
    };


    /**
     * 预览图片
     */
    private View.OnClickListener yulanListenter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!MultipleClickUtils.isMultiple()) {
                return;
            }

            // The event carries the tapped ImageView, whose tags hold the path and the check
            // button that createPictureIsSendMap reads.
            ImagePreviewEvent imagePreviewEvent = new ImagePreviewEvent();
            imagePreviewEvent.view = v;
            EventBus.getDefault().post(imagePreviewEvent);
        }
    };


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CacheHolder cacheHolder;
        if(convertView == null) {
            cacheHolder = new CacheHolder();

            convertView = ApplicationContext.getCurrentActivity().getLayoutInflater().inflate(R.layout.tupianxuanzeqiyoufuxuankuang_item, null);

            cacheHolder.imageViewPicture = convertView.findViewById(R.id.imageViewPicture);

            cacheHolder.imageButtonCheck = convertView.findViewById(R.id.checkBoxPicture);

            convertView.setTag(cacheHolder);
        }else {
            cacheHolder = (CacheHolder) convertView.getTag();
        }


        Image image = imageList.get(position);
        // Glide框架


        // 转换为File类型
        File file = new File(image.getPath());

        // 转换为uri
        Uri uri = Uri.fromFile(file);

        Glide.with(this.dialogFragment)
                .load(uri) //传入Uri对象
                .into(cacheHolder.imageViewPicture);

        // Tags are reset on every bind because convertView may come from another position, and the
        // listeners rely on them to find the current path and partner view.
        cacheHolder.imageViewPicture.setTag(R.id.tag_picture_path, image.getPath());
        cacheHolder.imageViewPicture.setTag(R.id.tag_pictureCheckbox, cacheHolder.imageButtonCheck);
        cacheHolder.imageViewPicture.setOnClickListener(yulanListenter);

        // Raises the button above the picture in its parent so it draws on top and can take taps.
        cacheHolder.imageButtonCheck.bringToFront();
        cacheHolder.imageButtonCheck.setTag(R.id.tag_picture, cacheHolder.imageViewPicture);
        cacheHolder.imageButtonCheck.setOnClickListener(checkClickListener);

        // Check state, button background and tint all come from pathList, so a recycled cell never
        // shows the previous item's selection.
        if(pathList.contains(image.getPath())) {

            cacheHolder.imageButtonCheck.setBackgroundResource(R.drawable.checkbox_checked);

            cacheHolder.imageButtonCheck.setTag(R.id.tag_picture_check, true);


            cacheHolder.imageViewPicture.setColorFilter(ApplicationContext.getCurrentActivity().getResources().getColor(R.color.translucent));
        }else {

            cacheHolder.imageButtonCheck.setBackgroundResource(R.drawable.checkbox_none);

            cacheHolder.imageButtonCheck.setTag(R.id.tag_picture_check, false);

            cacheHolder.imageViewPicture.setColorFilter(null);
        }

        return convertView;
    }


    /**
     * Marks the button as checked for the next toggle and records it in mapTemp; it leaves
     * pathList unchanged.
     */
    private void check(View checkButton, String path) {
            checkButton.setTag(R.id.tag_picture_check, true);

            if(!mapTemp.containsKey(path)) {
                mapTemp.put(path, checkButton);
            }
    }


    /**
     * Removes the path from both pathList and mapTemp, so callers need not remove it themselves.
     */
    private void uncheck(View checkButton, String path) {
            checkButton.setTag(R.id.tag_picture_check, false);

            if(mapTemp.containsKey(path)) {
                mapTemp.remove(path);
            }

            pathList.remove(path);
    }


    private String lastUnselectedPath = null;
    /**
     * Prepares pathList for a preview started from picture v by moving or inserting the tapped
     * path at index 0. Example: with pathList [a, b], tapping c gives [c, a, b] and the map
     * {0:false, 1:true, 2:true}; tapping b gives [b, a] with all entries true. A null v keeps the
     * order and marks every entry true. lastUnselectedPath remembers c so that update can later
     * drop it or keep it.
     */
    public void createPictureIsSendMap(View v) {
        pictureIsSendMap.clear();

        lastUnselectedPath = null;
        boolean isNewPath = false;
        if(v != null) {
            String path = (String) v.getTag(R.id.tag_picture_path);
            if(!pathList.contains(path)) {
                View checkBox = (View) v.getTag(R.id.tag_pictureCheckbox);
                mapTemp.put(path, checkBox);
                isNewPath = true;
                lastUnselectedPath = path;
            }
            else {
                pathList.remove(path);
                isNewPath = false;
            }


            pathList.add(0, path);
        }

        for(int i = 0; i < pathList.size(); i ++) {
            if(isNewPath && i == 0) {
                pictureIsSendMap.put(i, false);

            }else {

                pictureIsSendMap.put(i, true);
            }
        }
    }


    public void update(List<PreviewPicture> previewPictureAlbumList, Map<String, String> changedPath) {


        // 处理修改路径
        if(changedPath != null && changedPath.size() > 0) {
            // Each rename is applied to lastUnselectedPath, pathList and imageList alike, so later
            // path comparisons match the new files.
            for(String key: changedPath.keySet()) {
                String newPath = changedPath.get(key);
                if(lastUnselectedPath != null && key.equals(lastUnselectedPath)) {
                    lastUnselectedPath = newPath;
                }

                for(int i = 0; i < pathList.size(); i ++) {
                    String path = pathList.get(i);
                    if(key.equals(path)) {
                        pathList.set(i, newPath);
                    }
                }

                for(int index = 0; index < imageList.size(); index ++) {
                    Image image = imageList.get(index);
                    if(image.getPath().equals(key)) {
                        image.setPath(newPath);
                    }
                }
            }
        }


        if(previewPictureAlbumList == null || previewPictureAlbumList.size() <= 0) {
            return;
        }


        // Each preview entry is reconciled against the temporary front entry. If it is that path
        // and was left unselected, index 0 is dropped; if it was selected, it is kept and checked.
        // Any other unselected entry is unchecked.
        for (PreviewPicture previewPicture: previewPictureAlbumList) {
            View view = previewPicture.getView();
            String path = previewPicture.getPath();
            boolean isSelected = previewPicture.isSelected();

            if(!StringUtils.isBlank(lastUnselectedPath) && lastUnselectedPath.equals(path) && !isSelected) { // 当前操作最后一项未选中
                pictureIsSendMap.remove(new Integer(0));
                pathList.remove(0);
            }
            else if(!StringUtils.isBlank(lastUnselectedPath) && lastUnselectedPath.equals(path) && isSelected) { // 当前操作最后一项选中
                check(view, path);
            }
            else {
                if(!isSelected) { // 其它项未选中
                    uncheck(view, path);
                }
            }

            // Runs once per entry, so the grid refresh and the count event repeat for each preview
            // picture.
            notifyDataSetChanged();
            SelectPhotoEvent selectPhotoEvent = new SelectPhotoEvent();
            selectPhotoEvent.number = pathList.size();
            EventBus.getDefault().post(selectPhotoEvent);
        }
    }

}
