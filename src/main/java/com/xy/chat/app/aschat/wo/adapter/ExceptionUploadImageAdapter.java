/*
 * Lists every image path found in MediaStore's external images as a checkable thumbnail and keeps
 * the checked paths in the public pathList, up to 3. init clears both lists, reloads the paths
 * through getPictures and refreshes the view. getView loads each thumbnail with Glide, bound to
 * dialogFragment, and restores the checked state and tint from pathList. The click listener adds
 * or removes the path and sets or clears the tint.
 */
package com.xy.chat.app.aschat.wo.adapter;

import android.app.DialogFragment;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExceptionUploadImageAdapter extends BaseAdapter {
    private DialogFragment dialogFragment;
    /**
     * Every image file path from the last getPictures call, in cursor order; the rows are indexed
     * by this list.
     */
    private List<String> paths = new ArrayList<>();
    /**
     * Selected paths, at most 3, which callers read directly because the field is public.
     */
    public List<String> pathList = new ArrayList<>();

    public ExceptionUploadImageAdapter(DialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    public void init() {
        if (paths != null && paths.size() > 0) {
            paths.clear();
        }

        if (pathList != null && pathList.size() > 0) {
            pathList.clear();
        }

        // getPictures only appends, so the lists are cleared first to avoid duplicate entries.
        getPictures();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int i) {
        return paths.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id.
        return i;
    }
    /*
     *@description 筛选，显示本地图片
     *
     */

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new view is inflated for every position and any recycled view is ignored, so the
        // checkbox and tint always start unset.
        View viewTemp = ApplicationContext.getCurrentActivity().getLayoutInflater().inflate(R.layout.wo_exception_upload_image_item, null);
        ImageView imageViewPicture = (ImageView) viewTemp.findViewById(R.id.imageViewPicture);
        Uri u = Uri.parse(paths.get(i));
        // The stored path goes through Uri.parse and getPath and is then wrapped as a file Uri for
        // Glide.
        Uri uri = Uri.fromFile(new File(u.getPath()));

        Glide.with(dialogFragment).load(uri).into(imageViewPicture);

        CheckBox checkBoxPicture = (CheckBox) viewTemp.findViewById(R.id.checkBoxPicture);
        // Keeps the checkbox drawn above the thumbnail so it can be tapped.
        checkBoxPicture.bringToFront();
        if (pathList.contains(paths.get(i))) {
            checkBoxPicture.setChecked(true);
            imageViewPicture.setColorFilter(ApplicationContext.getCurrentActivity().getResources().getColor(R.color.translucent));
        }
        imageViewPicture.setTag(R.id.tag_picture_path, paths.get(i));
        // The checkbox's tag points to its image view, and the image view's tag holds the path, so
        // the listener can reach both from the clicked checkbox.
        checkBoxPicture.setTag(imageViewPicture);
        checkBoxPicture.setOnClickListener(pictureClickListener);
        return viewTemp;
    }

    private View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked view is the checkbox itself, and findViewById on a view with a matching
            // id returns that view.
            CheckBox checkBoxPicture = (CheckBox) view.findViewById(R.id.checkBoxPicture);
            ImageView imageViewSource = (ImageView) checkBoxPicture.getTag();
            String picturePath = (String) imageViewSource.getTag(R.id.tag_picture_path);

            if (checkBoxPicture.isChecked()) {
                // With 3 already chosen, a fourth check is undone and a toast says "最多选择3张" (at
                // most 3 pictures); the cap is checked before the duplicate test.
                if (pathList.size() == 3) {
                    checkBoxPicture.setChecked(false);
                    Toast.makeText(ApplicationContext.getCurrentActivity(), "最多选择3张", Toast.LENGTH_LONG).show();
                    return;
                }
                if (!pathList.contains(picturePath)) {
                    pathList.add(picturePath);
                    imageViewSource.setColorFilter(ApplicationContext.getCurrentActivity().getResources().getColor(R.color.translucent));
                }
            } else {
                if (pathList.contains(picturePath)) {
                    pathList.remove(picturePath);
                    imageViewSource.setColorFilter(null);
                }
            }
        }
    };

    public void getPictures() {
        Cursor cursor = ApplicationContext.getCurrentActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            // Reads the DATA column, which holds the file path of each image.
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            paths.add(path);
        }
        cursor.close();
    }
}
