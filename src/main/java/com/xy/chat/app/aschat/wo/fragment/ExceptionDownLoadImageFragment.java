/*
 * Downloads the attachment images named in the "fileNames" argument, shows up to three of them as
 * thumbnails, and deletes the downloaded copies when the fragment is destroyed. onCreateView posts
 * an ExceptionDownLoadImageEvent at once, and EventBus delivers it to execute on a background
 * thread. execute shows a loading dialog, writes each server response to a randomly named file on
 * external storage, and fills the next hidden thumbnail on the UI thread. fileList and the
 * destroyed flag are shared between that thread and onDestroy and are touched only under the
 * fileList lock. Tapping a thumbnail opens its path in ExceptionFeedbackEnlargeFragment.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorridex.android.common.dialog.loading.DialogLoading;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.ImageUtil;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExceptionDownLoadImageFragment extends MatchParentDialogFragment {
    private View view;
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    /**
     * Names sent one per request as the "fileName" parameter; read once in onCreateView.
     */
    private ArrayList<String> fileNames;
    /**
     * Holds every downloaded file so that onDestroy can delete it; it is also the lock object that
     * guards destroyed.
     */
    private List<File> fileList = new ArrayList<>();
    private DialogLoading dialogLoading = null;
    /**
     * Set under the fileList lock in onDestroy; it tells keepForDeletion to delete a file at once
     * instead of adding it to a list that has already been swept.
     */
    private boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be registered before onCreateView posts the download event, or execute would never
        // run.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.wo_exception_download_image, container);

        image1 = (ImageView) view.findViewById(R.id.image1);
        image2 = (ImageView) view.findViewById(R.id.image2);
        image3 = (ImageView) view.findViewById(R.id.image3);

        Bundle bundle = getArguments();
        fileNames = bundle.getStringArrayList("fileNames");

        // Posted from the UI thread, so the BACKGROUND subscriber execute runs on a separate
        // thread while this method goes on to init.
        downloadImage();
        init();
        return view;
    }

    private void downloadImage() {
        EventBus.getDefault().post(new ExceptionDownLoadImageEvent());
    }

    public void init() {
        ((TextView) view.findViewById(R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExceptionDownLoadImageFragment.this.dismiss();
            }
        });
        ((ImageView) view.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExceptionDownLoadImageFragment.this.dismiss();
            }
        });

        image1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imagePath = (String) v.getTag();
                enlarge(imagePath);
            }
        });
        image2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imagePath = (String) v.getTag();
                enlarge(imagePath);
            }
        });
        image3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imagePath = (String) v.getTag();
                enlarge(imagePath);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void execute(final ExceptionDownLoadImageEvent event) throws Exception {
        // The dialog is created and shown on the UI thread because this method runs in the
        // background.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogLoading.Builder builder = new DialogLoading.Builder(getActivity());
                dialogLoading = builder.setIsShowMessage(true)
                        .setMessage("附件下载中...")
                        .setIsCancelable(false)
                        .create();
                dialogLoading.show();
            }
        });
        try {
            GatewayManager gatewayManager = GatewayManager.getInstance();
            String url = gatewayManager.getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/appexception/getfile";

            RestClient restClient = RestClient.getInstance();

            String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());

            Map<String, Object> params = new HashMap<>();
            // A null fileNames throws inside this try, so the outer catch absorbs it and the
            // dialog is still dismissed; an empty list downloads nothing.
            for (int j = 0; j < fileNames.size(); j++) {
                // The map is reused across iterations, so it is cleared to hold only the current
                // name.
                params.clear();
                params.put("fileName", fileNames.get(j));
                // A fresh UUID for each file keeps every download on its own path, even when two
                // server names are the same.
                final String path = Environment.getExternalStorageDirectory() + "/" + UUID.randomUUID().toString() + ".jpg";
                File file = new File(path);
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                    // The response body is written into the stream. On failure, continue skips the
                    // thumbnail, but the finally block still closes the stream and records the
                    // file.
                    restClient.postAndReturnString(url, params, token, os);
                } catch (Exception e) {
                    continue;
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            //ignored
                        }
                    }
                    // Every created file is recorded for deletion in onDestroy.
                    keepForDeletion(file);
                }
                // Runs only when the download succeeded.
                ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // path is final so that the runnable sees this iteration's file; the
                        // thumbnail is scaled to 80 by 80.
                        Bitmap bitmap = ImageUtil.createScaledBitmap(path, 80, 80);
                        // Fills the first slot that is still GONE, so images appear in the order
                        // their downloads succeed; once all three are visible, further images are
                        // not shown, but their files are still deleted later.
                        if (image1.getVisibility() == View.GONE) {
                            image1.setImageBitmap(bitmap);
                            image1.setVisibility(View.VISIBLE);
                            image1.setTag(path);
                        } else if (image2.getVisibility() == View.GONE) {
                            image2.setImageBitmap(bitmap);
                            image2.setVisibility(View.VISIBLE);
                            image2.setTag(path);
                        } else if (image3.getVisibility() == View.GONE) {
                            image3.setImageBitmap(bitmap);
                            image3.setVisibility(View.VISIBLE);
                            image3.setTag(path);
                        }
                    }
                });
            }
        } catch (Exception e) {
            //ignored
        } finally {
            // Closes the dialog after every file, or after the first error, which also ends the
            // remaining downloads; queued on the UI thread behind the runnable that shows it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialogLoading != null) {
                        dialogLoading.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // 删除下载的图片
        synchronized (fileList) {
            // Setting the flag under the same lock as keepForDeletion means a file finished after
            // this point is deleted immediately, and a file finished before it is in the list
            // swept below, so none is missed.
            destroyed = true;
            if (fileList != null && fileList.size() > 0) {
                for (File file : fileList) {
                    if (file != null) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Called on the background thread for each created file, whether or not its download worked.
     */
    private void keepForDeletion(File file) {
        synchronized (fileList) {
            if (destroyed) {
                file.delete();
            } else {
                fileList.add(file);
            }
        }
    }

    /**
     * 放大显示图片
     *
     * @param imagePath
     */
    private void enlarge(String imagePath) {
        ExceptionFeedbackEnlargeFragment enlargeFragment = new ExceptionFeedbackEnlargeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("imagePath", imagePath);
        enlargeFragment.setArguments(bundle);
        enlargeFragment.show(ApplicationContext.getCurrentActivity().getFragmentManager(), ExceptionFeedbackEnlargeFragment.class.getSimpleName());
    }

    /**
     * Carries no data; its type only routes the post from downloadImage to execute.
     */
    public class ExceptionDownLoadImageEvent extends Event {
    }
}
