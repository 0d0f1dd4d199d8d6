/*
 * Collects a problem report (description, contact and up to three preview images) and uploads it
 * together with a gzip of the app's log directory. A commit click runs commitFeedback, which
 * validates the form, reads the file paths stored on the visible previews and posts an
 * ExceptionFeedbackSubmitEvent on the default EventBus. submit receives that event on a background
 * thread, compresses the logs and makes a blocking multipart call through RestClient, routing
 * every UI change back through runOnUiThread. The previews are filled from outside through
 * loadPicture. On destroy the fragment unregisters and asks an open ExceptionListFragment to
 * reload.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorridex.android.common.dialog.loading.DialogLoading;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.FileEntity;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.ImageUtil;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 软件问题-问题反馈 fragment
 */
public class ExceptionFeedbackFragment extends MatchParentDialogFragment {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionFeedbackFragment.class);
	private View view;
	private Button exceptionCommit;
	private EditText exceptionContent;
	private EditText exceptionContact;
	/**
	 * Preview slots whose visibility marks them as filled and whose tag holds the shown image's
	 * file path; loadPicture writes both, and commitFeedback and the click listeners read them.
	 */
	private ImageView image1;
	private ImageView image2;
	private ImageView image3;
	/**
	 * Stays null until the first submit creates it on the UI thread, so every dismiss is guarded
	 * by a null check.
	 */
	private DialogLoading dialogLoading = null;
	
	public ExceptionFeedbackFragment() {
		super();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this registration the event posted by commitFeedback has no subscriber here;
		// onDestroy undoes it.
		EventBus.getDefault().register(this);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.wo_exception_feedback, container, false);
		exceptionCommit = (Button) view.findViewById(R.id.exceptionCommit);
		exceptionContent = (EditText) view.findViewById(R.id.exceptionContent);
		exceptionContact = (EditText) view.findViewById(R.id.exceptionContact);
		image1 = (ImageView) view.findViewById(R.id.image1);
		image2 = (ImageView) view.findViewById(R.id.image2);
		image3 = (ImageView) view.findViewById(R.id.image3);
		// events uses view and the fields found above, so it must run after the findViewById
		// calls.
		events();
		return view;
	}
	private void events() {
		view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.O)
			@Override
			public void onClick(View v) {
				ExceptionFeedbackFragment.this.dismiss();
			}
		});
		view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExceptionFeedbackFragment.this.dismiss();
			}
		});
		view.findViewById(R.id.addImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExceptionUploadImageFragment fragment = new ExceptionUploadImageFragment();
				// Shown on the current activity's FragmentManager, so the picker opens as a
				// separate dialog rather than as a child of this one.
				FragmentManager manager2 = ApplicationContext.getCurrentActivity().getFragmentManager();
				fragment.show(manager2, ExceptionUploadImageFragment.class.getSimpleName());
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
				// The tag is the path set by loadPicture; a GONE slot receives no clicks, so only
				// filled slots reach enlarge.
				String path = (String) v.getTag();
				enlarge(path);
			}
		});
		image2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = (String) v.getTag();
				enlarge(path);
			}
		});
		image3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = (String) v.getTag();
				enlarge(path);
			}
		});
	}
	/**
	 * Replaces all previews with the given paths, filling slots in list order; a null or empty
	 * list leaves the current previews as they are. Example: with two paths, resetImage hides all
	 * three slots, i=0 and i=1 fill the first two, and the third stays GONE.
	 */
	public void loadPicture(List<String> paths) {
		if (paths != null && paths.size() > 0) {
			resetImage();
			for (int i = 0; i < paths.size(); i++) {
				// preview image views have consecutive ids
				ImageView imageView = (ImageView) view.findViewById(2131296558 + (i + 1));
				String imagePath = paths.get(i);
				Bitmap bitmap = ImageUtil.createScaledBitmap(imagePath, 80, 80);
				// The bytes serve only as a check that decoding produced data; when they are null
				// or empty the slot stays hidden from the reset.
				byte[] bytes = ImageUtil.fromBitmapToBytes(bitmap);
				if (bytes != null && bytes.length > 0) {
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
					imageView.setTag(imagePath);
				}
			}
			// Empties the caller's list, so it must be mutable; passing the same list again hits
			// the size check and changes nothing.
			paths.clear();
		}
	}
	/**
	 * Because commitFeedback only counts VISIBLE slots, hiding them here also drops them from the
	 * next submission; their tags are left in place.
	 */
	private void resetImage() {
		image1.setImageBitmap(null);
		image1.setVisibility(View.GONE);
		image2.setImageBitmap(null);
		image2.setVisibility(View.GONE);
		image3.setImageBitmap(null);
		image3.setVisibility(View.GONE);
	}
	private void enlarge(String filePath) {
		ExceptionFeedbackEnlargeFragment dialog = new ExceptionFeedbackEnlargeFragment();
		Bundle bundle = new Bundle();
		// The enlarge dialog reads the path from the "imagePath" argument.
		bundle.putString("imagePath", filePath);
		dialog.setArguments(bundle);
		FragmentManager manager2 = ApplicationContext.getCurrentActivity().getFragmentManager();
		dialog.show(manager2, ExceptionFeedbackEnlargeFragment.class.getSimpleName());
	}
	/**
	 * Checks content first, then contact; the first blank one, including whitespace-only text
	 * under isBlank, shows a toast and returns with nothing posted.
	 */
	private void commitFeedback() {
		Map<String, Object> postBody = new HashMap<String, Object>();
		
		String subject = exceptionContent.getText().toString();
		if (StringUtils.isBlank(subject)) {
			Toast.makeText(getActivity(), "填写反馈内容", Toast.LENGTH_LONG).show();
			return;
		}
		postBody.put("subject", subject);
		
		String contact = exceptionContact.getText().toString();
		if (StringUtils.isBlank(contact)) {
			Toast.makeText(getActivity(), "填写联系方式", Toast.LENGTH_LONG).show();
			return;
		}
		postBody.put("phone", contact);
		
		//收集附件
		String fujian1 = "";
		String fujian2 = "";
		String fujian3 = "";
		// A hidden slot may still carry an old tag, so visibility rather than the tag decides
		// whether it is an attachment.
		if (image1.getVisibility() == View.VISIBLE) {
			fujian1 = (String) image1.getTag();
		}
		if (image2.getVisibility() == View.VISIBLE) {
			fujian2 = (String) image2.getTag();
		}
		if (image3.getVisibility() == View.VISIBLE) {
			fujian3 = (String) image3.getTag();
		}
		
		ExceptionFeedbackSubmitEvent exceptionFeedbackSubmitEvent = new ExceptionFeedbackSubmitEvent();
		// Each file field stays null for an empty slot; submit turns that into a FileEntity with
		// null name and file.
		if (!StringUtils.isBlank(fujian1)) exceptionFeedbackSubmitEvent.file = new File(fujian1);
		if (!StringUtils.isBlank(fujian2)) exceptionFeedbackSubmitEvent.file2 = new File(fujian2);
		if (!StringUtils.isBlank(fujian3)) exceptionFeedbackSubmitEvent.file3 = new File(fujian3);
		exceptionFeedbackSubmitEvent.phone = contact;
		exceptionFeedbackSubmitEvent.subject = subject;
		
		EventBus.getDefault().post(exceptionFeedbackSubmitEvent);
		// Stays disabled until submit's error path or finally block re-enables it on the UI
		// thread, which blocks duplicate submissions in between.
		exceptionCommit.setEnabled(false);
		
	}
	/**
	 * BACKGROUND mode keeps the compression and blocking upload off the main thread, so any view
	 * access below has to go through runOnUiThread.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void submit(final ExceptionFeedbackSubmitEvent event) throws Exception {
		// The dialog is created asynchronously, so dialogLoading may still be null when a later
		// step tries to dismiss it.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogLoading.Builder builder = new DialogLoading.Builder(getActivity());
				dialogLoading = builder.setIsShowMessage(true)
						.setMessage("提交中...")
						.setIsCancelable(false).create();
				dialogLoading.show();				
			}
		});
		
		File logFile = null;
		try {
			//压缩日志文件
			String sdcardPath = getActivity().getExternalCacheDir()+"/logs";
			File dir = new File(sdcardPath);
			// With no logs yet the archive is sent empty.
			dir.mkdirs();
			String gzFilePath = getActivity().getExternalCacheDir()+"/logFile.gz";
			logFile = new File(gzFilePath);
			
			// Any exception here ends the submission before the upload: the user sees the
			// exception message and the button is enabled again.
			FileUtils.compress(Arrays.asList(dir.listFiles()),logFile);
		} catch (final Exception e) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialogLoading != null) {
						dialogLoading.dismiss();
					}
					exceptionCommit.setEnabled(true);
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		
		RestClient restClient = RestClient.getInstance();
		String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/appexception/submit";
		String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
		Map<String, Object> postBody = new HashMap<String, Object>();
		postBody.put("phone", event.phone);
		postBody.put("subject", event.subject);
		
		try {
			FileEntity fileEntity1 = new FileEntity();
			fileEntity1.setFileName(event.file != null ? event.file.getName() : null);
			fileEntity1.setFile(event.file);
			
			FileEntity fileEntity2 = new FileEntity();
			fileEntity2.setFileName(event.file2 != null ? event.file2.getName() : null);
			fileEntity2.setFile(event.file2);
			
			FileEntity fileEntity3 = new FileEntity();
			fileEntity3.setFileName(event.file3 != null ? event.file3.getName() : null);
			fileEntity3.setFile(event.file3);
			
			FileEntity fileEntity4 = new FileEntity();
			fileEntity4.setFileName(logFile.getName());
			fileEntity4.setFile(logFile);
			
			// Parts go in the order three images, then the log archive; the success toast appears
			// only if this call returns without throwing.
			restClient.postAndReturnString(url, postBody, token, fileEntity1, fileEntity2, fileEntity3, fileEntity4);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), "提交成功", Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		} finally {
			// Runs after both success and failure, so the form text and previews are cleared even
			// when the upload failed.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialogLoading != null) {
						dialogLoading.dismiss();
					}
					exceptionCommit.setEnabled(true);
					exceptionContent.setText("");
					resetImage();
					exceptionContact.setText("");
				}
			});
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs before unregistering, so the list is refreshed as this fragment goes away.
		close();
		EventBus.getDefault().unregister(this);
	}
	/**
	 * Finds the list dialog by its class simple-name tag in the current activity's
	 * FragmentManager; instanceof also returns false when nothing is found, so a missing list is
	 * skipped.
	 */
	private void close() {
		Activity activity = ApplicationContext.getCurrentActivity();
		FragmentManager manager = activity.getFragmentManager();
		String ExceptionListFragment_TAG = ExceptionListFragment.class.getSimpleName();
		Fragment dialogExceptionListFragment = manager.findFragmentByTag(ExceptionListFragment_TAG);
		if (dialogExceptionListFragment instanceof ExceptionListFragment) {
			ExceptionListFragment dialogExceptionList = (ExceptionListFragment) dialogExceptionListFragment;
			dialogExceptionList.page();
		}
	}
	
	/**
	 * Carries the form from the UI thread to the background subscriber; file fields are null for
	 * empty slots.
	 */
	public static class ExceptionFeedbackSubmitEvent extends Event {
		
		public String subject;
		public File file;
		public File file2;
		public File file3;
		public String phone;
		
	}
	
}
