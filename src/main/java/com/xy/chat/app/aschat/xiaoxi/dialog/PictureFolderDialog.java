/*
 * Full-screen bottom sheet that lists picture folders and reports the one the user picks. The
 * folder list and current folder name given to the constructor feed a PictureFolderAdapter.
 * Tapping a row closes the sheet and posts a RefreshPicturesAdapterEvent carrying that row's
 * Folder on the default EventBus, so a subscriber can refresh its pictures.
 */
package com.xy.chat.app.aschat.xiaoxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.xiaoxi.adapter.PictureFolderAdapter;
import com.xy.chat.app.aschat.xiaoxi.bean.Folder;
import com.xy.chat.app.aschat.xiaoxi.eventBus.RefreshPicturesAdapterEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PictureFolderDialog extends MatchParentBottomSheetDialog {
    private List<Folder> folderList;
    private PictureFolderAdapter pictureFolderAdapter;
    private ListView listView;
    /**
     * Handed to the adapter together with the list.
     */
    private String currentFolderName;

    public PictureFolderDialog(@NonNull Context context, List<Folder> folderList, String currentFolderName) {
        super(context);
        this.folderList = folderList;
        this.currentFolderName = currentFolderName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_folder_show);
        initAdapter();
    }


    private void initAdapter() {
        listView = (ListView) findViewById(R.id.folderList);
        pictureFolderAdapter = new PictureFolderAdapter(folderList, currentFolderName);
        listView.setAdapter(pictureFolderAdapter);
        // Called only after the adapter is attached to the ListView.
        pictureFolderAdapter.init();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                View folderNameView = view.findViewById(R.id.tvFolderName);
                // The Folder is read from the tag on the row's tvFolderName view, so the adapter
                // must set that tag on every row or this cast yields null.
                Folder folder = (Folder) folderNameView.getTag();
                RefreshPicturesAdapterEvent refreshPicturesAdapterEvent = new RefreshPicturesAdapterEvent();
                refreshPicturesAdapterEvent.folder = folder;
                EventBus.getDefault().post(refreshPicturesAdapterEvent);
            }
        });

    }

}
