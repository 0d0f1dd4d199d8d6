/*
 * Backs a grid of local videos followed by one extra cell for recording a new video. The last
 * position always shows the record cell. Tapping it, when no call is active and camera permission
 * is granted, opens the camera in video mode and passes the first returned file to the owning
 * ShipingXuanzeFragment. Video cells show a duration label and a thumbnail loaded by Glide. They
 * are tagged with their Video, which sets them apart from the untagged record cell.
 */
package com.xy.chat.app.aschat.xiaoxi.adapter;

import android.app.DialogFragment;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.garmerio.library.media.MediaSelectorManager;
import com.garmerio.library.media.config.DVCameraConfig;
import com.garmerio.library.media.enumtype.DVMediaType;
import com.garmerio.library.media.listener.OnSelectMediaListener;
import com.xy.chat.app.aschat.util.HHMMSSUtils;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.util.PermissionUtils;
import com.xy.chat.app.aschat.xiaoxi.bean.Video;
import com.xy.chat.app.aschat.xiaoxi.fragment.ShipingXuanzeFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class ShipingXuanzeAdapter extends BaseAdapter {

    private List<Video> datasource = new ArrayList<>(); // 数据源

    /**
     * Must be a ShipingXuanzeFragment, because the record callback casts it to that type; it also
     * scopes the Glide loads.
     */
    private DialogFragment dialogFragment;


    public ShipingXuanzeAdapter(DialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }


    View.OnClickListener videoRecordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Recording is refused while CallManager reports a call in progress.
            if (CallManager.getInstance().inCalling()) {
                Toast.makeText(dialogFragment.getActivity(), "通话中,稍后再试", Toast.LENGTH_LONG).show();
                return;
            }

            // Stops when PermissionUtils.permissionCamera() returns false.
            if(!PermissionUtils.permissionCamera()) {
                return;
            }

            DVCameraConfig mConfig = MediaSelectorManager.getDefaultCameraConfigBuilder().isUseSystemCamera(false) // 不使用系统相机
                    .needCrop(false) // 是否剪裁
                    .mediaType(DVMediaType.VIDEO) // 录制视频
                    .maxDuration(15)
                    .fileCachePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()) // 设置视频缓存目录
                    .flashLightEnable(true)
                    .build();

            MediaSelectorManager.openCameraWithConfig(dialogFragment.getActivity(), mConfig, new OnSelectMediaListener() {
                @Override
                public void onSelectMedia(List<String> path) {
                    // Only the first returned path is used, and a blank one is ignored.
                    String filePath = path.get(0);
                    if(!StringUtils.isBlank(filePath)) {
                        ((ShipingXuanzeFragment)dialogFragment).videoRecorder(filePath);
                    }
                }
            });
        }
    };


    public void setData(List<Video> videos, GridView gridView) {
        datasource.clear();

        if(videos != null && videos.size() > 0) {
            datasource.addAll(videos);
        }

        notifyDataSetChanged();

        // Aims the grid at its end, where the record cell sits. With three videos, getCount() is 4
        // and the record cell is at index 3.
        gridView.setSelection(getCount());

    }


    @Override
    public int getCount() {
        // The extra position is the record cell.
        return datasource.size() + 1; // add 1 for record button
    }

    @Override
    public Object getItem(int position) {
        // The record position has no Video, so getItem returns null there and getItemId returns 0.
        if(position > datasource.size() - 1) {
            return null;
        }

        return datasource.get(position);
    }

    @Override
    public long getItemId(int id) {
        if(id > datasource.size() - 1) {
            return 0;
        }

        return id;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View rootView  = null;
        TextView textViewDuration = null;
        ImageView imageView = null;
        // The record cell is inflated fresh each time and never tagged.
        if(i == datasource.size()) {
            rootView = ApplicationContext.getCurrentActivity().getLayoutInflater().inflate(R.layout.xiaoxi_shiping_xuanze_list_item_record, null);
            rootView.setOnClickListener(videoRecordClickListener);
        }else {
            // Only a tagged view can be a previous video cell, so the untagged record cell is
            // never reused for a video.
            if(convertView != null && convertView.getTag() != null) {
                rootView = convertView;
            }else {
                rootView = ApplicationContext.getCurrentActivity().getLayoutInflater().inflate(R.layout.xiaoxi_shiping_xuanze_list_item, null);
            }
            
            textViewDuration = rootView.findViewById(R.id.text_duration);
            imageView = rootView.findViewById(R.id.imageViewVideo);

            Video video = datasource.get(i);
            String path = video.getPath();
            long duration = video.getDuration();

            // Shows mm:ss, or h:mm:ss from one hour on. Example: 3,725,000 ms gives "1:02:05".
            textViewDuration.setText(HHMMSSUtils.convertToHHMMSS(TimeUnit.MILLISECONDS.toSeconds(duration)));

            Glide.with(dialogFragment)
                    .asBitmap()
                    .load(path)
                    .into(imageView);


            // The tag marks this view as reusable for another video row.
            rootView.setTag(video);
        }

        return rootView;
    }
}
