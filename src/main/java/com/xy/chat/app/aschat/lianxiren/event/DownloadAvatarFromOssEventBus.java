/*
 * Downloads a contact's small avatar image from OSS when a DownloadAvatarFromOssEvent is posted,
 * and announces the saved file with a DownloadAvatarCompleteEvent. The main-thread subscriber
 * starts a DownloadAvatarTask. Its doExecute first makes one GET only to read the content length,
 * then truncates the local file and streams the body into it over a second request. onSuccess
 * compares the file size with the length it recorded, posting the completion event on a match and
 * deleting the file otherwise. onFailed deletes the file. The recorded length is kept in a field
 * so that doExecute and onSuccess can share it.
 */
package com.xy.chat.app.aschat.lianxiren.event;

import com.xy.chat.app.aschat.config.GatewayConfig;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.AbstractEventBus;
import com.xy.chat.app.aschat.event.DefaultAsyncTask;
import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * 从OSS上下载头像事件EventBus。
 * 
 */
public class DownloadAvatarFromOssEventBus extends AbstractEventBus {

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDownloadAvatarFromOssEvent(DownloadAvatarFromOssEvent event){
		// The event goes to the constructor so onSuccess and onFailed can read lianxirenId, and
		// goes to execute so doExecute receives it.
		new DownloadAvatarTask(event).execute(event);
	}

	static class DownloadAvatarTask extends DefaultAsyncTask {

		private Event event;

		private LianxirenDao lianxirenDao;

		/**
		 * Set by doExecute from the first request. getContentLength gives -1 when the server sends
		 * no length, and then the size check in onSuccess can never match.
		 */
		private long currentDownloadFileLength;

		DownloadAvatarTask(Event event){
			this.event = event;
			if(null == this.lianxirenDao){
				this.lianxirenDao = Manager.getInstance().getLianxirenDao();
			}
		}

		@Override
		protected void onBeforeExecute(){

		}

		@Override
		protected AsyncTaskResult doExecute(Event event) throws Exception{
			DownloadAvatarFromOssEvent downloadAvatarFromOssEvent = (DownloadAvatarFromOssEvent)event;

			long lianxirenId = downloadAvatarFromOssEvent.lianxirenId;
			String avatarOssUrl = downloadAvatarFromOssEvent.avatarOssUrl;
			int version = downloadAvatarFromOssEvent.version;
			// For contact id 42 this is <avatar dir>/42_avatar.jpg; onFailed rebuilds the same
			// path to delete the file.
			String avatarStoragePath = FileUtils.getAvatarStoragePath(ApplicationContext.getCurrentActivity()) + File.separator + lianxirenId
					+ "_avatar.jpg";

			InputStream inputStream = null;

			RandomAccessFile avatarRandomAccessFile = null;

			HttpURLConnection httpURLConnection = null;

			try{
				// Both connections use this URL, built from the configured OSS base and the
				// event's relative path with "-small" passed to FileUtils.assembleFileName.
				String smallImageUrl = FileUtils.assembleFileName(GatewayConfig.OssUrl + File.separator + avatarOssUrl, "-small");

				File avatar = new File(avatarStoragePath);

				// 获取待下载文件的全部长度。
				{
					HttpURLConnection httpURLConnectionT;
					httpURLConnectionT = (HttpURLConnection)new URL(smallImageUrl).openConnection();
					httpURLConnectionT.setRequestMethod("GET");
					httpURLConnectionT.connect();
					this.currentDownloadFileLength = httpURLConnectionT.getContentLength();
					httpURLConnectionT.disconnect();
				}

				// 随机读取本地文件，默认文件指针指向"首部"。
				avatarRandomAccessFile = new RandomAccessFile(avatar, "rwd");
				// Truncating to zero discards any earlier download, so length and start are always
				// 0 and the Range header below asks for the whole file, "bytes=0-".
				avatarRandomAccessFile.setLength(0);
				long length = avatarRandomAccessFile.length();
				long start = length;

				// 获取OSS文件的访问权并指定读文件的位置。
				httpURLConnection = (HttpURLConnection)new URL(smallImageUrl).openConnection();
				httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
				// 设置读文件起始位置
				httpURLConnection.setRequestProperty("Range", "bytes=" + start + "-");
				httpURLConnection.connect();

				// 获取InputStream
				inputStream = httpURLConnection.getInputStream();
				byte[] buffer = new byte[1024];
				int len = 0;

				// 设置本地文件指针偏移量
				avatarRandomAccessFile.seek(start);
				// read returns -1 at end of stream; each chunk of up to 1024 bytes is written at
				// the current file pointer.
				while((len = inputStream.read(buffer)) != -1){
					avatarRandomAccessFile.write(buffer, 0, len);
				}

			}catch (Exception e){
				e.printStackTrace();
				// The exception is rethrown after printing, so a failed download never returns a
				// result.
				throw e;
			}finally{

				// Closes the file, then the stream, then the connection; any exception raised
				// while closing is ignored.
				try{
					if(null != avatarRandomAccessFile){
						avatarRandomAccessFile.close();
					}
					if(null != inputStream){
						inputStream.close();
					}
					if(null != httpURLConnection){
						httpURLConnection.disconnect();
					}
				}catch (Exception e){

				}
			}

			AsyncTaskResult asyncTaskResult = new AsyncTaskResult();
			asyncTaskResult.dataObject = avatarStoragePath;

			return asyncTaskResult;
		}

		@Override
		protected void onSuccess(AsyncTaskResult result) throws JSONException{
			long lianxirenId = ((DownloadAvatarFromOssEvent)event).lianxirenId;
			String object = (String)result.dataObject;

			File file = new File(object);
			// If the server reported 5120 bytes and the file holds 5120, the completion event
			// carries the path; if the file holds 3000, it is deleted and no event is posted.
			if(file.length() == this.currentDownloadFileLength){
				DownloadAvatarCompleteEvent downloadAvatarCompleteEvent = new DownloadAvatarCompleteEvent();
				downloadAvatarCompleteEvent.lianxirenId = lianxirenId;
				downloadAvatarCompleteEvent.avatarStoragePath = (String)result.dataObject;
				EventBus.getDefault().post(downloadAvatarCompleteEvent);
			}else{
				if(file.exists()){
					file.delete();
				}
			}
		}

		@Override
		protected void onFailed(AsyncTaskResult result){
			long lianxirenId = ((DownloadAvatarFromOssEvent)event).lianxirenId;
			// Rebuilds the path used in doExecute as a parent and child so that any partial file
			// is removed.
			File file = new File(FileUtils.getAvatarStoragePath(ApplicationContext.getCurrentActivity()), lianxirenId + "_avatar.jpg");
			if(file.exists()){
				file.delete();
			}
		}

	}
}
