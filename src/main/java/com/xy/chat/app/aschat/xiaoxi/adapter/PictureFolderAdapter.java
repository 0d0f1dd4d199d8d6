/*
 * Lists picture folders as plain text rows built in code, with no layout file. Each row shows the
 * folder name, its image count, and a check mark when the name equals currentFolderName. The list
 * and the current name are fixed at construction, and init only asks the list view to redraw.
 */
package com.xy.chat.app.aschat.xiaoxi.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.xiaoxi.bean.Folder;

import java.util.List;

/**
 * 相册列表：每行显示相册名与图片数，当前相册带勾；行内 tvFolderName 的tag是该行的相册。
 */
public class PictureFolderAdapter extends BaseAdapter {
    private List<Folder> folders;
    private String currentFolderName;

    public PictureFolderAdapter(List<Folder> folders, String currentFolderName) {
        this.folders = folders;
        this.currentFolderName = currentFolderName;
    }

    /** Shows the folders handed to the constructor. */
    public void init() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of failing.
        return folders == null ? 0 : folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row, not the folder, if the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(parent.getContext());
            // The fixed id lets code that holds the row find it as tvFolderName.
            row.setId(R.id.tvFolderName);
            // 16 dp converted to pixels for the screen density, e.g. 32 px at density 2.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, parent.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setTextColor(Color.BLACK);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Folder folder = folders.get(position);
        // A folder with a null image list counts as 0.
        int count = folder.getImages() == null ? 0 : folder.getImages().size();
        boolean current = folder.getName() != null && folder.getName().equals(currentFolderName);
        // For example, a current folder named Camera with 12 images reads Camera (12) followed by
        // the check mark.
        row.setText(folder.getName() + " (" + count + ")" + (current ? "  ✓" : ""));
        // The tag carries the folder, so a click handler can read it from the row.
        row.setTag(folder);
        return row;
    }
}
