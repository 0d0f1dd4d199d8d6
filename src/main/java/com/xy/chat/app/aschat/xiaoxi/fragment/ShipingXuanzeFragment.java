/*
 * Lets the user pick a video to send. initAdapter fills a grid from VideoProvider. Tapping a video
 * of up to 30 whole seconds dismisses the dialog and posts a VideoSelectedEvent; longer videos
 * only show a toast. videoRecorder builds a Video from a file path using MediaMetadataRetriever
 * and posts the same event type, so subscribers get one event shape from either route.
 */
package com.xy.chat.app.aschat.xiaoxi.fragment;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.adapter.ShipingXuanzeAdapter;
import com.xy.chat.app.aschat.xiaoxi.bean.Video;
import com.xy.chat.app.aschat.xiaoxi.bean.VideoProvider;
import com.xy.chat.app.aschat.xiaoxi.eventBus.VideoSelectedEvent;

import java.util.List;

import lombok.SneakyThrows;

import org.greenrobot.eventbus.EventBus;

/**
 * 视频发送选择视频的fragment
 *
 */
public class ShipingXuanzeFragment extends MatchParentDialogFragment {

    private GridView gridViewVideoList;
    private View view ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.xiaoxi_shiping_xuanze_list,
                container);
        getDialog().getWindow().setStatusBarColor(
                getActivity().getResources().getColor(R.color.tupianTop));

        initAdapter();
        initBinds();

        return view;
    }

    private void initAdapter() {
        gridViewVideoList = (GridView) view.findViewById(R.id.gridViewVideoList);
        VideoProvider videoProvider = new VideoProvider(getActivity());
        List<Video> list = videoProvider.getList();
        ShipingXuanzeAdapter adapter = new ShipingXuanzeAdapter(this);
        gridViewVideoList.setAdapter(adapter);
        // The grid itself is passed to the adapter along with the list.
        adapter.setData(list, gridViewVideoList);
        gridViewVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Video video = (Video) gridViewVideoList.getItemAtPosition(position);
                // Integer division truncates: 30999 ms gives 30 and is accepted, while 31000 ms
                // gives 31 and is rejected.
                long justSeconds = video.getDuration() / 1000;
                if (justSeconds > 30) {
                    TipsUtils.showToast(getActivity(), "不支持发送超过30秒的视频", Toast.LENGTH_LONG);
                } else {
                    // The dialog is dismissed before the event is posted.
                    dismiss();
                    VideoSelectedEvent videoSelectedEvent = new VideoSelectedEvent();
                    videoSelectedEvent.video = video;
                    EventBus.getDefault().post(videoSelectedEvent);
                }
            }
        });
    }

    public void initBinds() {

        TextView tvBack = (TextView) view.findViewById(R.id.tv_back);
        tvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageView imgBack = (ImageView) view.findViewById(R.id.iv_back);
        imgBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


    }

    /**
     * SneakyThrows lets checked exceptions from the body leave without being declared; a missing
     * metadata value makes valueOf throw, so no event is posted.
     */
    @SneakyThrows
    public void videoRecorder(String videoPath){

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Integer videoWidth;
        Integer videoHeight;
        Long duration;
        try {
            mmr.setDataSource(videoPath);
            videoWidth = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            duration = Long.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            mmr.release();
        }
        // Only the path, duration, width and height carry real values; the other fields are zero
        // or null.
        Video video = new Video(0, null, null, null, null, null, videoPath, 0L, duration, videoWidth, videoHeight);
        VideoSelectedEvent videoSelectedEvent = new VideoSelectedEvent();
        videoSelectedEvent.video = video;
        EventBus.getDefault().post(videoSelectedEvent);
        // Unlike the grid click, the dialog is dismissed here after the event is posted.
        dismiss();
    }
}
