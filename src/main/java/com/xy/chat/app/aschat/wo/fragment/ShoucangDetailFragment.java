/*
 * Shows one saved item in a full-screen dialog built from the fragment arguments. type picks which
 * of five layouts is shown, content is a JSON string with the item's fields, and remark and
 * createTime fill the header. Text is shown directly. Voice, picture and file items are first
 * looked for in local storage; if missing, a DownloadFileFromOssEvent is posted on EventBus. The
 * result comes back as a VoiceDownloadEvent, OriginPictureDownloadEvent or
 * ShoucangFileDownloadEvent, handled on the main thread to finish the same UI. The fragment stays
 * registered from onCreateView until onDestroy and dismisses itself on any ShoucangDeleteEvent.
 */
package com.xy.chat.app.aschat.wo.fragment;

import com.xy.chat.app.aschat.config.GatewayConfig;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.dorridex.android.common.media.audio.VoicePlayer;
import com.dorridex.android.common.media.audio.amr.AmrVoicePlayer;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.ShipingbofangActivity;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.util.Base64Utils;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.wo.dialog.ShoucangFunDialog;
import com.xy.chat.app.aschat.wo.evenBus.ShoucangDeleteEvent;
import com.xy.chat.app.aschat.wo.evenBus.ShoucangFileDownloadEvent;
import com.xy.chat.app.aschat.xiaoxi.adapter.AnimationUtils;
import com.xy.chat.app.aschat.xiaoxi.eventBus.DownloadFileFromOssEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.OriginPictureDownloadEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.VoiceDownloadEvent;
import com.xy.chat.app.aschat.xiaoxi.viewmodel.XiaoxiViewModel;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShoucangDetailFragment extends MatchParentDialogFragment {

    private View view;
    private TextView textView_from;
    private LinearLayout linearLayout_text;
    private LinearLayout linearLayout_voice;
    private LinearLayout linearLayout_picture;
    private LinearLayout linearLayout_video;
    private LinearLayout linearLayout_file;
    /**
     * Arguments kept for later clicks; they must hold type, content, remark and createTime, plus
     * id for the options dialog.
     */
    private Bundle bundle;
    /**
     * Item kind from the arguments. It picks the layout in initData and is copied into every
     * download event and into the video intent.
     */
    private int type;
    /**
     * Created on the first voice tap and reused after that; onStop halts it.
     */
    public VoicePlayer player;
    private ImageView imageViewAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.wo_shoucang_xiangqing, container, false);
        // Registered before initData, so completion events for downloads that initData posts can
        // reach this fragment.
        EventBus.getDefault().register(this);
        bundle = getArguments();
        type = bundle.getInt("type");
        initView();
        initData();
        events();
        return view;
    }

    private void events() {
        View iv_back = view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        View tv_back = view.findViewById(R.id.tv_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout linearLayout_fun = (LinearLayout) view.findViewById(R.id.linearLayout_fun);
        linearLayout_fun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time from the arguments; the options dialog gets the item id, type
                // and raw JSON content.
                long id = bundle.getLong("id");
                String content = bundle.getString("content");
                ShoucangFunDialog shoucangFunDialog = new ShoucangFunDialog(getActivity(), id, type, content);
                if (!shoucangFunDialog.isShowing()) {
                    shoucangFunDialog.show();
                }
            }
        });
    }

    private void initView() {
        textView_from = (TextView) view.findViewById(R.id.textView_from);
        linearLayout_text = (LinearLayout) view.findViewById(R.id.linearLayout_text);
        linearLayout_voice = (LinearLayout) view.findViewById(R.id.linearLayout_voice);
        linearLayout_picture = (LinearLayout) view.findViewById(R.id.linearLayout_picture);
        linearLayout_video = (LinearLayout) view.findViewById(R.id.linearLayout_video);
        linearLayout_file = (LinearLayout) view.findViewById(R.id.linearLayout_file);
        imageViewAnimation = (ImageView) view.findViewById(R.id.imageViewAnimation);
    }

    /**
     * Fills the header, then shows the layout matching type. For a type no case lists, only the
     * header is filled.
     */
    private void initData() {
        String remark = bundle.getString("remark");
        String createTime = bundle.getString("createTime");
        String content = bundle.getString("content");
        // Parsed once with fastjson; each case below reads different keys from it.
        JSONObject jsonObject = JSONObject.parseObject(content);
        // fromHtml turns &nbsp; into spaces. Only the first 10 characters of createTime are shown,
        // so it must be at least that long or substring throws.
        textView_from.setText(Html.fromHtml("来自&nbsp; " + remark + " &nbsp;" + createTime.substring(0, 10)));
        switch (type) {
            case 1:
            case 4:
                linearLayout_text.setVisibility(View.VISIBLE);
                TextView textView_wenzi_content = (TextView) linearLayout_text.findViewById(R.id.textView_wenzi_content);
                textView_wenzi_content.setText(jsonObject.getString("contentText"));
                break;
            case 2:
            case 5:
                linearLayout_voice.setVisibility(View.VISIBLE);
                TextView textView_shoucang_yuyin_length = (TextView) view.findViewById(R.id.textView_shoucang_yuyin_length);
                textView_shoucang_yuyin_length.setText(jsonObject.getInteger("length").intValue() + "秒");
                linearLayout_voice.setOnClickListener(voiceClickListener);
                // The tag carries the storage path that voiceClickListener reads on tap.
                linearLayout_voice.setTag(jsonObject.getString("storagePath"));
                break;
            case 3:
            case 6:
                linearLayout_picture.setVisibility(View.VISIBLE);
                ImageView imageView_shoucang_picture = (ImageView) view.findViewById(R.id.imageView_shoucang_picture);
                // Looked up by the same id as the field, so clearing the field's animation later
                // stops this one.
                ImageView imageViewAnimation = (ImageView) view.findViewById(R.id.imageViewAnimation);
                Animation animation = android.view.animation.AnimationUtils.loadAnimation(getActivity(), R.anim.animation);
                animation.setInterpolator(new LinearInterpolator());
                imageViewAnimation.startAnimation(animation);
                String storagePath = jsonObject.getString("storagePath");
                // Only the part after the last slash names the local file, so storagePath
                // a/b/c.jpg is looked up as c.jpg. A path with no slash is used whole, since
                // lastIndexOf gives -1 and the substring starts at 0.
                File file = new File(FileUtils.getPictureStoragePath(), storagePath.substring(storagePath.lastIndexOf("/") + 1, storagePath.length()));
                if (file.exists()) {
                    imageViewAnimation.clearAnimation();
                    imageViewAnimation.setVisibility(View.GONE);
                    imageView_shoucang_picture.setImageURI(Uri.fromFile(file));
                    imageView_shoucang_picture.setTag(storagePath);
                    imageView_shoucang_picture.setOnClickListener(pictureClickListener);
                } else {
                    DownloadFileFromOssEvent downloadFileFromOssEvent = new DownloadFileFromOssEvent();
                    downloadFileFromOssEvent.type = type;
                    downloadFileFromOssEvent.content = content;
                    // Asks for the original picture; originPictureDownloadEvent shows it once the
                    // download reports back.
                    downloadFileFromOssEvent.isOrigin = true;
                    EventBus.getDefault().post(downloadFileFromOssEvent);
                }

                break;
            case 21:
            case 31:
                linearLayout_video.setVisibility(View.VISIBLE);
                ImageView imageView_shouchang_shiping = (ImageView) view.findViewById(R.id.imageView_shouchang_shiping);
                String imagePath = jsonObject.getString("imagePath");
                // The thumbnail address joins GatewayConfig.OssUrl and imagePath, passes it
                // through assembleFileName with -medium, and Glide loads the result.
                imagePath = FileUtils.assembleFileName(GatewayConfig.OssUrl + File.separator + imagePath, "-medium");
                Glide.with(getActivity()).load(imagePath).into(imageView_shouchang_shiping);
                imageView_shouchang_shiping.setOnClickListener(videoClickListener);
                // The full JSON content is tagged so the player activity receives the whole item.
                imageView_shouchang_shiping.setTag(content);
                break;
            case 22:
            case 32:
                linearLayout_file.setVisibility(View.VISIBLE);
                ImageView imageViewFileType = (ImageView) view.findViewById(R.id.imageViewFileType);
                TextView textViewFileName = (TextView) view.findViewById(R.id.textViewFileName);
                TextView textViewFileSize = (TextView) view.findViewById(R.id.textViewFileSize);
                String size = jsonObject.getString("size");
                String fileName = jsonObject.getString("fileName");
                imageViewFileType.setImageResource(XiaoxiViewModel.getInstance(getActivity()).getFileDrawable(fileName));
                textViewFileName.setText(fileName);
                textViewFileSize.setText(size);
                // fileName comes from the saved JSON, so the resolved path is checked to stay
                // inside the files folder before it counts as downloaded.
                File filesFile = new File(FileUtils.getFilesStoragePath(), fileName);
                // Download is offered when the file is missing or its name resolves outside the
                // folder. Otherwise the open button gets the full local path.
                if (!isInsideFolder(String.valueOf(FileUtils.getFilesStoragePath()), filesFile) || !filesFile.exists()) {
                    Button button_download = (Button) view.findViewById(R.id.button_download);
                    button_download.setVisibility(View.VISIBLE);
                    button_download.setTag(content);
                    button_download.setOnClickListener(downloadFileClickListener);
                } else {
                    Button button_open = (Button) view.findViewById(R.id.button_open);
                    button_open.setVisibility(View.VISIBLE);
                    button_open.setTag(FileUtils.getFilesStoragePath() + File.separator + fileName);
                    button_open.setOnClickListener(openFileClickListener);
                }
                break;
        }
    }

    /**
     * Compares canonical paths, which resolve . and .. segments. The folder prefix must end in a
     * separator, so /data/files2/a does not count as inside /data/files. A name like ../x resolves
     * outside and returns false, as does any IOException.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 下载语音数据
     */
    private void downloadVoiceData() {
        // Requests the voice file with the saved content but does not set isOrigin. Playback then
        // starts from voiceDownloadCompleteEvent.
        DownloadFileFromOssEvent downloadFileFromOssEvent = new DownloadFileFromOssEvent();
        downloadFileFromOssEvent.type = type;
        downloadFileFromOssEvent.content = bundle.getString("content");
        EventBus.getDefault().post(downloadFileFromOssEvent);
    }

    /**
     * A tap while playing stops playback. Otherwise it stops any earlier playback, shows the
     * playing state, and either plays the local file at once or downloads it first.
     */
    View.OnClickListener voiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            String storagePath = (String) view.getTag();

            if (player == null) {
                player = new AmrVoicePlayer(getActivity());
            }
            // Set again on each tap so the stop callback resets the state of the view that was
            // tapped.
            player.setOnStopListener(new VoicePlayer.OnStopListener() {
                @Override
                public void onStop() {
                    AnimationUtils.updateVoiceMessageUIPlayingState((LinearLayout) view, false);
                }
            });

            if (player.isPlaying()) {
                player.stop();
            } else {
                // Stopping even when idle clears any earlier playback before a new start.
                player.stop();
                AnimationUtils.updateVoiceMessageUIPlayingState((LinearLayout) view, true);
                File voiceFile = new File(FileUtils.getVoiceStoragePath(), storagePath.substring(storagePath.lastIndexOf("/") + 1, storagePath.length()));
                // File missing: playback waits for the VoiceDownloadEvent, with the playing state
                // left on meanwhile.
                if (!voiceFile.exists()) {
                    downloadVoiceData();
                } else {
                    player(storagePath);
                }
            }
        }
    };

    View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String content = (String) v.getTag();
            Bundle bundle = new Bundle();
            bundle.putInt("type", type);
            bundle.putString("content", content);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(getActivity(), ShipingbofangActivity.class);
            getActivity().startActivity(intent);
        }
    };

    View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the storage path, set either in initData or by
            // originPictureDownloadEvent.
            String imagePathName = (String) v.getTag();
            ShoucangShowPhotoFragment shoucangShowPhotoFragment = new ShoucangShowPhotoFragment();
            Bundle bundle = new Bundle();
            bundle.putString("storagePath", imagePathName);
            shoucangShowPhotoFragment.setArguments(bundle);
            shoucangShowPhotoFragment.show(getFragmentManager(), ShoucangShowPhotoFragment.class.getSimpleName());
        }
    };

    View.OnClickListener downloadFileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String content = (String) v.getTag();
            Button button = (Button) v;
            // The label marks the download as running; shoucangDownloadEvent later hides this
            // button.
            button.setText("下载中...");
            DownloadFileFromOssEvent downloadFileFromOssEvent = new DownloadFileFromOssEvent();
            downloadFileFromOssEvent.type = type;
            downloadFileFromOssEvent.content = content;
            EventBus.getDefault().post(downloadFileFromOssEvent);
        }
    };

    View.OnClickListener openFileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String filePath = (String) v.getTag();
            FileUtils.openFile(new File(filePath));
        }
    };

    /**
     * Plays a voice file named by the last segment of the given path. FileUtils reads it as base64
     * text, which is decoded to bytes for the player. An empty result, or any exception, turns the
     * playing state off instead of playing.
     */
    public void player(String storagePath) {
        try {
            String fileName = storagePath.substring(storagePath.lastIndexOf("/") + 1, storagePath.length());
            String base64Data = FileUtils.getVoiceOrPictureFile(FileUtils.getVoiceStoragePath() + File.separator + fileName);
            byte[] bytes = Base64Utils.decode(base64Data);
            if (base64Data == null || bytes.length <= 0) {
                AnimationUtils.updateVoiceMessageUIPlayingState(linearLayout_voice, false);
                return;
            }

            player.play(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            AnimationUtils.updateVoiceMessageUIPlayingState(linearLayout_voice, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops playback when the dialog leaves the screen.
        if (player != null && player.isPlaying())
            player.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void shoucangDeleteEvent(ShoucangDeleteEvent shoucangDeleteEvent) {
        dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void voiceDownloadCompleteEvent(VoiceDownloadEvent voiceDownloadEvent) {
        // Plays from the path the download reports; every VoiceDownloadEvent received while
        // registered triggers playback.
        player(voiceDownloadEvent.filePath);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void originPictureDownloadEvent(OriginPictureDownloadEvent originPictureDownloadEvent) {
        // The picture view is looked up again. The file is shown only if it now exists under the
        // last path segment, which also stops and hides the spinner.
        ImageView imageView_shoucang_picture = (ImageView) view.findViewById(R.id.imageView_shoucang_picture);
        if (imageView_shoucang_picture != null) {
            String filePath = originPictureDownloadEvent.filePath;
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
            File file = new File(FileUtils.getPictureStoragePath(), fileName);
            if (file.exists()) {
                imageViewAnimation.clearAnimation();
                imageViewAnimation.setVisibility(View.GONE);
                imageView_shoucang_picture.setImageURI(Uri.fromFile(file));
                imageView_shoucang_picture.setTag(originPictureDownloadEvent.filePath);
                imageView_shoucang_picture.setOnClickListener(pictureClickListener);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void shoucangDownloadEvent(ShoucangFileDownloadEvent shoucangFileDownloadEvent) {
        // When the reported file exists, a toast is shown and the download button is swapped for
        // open, tagged with the reported path.
        File file = new File(shoucangFileDownloadEvent.filePath);
        if (file.exists()) {
            TipsUtils.showToast(getActivity(), "文件已下载完成，存储在文件->Download目录下", Toast.LENGTH_LONG);
            Button button_download = (Button) view.findViewById(R.id.button_download);
            button_download.setVisibility(View.GONE);
            Button button_open = (Button) view.findViewById(R.id.button_open);
            button_open.setVisibility(View.VISIBLE);
            button_open.setTag(shoucangFileDownloadEvent.filePath);
            button_open.setOnClickListener(openFileClickListener);
        }
    }
}
