/*
 * Uploads posts one after another on a background task and shares each successful one to the
 * chosen social platforms. addTask appends a post's parameters and its save-to-gallery flag to two
 * static queues shared by every instance, starting a task only when none is running. The task
 * drains the queue, uploads each post, asks the media scanner to index the local file where
 * requested, and sends results to the UI thread, where sharing runs. When a task ends it either
 * reports the success count to the adapter or starts another task for posts queued meanwhile.
 */
package com.alvelio.viss.upload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.SinaWeiboManager;
import com.alvelio.viss.account.TencentManager;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.ServiceRequest;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadManager {
	
	/**
	 * Parallel static queues: each addTask adds one entry to both and each processed post pops one
	 * from both, so the nth flag belongs to the nth parameters.
	 */
	private static LinkedList<JSONObject> postParams = new LinkedList<JSONObject>();
	private static LinkedList<Boolean> saveGallerys = new LinkedList<Boolean>();
	/**
	 * At most one upload task exists across all instances; null means none is running.
	 */
	private static UploadPostAsyncTask task;
	
	public interface UploadManagerAdapter {
		public void onUploadFailed(String caption, JSONObject json, boolean saveGallery);
		public void onUploadFinished(int success);
		public void onUploadStart(String caption);
		public void onUploadPostFinished();
	}
	UploadManagerAdapter adapter = null; 
	
	Context context = null;
	
	private Context getContext() {
		return context;
	}
	
	public UploadManager(Context context) {
		this.context = context;
	}
	
	public void setAdapter(UploadManagerAdapter adapter) {
		this.adapter = adapter;
	}
	
	public void addTask(JSONObject params, boolean saveGallery) {
		postParams.add(params);
		saveGallerys.add(saveGallery);
		// The size check always passes after the add; a task starts only when none exists,
		// otherwise the running loop picks up this entry.
		if (postParams.size() != 0 && UploadManager.task == null) {
			UploadManager.task = new UploadPostAsyncTask();
			task.execute();
		}
	}
	
	
	private static void shareToSocialPlatform(JSONArray social, Post post, String imagePath) {
		for (int i=0; i < social.length(); i++) {
			// Each entry of social is matched against platform names; Weibo receives the local
			// image file, while Tencent receives the uploaded post's images/small URL.
			if (AccountManager.getNameOfSocialPlatform(AccountManager.SocialPlatform.SocialPlatformSinaWeibo).equals(social.optString(i))) {
				//sina weibo
				SinaWeiboManager.getInstance().postImageStatus(imagePath, "@Viss_me " + post.getCaption(), null);
			}
			else if (AccountManager.getNameOfSocialPlatform(AccountManager.SocialPlatform.SocialPlatformTencent).equals(social.optString(i))) {
				//tencent
				String imageURL = JPath.parse(post.getJSONObject(), "images/small", "");
				TencentManager.getInstance().postImageStatus("@viss-me " + post.getCaption(), imageURL, null);
			}
		}
	}
	
	private class UploadPostAsyncTask extends AsyncTask<Void, Object, Integer> {
		
		@Override
		protected void onPreExecute() {
			Analytics.logEvent("Post_Upload", null, true);
			
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int successCnt = 0;
			// Loops until the queue is empty, so posts added while it runs are uploaded by the
			// same task. Example: three queued posts with the second failing give a result of 2.
			while (!postParams.isEmpty()) {
				JSONObject json = postParams.pop();
				JSONObject fields = json.optJSONObject("fields");
				Post post;
				String caption = "";
				if (fields != null) {
					post = new Post(fields);
					caption = post.getCaption();
				}
				adapter.onUploadStart(caption);
				Analytics.logEvent("Post_Add", null, true);
				JSONObject result = ServiceRequest.uploadPost(json.optString("imagePath"), json.optJSONObject("fields"));
				Analytics.endTimedEvent("Post_Add");
				if (result != null) {
					successCnt++;
				}
				// Runs on the background thread; sharing reaches the UI thread through
				// publishProgress.
				onPostUploaded(json, result == null ? null : new Post(result), caption);
			}
			return successCnt;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			// Values are (true, social array, post, image path) after a success and (false,
			// fields) after a failure; only the first form triggers sharing.
			if (values.length == 0) {
				return;
			}
			Boolean successful = (Boolean)values[0];
			if (successful == true) {
				JSONArray social = (JSONArray)values[1];
				Post post = (Post)values[2];
				String imagePath = (String)values[3];
				
				shareToSocialPlatform(social, post, imagePath);
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			onUploadTaskDidFinish(result);
		}
		
		private void onPostUploaded(JSONObject json, Post result, String caption) {
			JSONObject fields = json.optJSONObject("fields");
			// Popped for every post, success or failure, to keep the flag queue aligned with
			// postParams.
			boolean saveGallery = saveGallerys.pop();
			
			if (result != null) {
				if (saveGallery == true) {
					boolean galleryImage = false;
					
					// imageUri may hold a Uri object or its string form; anything else leaves uri
					// null.
					if(json.has("imageUri")){
						Object uriObj = json.opt("imageUri");
						Uri uri = null;

						if(uriObj instanceof Uri){
							uri = (Uri) uriObj;
						}
						else if(uriObj instanceof String){
							uri = Uri.parse((String)uriObj);
						}
						
						// A content URI means the image already lives in the gallery
						if (uri != null && "content".equals(uri.getScheme())) {
							galleryImage = true;
						}
					}
					
					// A file not already in the gallery is announced to the media scanner by path
					// so it appears there; an empty imagePath skips this.
					if (galleryImage == false && !json.optString("imagePath").equals("")) {
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						
						File f = new File(json.optString("imagePath"));
						Uri contentUri = Uri.fromFile(f);
						
						mediaScanIntent.setData(contentUri);
						
						getContext().sendBroadcast(mediaScanIntent);
					}
				}
			
				JSONArray social = fields.optJSONArray("social");
				publishProgress(true, social, result, json.optString("imagePath"));
			}
			else {
				Analytics.logEvent("Post_Upload_failed");
				
				// Hands back the caption, parameters and flag of the failed post.
				adapter.onUploadFailed(caption, json, saveGallery);
				
				publishProgress(false, fields);
			}

			adapter.onUploadPostFinished();
			
			Analytics.endTimedEvent("Post_Upload");
		}
	}
	
	private void onUploadTaskDidFinish(int uploadedCnt) {
		// Cleared first so a later addTask can start a new task.
		UploadManager.task = null;
		if (postParams.size() == 0) {
			adapter.onUploadFinished(uploadedCnt);
		}
		else {
			// Posts were queued after the task stopped looping; start another one
			UploadManager.task = new UploadPostAsyncTask();
			task.execute();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {

		super.finalize();
		
		// Drops the references to the context and adapter when this manager is finalized.
		context = null;
		adapter = null;
	}
}
