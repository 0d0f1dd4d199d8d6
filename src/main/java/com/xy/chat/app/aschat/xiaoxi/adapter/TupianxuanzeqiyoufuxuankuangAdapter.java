/*
 * Backs a grid of local images in a picker dialog, where each cell has a thumbnail and a check
 * button, and keeps the selected paths in pathList with at most nine added by tapping. Tapping a
 * check button toggles that image, updates its grey filter and background, and posts a
 * SelectPhotoEvent with the current count. Tapping a thumbnail posts an ImagePreviewEvent carrying
 * that view. Before a preview opens, createPictureIsSendMap moves the tapped image to the front of
 * pathList; afterwards update applies edited paths and the preview's selection results. The
 * listeners find their image and button through view tags that getView sets.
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

public class TupianxuanzeqiyoufuxuankuangAdapter extends BaseAdapter {

    private DialogFragment dialogFragment;
    /**
     * The adapter's own list: setData copies the caller's items into it rather than keeping the
     * caller's list.
     */
    private List<Image> imageList = new ArrayList<Image>();
    // 选中状态的图片路径
    public List<String> pathList = new ArrayList<String>();
    // key->path
    public Map<String,View> mapTemp = new HashMap<String,View>();
    // 记录哪张图片选中状态发生了改变
    public Map<Integer,Boolean> pictureIsSendMap = new HashMap<Integer,Boolean>();

    /**
     * The fragment is used only as the Glide lifecycle owner when thumbnails load in getView.
     */
    public TupianxuanzeqiyoufuxuankuangAdapter(DialogFragment dialogFragment){
        this.dialogFragment = dialogFragment;
    }

    /**
     * 设置数据，并且初始化下
     * @param listData
     */
    public void setData(List<Image> listData) {
        // Replacing the images also clears pathList, so no earlier selection carries over to the
        // new data.
        imageList.clear();
        if(listData != null && listData.size() > 0){
            imageList.addAll(listData);
        }
        if(pathList != null && pathList.size() > 0){
            pathList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * 当选择选中后，取消选中  选中时，对这张图片搞个灰色区域
     */
    private View.OnClickListener checkBoxClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            if (!MultipleClickUtils.isMultiple2(300)) {
                return;
            }
            // The check button holds its thumbnail under tag_picture, and the thumbnail holds its
            // Image under tag_picture_path, both set in getView.
            ImageView imageView = (ImageView)view.getTag(R.id.tag_picture);
            String path = ((Image)imageView.getTag(R.id.tag_picture_path)).getPath();
            //已经是选择状态，则取消
            boolean check = true;
            if(view.getTag(R.id.tag_picture_check) != null){
                Boolean isCheck = (Boolean)view.getTag(R.id.tag_picture_check);
                check = !isCheck.booleanValue();
            }
            if(check){
                //增加  最多选9张
                if(pathList.size() >= 9){
                    Toast.makeText(ApplicationContext.getCurrentActivity(), "最多选择9张", Toast.LENGTH_LONG).show();
                    return;
                }
                if(!pathList.contains(path)){
                    pathList.add(path);
                }
                // 对图片搞个灰色区域
                imageView.setColorFilter(ApplicationContext.getCurrentActivity().getResources().getColor(R.color.translucent));
                view.setBackgroundResource(R.drawable.checkbox_checked);
                check(view, path);
            }else{
                if(pathList.contains(path)){
                    pathList.remove(path);
                    // 对图片搞个灰色区域  去掉
                    imageView.setColorFilter(null);
                }
                view.setBackgroundResource(R.drawable.checkbox_none);
                // uncheck removes the path from pathList again; removing an absent path changes
                // nothing.
                uncheck(view, path);
            }


            // Posted after either branch, so listeners get the new size, for example 3 after a
            // third image is selected.
            SelectPhotoEvent sp = new SelectPhotoEvent();
            sp.number = pathList.size();
            EventBus.getDefault().post(sp);
        }
    };

    /**
     * 选中
     * @param view
     * @param path
     */
    private void check(View view,String path){
        // Along with the tag, mapTemp maps each selected path to the check button last used for
        // it.
        view.setTag(R.id.tag_picture_check, true);
        if(!mapTemp.containsKey(path)){
            mapTemp.put(path,view);
        }
    }
    /**
     * 取消选中
     * @param view
     * @param path
     */
    private void uncheck(View view,String path){
        view.setTag(R.id.tag_picture_check, false);
        if(mapTemp.containsKey(path)){
            mapTemp.remove(path);
        }
        pathList.remove(path);
    }

    /**
     * 点击预览
     */
    private View.OnClickListener yulanListenter = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            if (!MultipleClickUtils.isMultiple()) {
                return;
            }
            // The tapped thumbnail travels with the event; its tags give createPictureIsSendMap
            // the Image and the matching check button.
            ImagePreviewEvent ipe = new ImagePreviewEvent();
            ipe.view = view;
            EventBus.getDefault().post(ipe);
        }
    };


    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public Object getItem(int i) {
        return imageList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View convertView = null;
        CacheHolder viewCatch = null;
        // A new cell gets a CacheHolder as its tag, and a recycled cell reuses its holder. Because
        // a cell can be recycled for another position, every tag, listener and filter below is set
        // again on each call.
        if (view == null) {
            viewCatch = new CacheHolder();
            convertView = ApplicationContext.getCurrentActivity().getLayoutInflater().inflate(R.layout.tupianxuanzeqiyoufuxuankuang_item, null);
            viewCatch.imageViewPicture = (ImageView) convertView.findViewById(R.id.imageViewPicture);
            viewCatch.imageButtonCheck = (ImageButton) convertView.findViewById(R.id.checkBoxPicture);
            convertView.setTag(viewCatch);
        } else {
            viewCatch = (CacheHolder)view.getTag();
            convertView = view;
        }

        Image image = imageList.get(i);
        String path = image.getPath();

        // 设置图片
        Uri imageUri = Uri.fromFile(new File(path));
        // The thumbnail is loaded from the file path through a file Uri.
        Glide.with(dialogFragment).load(imageUri).into(viewCatch.imageViewPicture);

        //点击图片预览
        viewCatch.imageViewPicture.setTag(R.id.tag_picture_path, image);//绑下图片路径
        viewCatch.imageViewPicture.setTag(R.id.tag_pictureCheckbox, viewCatch.imageButtonCheck);//绑下图片对应的checkbox
        viewCatch.imageViewPicture.setOnClickListener(yulanListenter);

        // 设置选中按钮(图片右上角那个不规则）
        viewCatch.imageButtonCheck.bringToFront();
        // The button sits above the thumbnail and points to it, so the click listener can grey or
        // clear that image.
        viewCatch.imageButtonCheck.setTag(R.id.tag_picture, viewCatch.imageViewPicture);  //绑下图片
        viewCatch.imageButtonCheck.setOnClickListener(checkBoxClickListener);
        // 被选中，则变色
        if(pathList.contains(path)){
            // The state comes only from pathList, so a recycled cell never shows another image's
            // selection.
            viewCatch.imageButtonCheck.setBackgroundResource(R.drawable.checkbox_checked);
            viewCatch.imageButtonCheck.setTag(R.id.tag_picture_check, true);
            //对图片搞个灰色区域
            viewCatch.imageViewPicture.setColorFilter(ApplicationContext.getCurrentActivity().getResources().getColor(R.color.translucent));
        }else{
            viewCatch.imageButtonCheck.setBackgroundResource(R.drawable.checkbox_none);
            viewCatch.imageButtonCheck.setTag(R.id.tag_picture_check, false);
            //对图片搞个灰色区域
            viewCatch.imageViewPicture.setColorFilter(null);
        }
        return convertView;
    }

    /**
     * Holds a cell's two views so that getView does not look them up again on reuse.
     */
    public class CacheHolder{
        public ImageButton imageButtonCheck;
        public ImageView imageViewPicture;
    }

    /**
     * The path tapped for preview while it was not selected. update renames it after edits and
     * then drops or confirms it.
     */
    private String lastUnselectedPath = null;

    /**
     * 初始化pictureIsSendMap
     * 若选择了某张未选的图片,false
     * 否则都为true
     */
    public void createPictureIsSendMap(View selectedImageView){
        // Example: pathList [a,b] and an unselected c tapped gives [c,a,b] with
        // {0:false,1:true,2:true}. A selected b tapped gives [b,a], all true. A null view keeps
        // the current order, all true.
        pictureIsSendMap.clear();
        lastUnselectedPath = null;

        boolean first = false;
        if(selectedImageView != null){
            String selectedPath = ((Image)selectedImageView.getTag(R.id.tag_picture_path)).getPath();
            // 如果为选中按钮，则把该按钮对应的图片放到最前，false
            if(!pathList.contains(selectedPath)){
                View checkbox = (View)selectedImageView.getTag(R.id.tag_pictureCheckbox);
                // The unselected image's button is recorded so that a later check in update can
                // mark it.
                mapTemp.put(selectedPath, checkbox);
                first = true;
                lastUnselectedPath = selectedPath;          //多处逻辑中要用
            }else{
                pathList.remove(selectedPath);
            }
            // Either way, the tapped path ends up at index 0.
            pathList.add(0, selectedPath);
        }

        for (int j = 0; j < pathList.size(); j++) {
            if (first != false && j == 0) {
                pictureIsSendMap.put(j, false);
            } else {
                pictureIsSendMap.put(j, true);
            }
        }
    }


    /**
     * map holds old path to new path for images edited in preview; pps holds each previewed
     * image's button, path and final selection.
     */
    public void update(List<PreviewPicture> pps, Map<String,String> map){

        //  1.把编辑过的图片更新了
        if(map != null && map.size() > 0){
            for (String oldP : map.keySet()) {
                String newP = map.get(oldP);

                //  newP  修改第一张时   记录刚才选中的图片，预览页面需要做数据与画面的处理
                if(lastUnselectedPath != null && oldP.equals(lastUnselectedPath)){
                    lastUnselectedPath = newP;
                }

                // Every occurrence is replaced in both pathList and imageList, so getView then
                // loads the edited file.
                for (int j = 0; j < pathList.size(); j++) {
                    String p = pathList.get(j);
                    if(oldP.equals(p)){
                        pathList.set(j, newP);
                    }
                }

                //  3.把之前选中的图片状态更新了   更新Data
                for (int j = 0; j < imageList.size(); j++) {
                    Image element = imageList.get(j);
                    if(element.getPath().equals(oldP)){
                        element.setPath(newP);
                    }
                }
            }

        }


        //2.把图片选中状态更新了，ps: 若省略，第一张图对，但是其他的就看不到选中状态了
        if(pps != null && pps.size() > 0){
            for (PreviewPicture pp: pps) {
                View imagebuttonCheck = pp.getView();
                String path = pp.getPath();
                boolean isSelected = pp.isSelected();

                // 4.选择了未选中页上的第一张图，会拿刚才的那个按钮进行覆盖
                if(!StringUtils.isBlank(lastUnselectedPath) && lastUnselectedPath.equals(path) && isSelected == false){
                    pictureIsSendMap.remove(new Integer(0));
                    // The int argument removes by index, not by value.
                    pathList.remove(0);
                }else if(!StringUtils.isBlank(lastUnselectedPath) && lastUnselectedPath.equals(path) && isSelected == true){
                    // Confirms the newly chosen image: its path is already at index 0, so only the
                    // tag and mapTemp entry are set.
                    check(imagebuttonCheck, path);
                }else if(!isSelected){
                    // Other images deselected in preview lose their tag, their mapTemp entry and
                    // their pathList entry; selected ones stay unchanged.
                    uncheck(imagebuttonCheck, path);
                }

                //从预览退出，若刚选中了一张，数据已变，刷新下本页
                notifyDataSetChanged();

                // The refresh and event run once per PreviewPicture inside the loop, so n entries
                // post n counts, the last being the final size.
                SelectPhotoEvent sp = new SelectPhotoEvent();
                sp.number = pathList.size();
                EventBus.getDefault().post(sp);
            }
        }
    }
}
