/*
 * Shows one chat picture full screen in a zoomable view, using the message that the int "id"
 * argument selects from the local message store. Until the original is downloaded, the picture
 * comes from the message content, resolved through FileUtils and Base64-decoded. After that, it
 * comes from the stored file, downscaled and rotated. For an image from another user that has an
 * original, the image gateway is asked for the original's size, and a label then offers the
 * download; clicking it saves the original under external files "/images", updates the stored
 * message and redraws the view. A tap closes the dialog, and a long press opens a bottom sheet
 * that holds a reference to this fragment.
 */
package com.xy.chat.app.aschat.xiaoxi.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.DefaultAsyncTask;
import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.Base64Utils;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.ImageUtil;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.api.MessageApi;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dialog.ImageViewerBottomSheetDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Full-screen image dialog whose content, download label and listeners are all built in
 * onCreateView; no state survives between instances except what is written back to the message
 * store.
 */
public class ImageViewerDialogFragment extends MatchParentDialogFragment {
    private final static String Tag = ImageViewerDialogFragment.class.getSimpleName();
    /**
     * Set only on the thumbnail path, when the original has not been downloaded yet.
     */
    private Bitmap bitmap;

    /**
     * Built during field initialisation with whatever activity is current, so the fragment must be
     * created while an activity is available.
     */
    private ImageViewerBottomSheetDialog imageViewerBottomSheetDialog = new ImageViewerBottomSheetDialog(ApplicationContext.getCurrentActivity());
    private View view;
    /**
     * Assigned only when the download layout is shown for a received image with an original; the
     * getImageSize callback writes to this field, so it is looked up before getImageSize is
     * called.
     */
    private TextView textViewYuantuXiazai;

    public ImageViewerDialogFragment() {
        // Gives the bottom sheet a reference back to this fragment.
        imageViewerBottomSheetDialog.setImageViewerDialogFragment(this);
    }

    /**
     * Needs an arguments bundle; a missing "id" key reads as 0. Returning null leaves the dialog
     * without a content view, which happens for an unknown id, an empty decoded thumbnail, or a
     * database error.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //有了参数
        int messageId = getArguments().getInt("id");

        try {
            final Message message = Manager.getInstance().getMessageDao().getById(messageId);
            // No stored message for this id, so there is nothing to show.
            if (message == null) {
                return null;
            }

            if (!message.isOriginDownloaded()) {
                // The thumbnail is taken from the message content rather than from a file path,
                // because no original file has been saved yet.
                final byte[] decode = Base64Utils.decode(FileUtils.getVoiceOrPictureFile(message.getContent()));
                // Nothing decoded means no picture, so no view is built.
                if (decode == null || decode.length == 0) {
                    return null;
                }
                bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);

                view = inflater.inflate(R.layout.imageviewer_dialogfragment, container);
                SubsamplingScaleImageView imageViewImageViewer = view.findViewById(R.id.imageViewImageViewer);
                // Custom minimum scale with zoom capped at 5x; both branches configure the viewer
                // the same way.
                imageViewImageViewer.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
                imageViewImageViewer.setMaxScale(5f);


                imageViewImageViewer.setImage(ImageSource.bitmap(bitmap));
            } else {
                view = inflater.inflate(R.layout.imageviewer_dialogfragment, container);
                Uri uri = Uri.fromFile(new File(message.getFilePath()));
                SubsamplingScaleImageView imageViewImageViewer = view.findViewById(R.id.imageViewImageViewer);
                imageViewImageViewer.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
                imageViewImageViewer.setMaxScale(5f);

                // The downloaded original is loaded within 1440 x 1080 bounds instead of at full
                // size, then passed to ImageUtil.rotate to correct its orientation before display.
                Bitmap scaledBitmap = ImageUtil.createScaledBitmap(message.getFilePath(), 1440, 1080);
                //需要旋转矫正
                Bitmap rotateBitmap = ImageUtil.rotate(message.getFilePath(), scaledBitmap);

                imageViewImageViewer.setImage(ImageSource.bitmap(rotateBitmap));
            }

            //判断是不是我们自己发送的图片,如果是我们自己发送的图片,就隐藏下载相关的
            //判断hasOrigin属性，如果没有原图,就隐藏原图下载的UI,如果有原图,就显示UI
            if (message.isHasOrigin() && message.getUserIdFrom() != MySharedPreferences.getUserId(getActivity())) {
                //下载原图
                textViewYuantuXiazai = view.findViewById(R.id.textViewYuantuXiazai);

                // Already downloaded: show a disabled "已下载" label. Otherwise the label stays at
                // its layout default until the size request succeeds.
                if (message.isOriginDownloaded()) {
                    textViewYuantuXiazai.setVisibility(View.VISIBLE);
                    textViewYuantuXiazai.setText("已下载");
                    textViewYuantuXiazai.setEnabled(false);
                } else {
                    getImageSize(message);
                }
            } else {
                // Own pictures and pictures with no original hide the whole download area, label
                // included.
                View layoutYuantuXiazai = view.findViewById(R.id.layoutYuantuXiazai);
                layoutYuantuXiazai.setVisibility(View.GONE);
            }

            // Listeners are bound after the branch above, so the download label gets its click
            // handler even when its layout is hidden.
            initBindEvents(view);

            return view;
        } catch (SQLException e) {
            Log.e(Tag, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Posts the gateway message id to the image API and shows the returned "data" string as the
     * original's size in the download label.
     */
    private void getImageSize(Message message) {
        final String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_IMAGE_API) + "/api/v1/message/getImageSize";

        // The auth token is read from the current activity's preferences, not from this fragment's
        // host.
        final String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());

        RestClient restClient = RestClient.getInstance();
        Map<String, Object> map = new HashMap<>();
        map.put("messageId", message.getMessageId());
        restClient.postAsyn(url, map, token, new CallbackSuccess() {
            @Override
            public void callback(JSONObject jsonObject) throws Exception {
                final String imageSize = jsonObject.getString("data");

                // Checked again when the response arrives, and only against the message object
                // captured at view creation.
                if (!message.isOriginDownloaded()) {
                    // The response callback may run off the main thread, so the label change is
                    // posted to the UI thread.
                    ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewYuantuXiazai.setVisibility(View.VISIBLE);
                            textViewYuantuXiazai.setText("查看原图(" + imageSize + ")");
                        }
                    });
                }
            }
        }, new CallbackFail() {
            // Failures are ignored; the label keeps whatever state it had.
            @Override
            public void callback(Exception ex) {

            }
        });
    }

    /**
     * Tap dismisses, long press opens the bottom sheet, and the download label triggers the
     * original-image download.
     */
    private void initBindEvents(View view) {
        final SubsamplingScaleImageView imageView = view.findViewById(R.id.imageViewImageViewer);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //长按弹出底部菜单
                if (!imageViewerBottomSheetDialog.isShowing()) {
                    imageViewerBottomSheetDialog.show();
                }
                // Returning false leaves the long press unconsumed by this listener.
                return false;
            }
        });

        final TextView textViewYuantuXiazai = view.findViewById(R.id.textViewYuantuXiazai);
        textViewYuantuXiazai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled straight away so repeated clicks do not start parallel downloads;
                // onComplete or the already-downloaded branch turns it back on.
                textViewYuantuXiazai.setEnabled(false);
                textViewYuantuXiazai.setClickable(false);
                // The message is read again so the downloaded flag and file path reflect anything
                // saved since the view was built.
                int messageId = getArguments().getInt("id");
                Message foundMessage = null;
                try {
                    foundMessage = Manager.getInstance().getMessageDao().getById(messageId);
                } catch (SQLException e) {
                    Log.e(Tag, e.getMessage(), e);
                }

                if (!foundMessage.isOriginDownloaded()) {
                    textViewYuantuXiazai.setText("下载中...");
                    final Message message = foundMessage;
                    //有可能又是发送方，又是接收方,所以从自己本地拷贝文件
                    new DefaultAsyncTask() {
                        @Override
                        protected AsyncTaskResult doExecute(Event event) throws Exception {
                            FileOutputStream fileOutputStream = null;
                            try {
                                // Sender branch: the current user sent this picture, and the code
                                // keeps the original on this device.
                                if (message.getUserIdFrom() == MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity())) {
                                    String fromFilePath = message.getFilePath();
                                    File originFile = new File(fromFilePath);

                                    //目录
                                    String originDir = ApplicationContext.getCurrentActivity().getExternalFilesDir(null).getPath() + "/images";

                                    File parentDir = new File(originDir);
                                    if (!parentDir.exists()) {
                                        parentDir.mkdirs();
                                    }

                                    //新生成一个新的路径和名字
                                    String toFilePath = originDir + "/" + UUID.randomUUID().toString() + ".jpg";
                                    originFile.delete();

                                    if (!originFile.exists()) {
                                        File toFile = new File(toFilePath);
                                        if (!toFile.exists()) {
                                            toFile.createNewFile();
                                        }

                                        // The original is streamed from MessageApi straight into
                                        // the new UUID-named file; the stream is closed in the
                                        // finally block.
                                        fileOutputStream = new FileOutputStream(toFile);
                                        long messageId = message.getMessageId();
                                        String token = MySharedPreferences.getToken(getActivity());
                                        MessageApi.getInstance().downloadOriginPicture(messageId, token, fileOutputStream);


                                        // The flag and the new path are set only after
                                        // downloadOriginPicture returns, then saved with the DAO's
                                        // add call.
                                        message.setOriginDownloaded(true);
                                        message.setFilePath(toFilePath);

                                        Manager.getInstance().getMessageDao().add(Arrays.asList(message));
                                    } else {
                                        //文件存在，直接拷贝
                                        org.apache.commons.io.FileUtils.copyFile(originFile, new File(toFilePath));


                                        message.setOriginDownloaded(true);
                                        message.setFilePath(toFilePath);

                                        Manager.getInstance().getMessageDao().add(Arrays.asList(message));
                                    }
                                } else {//从服务器下载
                                    //目录
                                    String originDir = ApplicationContext.getCurrentActivity().getExternalFilesDir(null).getPath() + "/images";

                                    // Receiver branch: make sure the "/images" directory exists
                                    // before creating the target file, since createNewFile fails
                                    // if the parent is missing.
                                    File parentDir = new File(originDir);
                                    if (!parentDir.exists()) {
                                        parentDir.mkdirs();
                                    }

                                    //新生成一个新的路径和名字
                                    String toFilePath = originDir + "/" + UUID.randomUUID().toString() + ".jpg";

                                    File toFile = new File(toFilePath);
                                    if (!toFile.exists()) {
                                        toFile.createNewFile();
                                    }

                                    fileOutputStream = new FileOutputStream(toFile);
                                    long messageId = message.getMessageId();
                                    String token = MySharedPreferences.getToken(getActivity());
                                    // Same download-then-persist order as the sender branch, so a
                                    // failed download leaves the stored message unchanged.
                                    MessageApi.getInstance().downloadOriginPicture(messageId, token, fileOutputStream);

                                    message.setOriginDownloaded(true);
                                    message.setFilePath(toFilePath);

                                    Manager.getInstance().getMessageDao().add(Arrays.asList(message));

                                    // View.post queues the redraw on the UI thread. The new file
                                    // is decoded with the same 1440 x 1080 bounds and rotation as
                                    // onCreateView uses.
                                    imageView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Bitmap scaledBitmap = ImageUtil.createScaledBitmap(toFilePath, 1440, 1080);
                                            Bitmap rotateBitmap = ImageUtil.rotate(toFilePath, scaledBitmap);
                                            imageView.setImage(ImageSource.bitmap(rotateBitmap));
                                        }
                                    });
                                }

                                return null;
                            } catch (Exception e) {
                                // Logged, then rethrown rather than swallowed, so the failure
                                // propagates out of doExecute.
                                Log.e(Tag, e.getMessage(), e);
                                throw e;
                            } finally {
                                // Closes the output stream on every path, including a failed
                                // download; a failed close is ignored.
                                if (fileOutputStream != null) {
                                    try {
                                        fileOutputStream.close();
                                    } catch (IOException e) {
                                        //ignore this exception
                                    }
                                }
                            }
                        }

                        @Override
                        protected void onFailed(AsyncTaskResult asyncTaskResult) {
                            // The label reports the failure; onComplete then re-enables it so the
                            // user can try again.
                            textViewYuantuXiazai.setText("下载失败");
                        }

                        @Override
                        protected void onSuccess(AsyncTaskResult asyncTaskResult) {
                            textViewYuantuXiazai.setText("已下载");
                        }

                        @Override
                        protected void onComplete(AsyncTaskResult asyncTaskResult) {
                            // Runs after success or failure, re-enabling the label in both cases.
                            textViewYuantuXiazai.setEnabled(true);
                            textViewYuantuXiazai.setClickable(true);
                        }
                    }.execute();
                } else {
                    //按钮设置成可点击
                    textViewYuantuXiazai.setEnabled(true);
                    // Already downloaded: no task is started, so the label is re-enabled at once.
                    textViewYuantuXiazai.setClickable(true);
                }
            }
        });
    }

    /**
     * Hands the "id" argument and the hosting activity to ImageUtil.saveImage; like onCreateView,
     * it needs the arguments bundle to be present.
     */
    public void savePicture() {
        int messageId = getArguments().getInt("id");
        ImageUtil.saveImage(messageId, getActivity());
    }
}
