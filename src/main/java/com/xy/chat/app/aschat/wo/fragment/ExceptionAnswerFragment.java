/*
 * Collects a feedback reply, made of text and up to three picked images, and sends it to the
 * server on a background thread. Clicking commit checks the text, reads the image paths stored as
 * tags on the visible thumbnails, and posts an ExceptionAnswerSubmitEvent. EventBus delivers that
 * event to submit, which uploads the reply and then returns to the UI thread to reset the form.
 * The thumbnail tags are state shared by loadPicture, which sets them, and by commitFeedback and
 * enlarge, which read them. The commit button is disabled when the event is posted and enabled
 * again only when submit finishes.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.FileEntity;
import com.xy.chat.app.aschat.util.ImageUtil;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExceptionAnswerFragment extends MatchParentDialogFragment {
    private static final String TAG = ExceptionFeedbackFragment.class.getSimpleName();
    private View view;
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    private EditText exceptionContent;
    private CheckBox uploadDataFile;
    private Button exceptionCommit;

    /**
     * Read from the "subjectId" argument in onCreateView and sent with every submit;
     * Bundle.getLong yields 0 when the key is absent.
     */
    private long subjectId = 0; //默认为0

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view exists so that submit can receive the event posted by
        // commitFeedback; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.wo_exception_answer, container, false);
        exceptionCommit = (Button) view.findViewById(R.id.exceptionCommit);
        uploadDataFile = (CheckBox) view.findViewById(R.id.uploadDataFile);
        exceptionContent = (EditText) view.findViewById(R.id.exceptionContent);

        image1 = (ImageView) view.findViewById(R.id.image1);
        image2 = (ImageView) view.findViewById(R.id.image2);
        image3 = (ImageView) view.findViewById(R.id.image3);

        // The arguments bundle must be set before the dialog is shown; a null bundle would throw
        // on the next line.
        Bundle bundle = getArguments();
        subjectId = bundle.getLong("subjectId");

        events();
        return view;
    }

    private void events() {
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public void onClick(View v) {
                // Both back controls dismiss first, then let the ExceptionHandleFragment found by
                // tag refresh itself through page().
                dismiss();
                close();
            }
        });
        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                close();
            }
        });
        view.findViewById(R.id.addImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the image picker dialog on the current activity's fragment manager rather
                // than on this dialog's own manager.
                new ExceptionUploadImageFragment().show(ApplicationContext.getCurrentActivity().getFragmentManager(), ExceptionUploadImageFragment.class.getSimpleName());
            }
        });
        exceptionCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitFeedback();
            }
        });
        image1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the file path set by loadPicture; hidden thumbnails receive no
                // clicks.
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

    /**
     * 加载图片
     *
     * @param imagePath
     */
    public void loadPicture(List<String> imagePath) {
        // A null or empty list leaves the current thumbnails untouched; otherwise all three are
        // cleared first, so an earlier and longer selection leaves no stale slot.
        if (imagePath != null && imagePath.size() > 0) {
            resetImage();
            for (int i = 0; i < imagePath.size(); i++) {
                // The view id is a fixed base constant plus the 1-based index i+1, so each slot is
                // looked up by arithmetic rather than by its resource name.
                ImageView imageView = (ImageView) view.findViewById(2131296558 + (i + 1));
                String path = imagePath.get(i);
                // Each image is scaled to 80 by 80 for its thumbnail; the byte conversion serves
                // only as a check, and a slot whose bitmap yields no bytes stays hidden after the
                // reset.
                Bitmap bitmap = ImageUtil.createScaledBitmap(path, 80, 80);
                byte[] bytes = ImageUtil.fromBitmapToBytes(bitmap);
                if (bytes != null && bytes.length > 0) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    // The path stored as the tag is the file that commitFeedback uploads and that
                    // enlarge opens.
                    imageView.setTag(path);
                }
            }
            // Empties the caller's list, so the list object passed in has no elements after this
            // call.
            imagePath.clear();
        }
    }

    /**
     * 重置图片
     */
    private void resetImage() {
        image1.setImageBitmap(null);
        image1.setVisibility(View.GONE);
        image2.setImageBitmap(null);
        image2.setVisibility(View.GONE);
        image3.setImageBitmap(null);
        image3.setVisibility(View.GONE);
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
     * 提交异常处理请求
     */
    private void commitFeedback() {
        Map<String, String> params = new HashMap<>();
        String content = exceptionContent.getText().toString();
        // Blank text (empty or whitespace only) stops here with a toast; nothing is posted and the
        // button stays enabled.
        if (StringUtils.isBlank(content)) {
            Toast.makeText(getActivity(), "填写反馈内容", Toast.LENGTH_LONG).show();
            return;
        }
        params.put("content", content);

        String imagePath1 = "";
        String imagePath2 = "";
        String imagePath3 = "";
        // Only visible thumbnails count; a hidden slot keeps an empty path, so its file field
        // stays null.
        if (image1.getVisibility() == View.VISIBLE) {
            imagePath1 = (String) image1.getTag();
        }
        if (image2.getVisibility() == View.VISIBLE) {
            imagePath2 = (String) image2.getTag();
        }
        if (image3.getVisibility() == View.VISIBLE) {
            imagePath3 = (String) image3.getTag();
        }

        // Each file field stays null unless its slot had a non-blank path; submit builds a
        // FileEntity for all three either way.
        ExceptionAnswerSubmitEvent exceptionAnswerSubmitEvent = new ExceptionAnswerSubmitEvent();
        if (!StringUtils.isBlank(imagePath1)) {
            exceptionAnswerSubmitEvent.file = new File(imagePath1);
        }
        if (!StringUtils.isBlank(imagePath2)) {
            exceptionAnswerSubmitEvent.file2 = new File(imagePath2);
        }
        if (!StringUtils.isBlank(imagePath3)) {
            exceptionAnswerSubmitEvent.file3 = new File(imagePath3);
        }

        exceptionAnswerSubmitEvent.content = content;

        // Posted from the UI thread, so the BACKGROUND subscriber submit runs off the main thread;
        // every registered instance of this fragment receives the event.
        EventBus.getDefault().post(exceptionAnswerSubmitEvent);
        // Disabled to block a second submit; only the finally block in submit enables it again.
        exceptionCommit.setEnabled(false);
    }

    /**
     * Carries the reply from the UI thread to submit; file, file2 and file3 correspond to the
     * first, second and third thumbnail.
     */
    public static class ExceptionAnswerSubmitEvent extends Event {
        public File file;
        public File file2;
        public File file3;
        public String content;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void submit(final ExceptionAnswerSubmitEvent event) throws Exception {
        final RestClient restClient = RestClient.getInstance();
        final GatewayManager gatewayManager = GatewayManager.getInstance();

        // The endpoint path is appended to whichever API gateway base URL GatewayManager currently
        // reports as available.
        final String url = gatewayManager.getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/appexception/send";

        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());

        final Map<String, Object> params = new HashMap<>();
        params.put("content", event.content);
        // subjectId comes from this fragment's field, not from the event.
        params.put("subjectId", subjectId);
        try {
            FileEntity fileEntity = new FileEntity();
            // A missing image still produces a FileEntity with a null name and a null file, so the
            // request always receives three entities.
            fileEntity.setFileName(event.file != null ? event.file.getName() : null);
            fileEntity.setFile(event.file);

            FileEntity fileEntity2 = new FileEntity();
            fileEntity2.setFileName(event.file2 != null ? event.file2.getName() : null);
            fileEntity2.setFile(event.file2);

            FileEntity fileEntity3 = new FileEntity();
            fileEntity3.setFileName(event.file3 != null ? event.file3.getName() : null);
            fileEntity3.setFile(event.file3);

            final String result = restClient.postAndReturnString(url, params, token, fileEntity, fileEntity2, fileEntity3);
            // On success the form is cleared and the server's response string is shown as a toast.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exceptionContent.setText("");
                    resetImage();
                    if (uploadDataFile.isChecked()) {
                        uploadDataFile.setChecked(false);
                    }
                    Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                }
            });
        } catch (final Exception e) {
            // An exception while building the entities or sending the request only shows its
            // message; the text and images stay in place, so the user can retry.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            // Queued after the success or failure runnable, so the button is enabled only after
            // the form has been reset or the error has been shown.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exceptionCommit.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering keeps further events from reaching this instance after destruction.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 关闭
     */
    private void close() {
        // findFragmentByTag gives null when no such fragment is present, and instanceof is false
        // for null, so page() is skipped in that case.
        Fragment fragment = ApplicationContext.getCurrentActivity().getFragmentManager().findFragmentByTag(ExceptionHandleFragment.class.getSimpleName());
        if (fragment instanceof ExceptionHandleFragment) {
            ((ExceptionHandleFragment) fragment).page();
        }
    }

    /**
     * Builds the path of the per-user database from the external files directory by dropping its
     * last segment. For example, "/storage/emulated/0/Android/data/pkg/files" and user 42 give
     * "/storage/emulated/0/Android/data/pkg/databases/chat-specific-42". The file is only logged
     * and returned; it is not checked or opened.
     */
    public File getDataFile() {
        File dir = getActivity().getExternalFilesDir(null);
        String dataDir = dir.getPath().substring(0, dir.getPath().lastIndexOf("/"));
        long userId = MySharedPreferences.getUserId(ApplicationContext.getCurrentActivity());
        dataDir = dataDir + "/databases" + "/chat-specific-" + userId;
        File file = new File(dataDir);
        Log.i(TAG, "准备上传数据库文件：" + file.getAbsolutePath());
        return file;
    }
}
