/*
 * Imports a user's friends and then their chat groups on a background thread, behind a loading
 * dialog the user cannot cancel. execute takes two strings: the user id handed to both
 * LocalStorageSyn imports, and a numeric user id recorded in ImportDataDao only after both imports
 * finish without an exception. Progress steps 1 and 2 set fixed dialog messages, and
 * ImportDataTaskProgressEvent messages received over EventBus during the run replace that text.
 */
package com.xy.chat.app.aschat.lianxiren.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dorridex.android.common.dialog.loading.DialogLoading;
import com.xy.chat.app.aschat.lianxiren.dao.ImportDataDao;
import com.xy.chat.app.aschat.local.storage.LocalStorageSyn;

import java.net.SocketException;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImportDataTask extends AsyncTask<String, Integer, Exception> {
	private final static String TAG = ImportDataTask.class.getSimpleName();
	
	private DialogLoading dialogLoading = null;
	private Context context = null;
	private Runnable runnable;
	
	public ImportDataTask(Context context, Runnable runnable){
		this.context = context;
		this.runnable = runnable;
	}
	
	@Override
	protected void onPreExecute(){
		// Registered here and unregistered in onPostExecute, so progress events reach the dialog
		// only while the task runs.
		EventBus.getDefault().register(this);
		this.dialogLoading = new DialogLoading.Builder(context).setIsShowMessage(true).setMessage("开始导入资料...").setIsCancelable(false).create();
		this.dialogLoading.show();
	}
	
	@Override
	protected void onPostExecute(Exception e){
		EventBus.getDefault().unregister(this);
		if(e!=null){
			Log.e(TAG, e.getMessage(), e);
		}
		// The callback runs whether the import succeeded or failed, before the dialog is
		// dismissed.
		if(this.runnable!=null){
			this.runnable.run();
		}
		if(this.dialogLoading!=null){
			this.dialogLoading.dismiss();
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values){
		int value = values[0];
		if(value==1){
			dialogLoading.setMessage("开始导入好友资料...");
		}else if(value==2){
			dialogLoading.setMessage("开始导入群组资料...");
		}
	}

	@Override
	protected Exception doInBackground(String... params) {
		String userId = params[0];
		try{
			LocalStorageSyn localStorage = LocalStorageSyn.getInstance();

			//导入好友
			publishProgress(1);
			localStorage.importFriends(userId);

			//导入群
			publishProgress(2);
			localStorage.importChatGroups(userId);
		}catch(Exception e){
			// Only a failure with a non-blank message whose cause is a SocketException exits the
			// process; any other failure is returned to onPostExecute.
			if(!StringUtils.isBlank(e.getMessage()) && e.getCause() instanceof SocketException){
				System.exit(0);
			}
			return e;
		}
		long uid = Long.parseLong(params[1]);
		ImportDataDao.getInstance(context).setImported(uid);
		return null;
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void importDataTaskProgress(ImportDataTaskProgressEvent event){
		Log.i(TAG, "订阅收到 " + event + " 数据导入进度消息");
		if(dialogLoading!=null){
			dialogLoading.setMessage(event.getProgress());
		}
	}
}
