/*
 * Runs one Event on a background thread through a template: subclasses put the work in doExecute
 * and react on the UI thread through onBeforeExecute, onSuccess, onFailed and onComplete.
 * doInBackground turns any thrown exception into a result that carries it and attaches the first
 * event to the result. onPostExecute calls onFailed when the result holds an exception and
 * onSuccess otherwise, then calls onComplete. Cancellation skips both and calls onComplete with
 * null.
 */
package com.xy.chat.app.aschat.event;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.xy.chat.app.aschat.context.ApplicationContext;

import org.json.JSONException;

public class DefaultAsyncTask extends AsyncTask<Event, DefaultAsyncTask.AsyncTaskProgress, com.xy.chat.app.aschat.event.DefaultAsyncTask.AsyncTaskResult>{

	private static final String LOG_TAG = com.xy.chat.app.aschat.event.DefaultAsyncTask.class.getSimpleName();
	
	/**
	 * The default returns null, so without an override onSuccess and onComplete receive null.
	 */
	protected com.xy.chat.app.aschat.event.DefaultAsyncTask.AsyncTaskResult doExecute(Event event) throws Exception{
		return null;
	}
	
	protected void onBeforeExecute(){}
	
	protected void onSuccess(com.xy.chat.app.aschat.event.DefaultAsyncTask.AsyncTaskResult result) throws JSONException{
	}
	
	/**
	 * Expects a non-null result with a non-null exception; it logs the exception and shows its
	 * message as a long toast on the current activity.
	 */
	protected void onFailed(com.xy.chat.app.aschat.event.DefaultAsyncTask.AsyncTaskResult result){
		Exception ex = result.exception;
		Log.e(LOG_TAG, ex.getMessage(), ex);
		Toast.makeText(ApplicationContext.getCurrentActivity(), result.exception.getMessage(), Toast.LENGTH_LONG).show();
	}
	
	protected void onComplete(com.xy.chat.app.aschat.event.DefaultAsyncTask.AsyncTaskResult result){}

	@Override
	protected void onPreExecute() {
		onBeforeExecute();
	}

	@Override
	protected com.xy.chat.app.aschat.event.DefaultAsyncTask.AsyncTaskResult doInBackground(Event... params) {
		com.xy.chat.app.aschat.event.DefaultAsyncTask.AsyncTaskResult result = null;
		try{
			// Only the first parameter is used; null or empty params give a null event.
			Event event = params!=null&&params.length>0?params[0]:null;
			result = doExecute(event);
		}catch (Exception e) {
			result = new com.xy.chat.app.aschat.event.DefaultAsyncTask.AsyncTaskResult();
			result.exception = e;
		}
		// A null result from doExecute stays null, so no event is attached and the hooks get null.
		if(result!=null){
			Event event = params!=null&&params.length>0?params[0]:null;
			result.event = event;
		}
		return result;
	}

	@Override
	protected void onPostExecute(com.xy.chat.app.aschat.event.DefaultAsyncTask.AsyncTaskResult result) {
		// Failure depends only on a non-null exception, so a null result is treated as success.
		boolean flag = (result!=null?result.exception:null)!=null;
		if(flag){
			onFailed(result);
		}else{
			try {
				onSuccess(result);
			} catch (JSONException e) {
				// The JSONException from onSuccess is wrapped in a result, creating one if needed,
				// so onFailed has an exception to report.
				if(result==null){
					result = new com.xy.chat.app.aschat.event.DefaultAsyncTask.AsyncTaskResult();
				}
				result.exception = e;
				onFailed(result);
			}
		}
		onComplete(result);
	}

	@Override
	protected void onCancelled() {
		onComplete(null);
	}
	
	public static class AsyncTaskResult{
		public Exception exception;
		public Object dataObject;
		public Event event;
	}
	
	public static class AsyncTaskProgress{
		
	}
	
}
