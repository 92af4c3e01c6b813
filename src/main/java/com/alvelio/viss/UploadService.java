/*
 * Runs uploads described by JSON in start intents through an UploadManager, acting as the
 * manager's adapter and reporting through notifications. Each start command parses the params
 * extra, creates the manager on first use and queues the task. onUploadStart puts the service in
 * the foreground with an uploading notification, and onUploadFailed posts a retry notification
 * whose tap restarts the service with the same params. onUploadFinished posts a running total and
 * stops the service, and onUploadPostFinished removes the foreground notification. Notifications
 * are built with the legacy constructor below Honeycomb, with Builder.getNotification up to Jelly
 * Bean, and with Builder.build from Jelly Bean on.
 */
package com.alvelio.viss;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.alvelio.viss.activity.VissTabActivity;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.upload.UploadManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service implements UploadManager.UploadManagerAdapter {

	public static final String EXTRA_PARAMETERS = "params";
	public static final String EXTRA_SAVE_GALLERY = "save_gallery";
	
	/**
	 * Tag shared by retry notifications; with retryCnt as the id, each failure gets its own
	 * notification.
	 */
	private static final String TAG_RETRY_NOTIFICATION = UploadService.class.getName() + ".retry";
	/**
	 * Static, so it keeps counting across service instances in the process; it serves as both a
	 * notification id and a PendingIntent request code.
	 */
	private static int retryCnt = 0;

	private static final int ID_FINISHED_NOTIFICATION = 0;
	private static final int ID_UPLOADING_NOTIFICATION = 1;

	/**
	 * Static running total shown in the finished notification, kept across service instances until
	 * clearUploadedCount resets it.
	 */
	private static int uploadedSum = 0;
	
	/**
	 * {@link UploadManager} manage and upload task
	 */
	UploadManager manager;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding returns no interface.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) { 
		
		// Gallery saving defaults to true when the extra is absent.
		boolean saveGallery = intent.getBooleanExtra(EXTRA_SAVE_GALLERY, true);
		
		String params = intent.getStringExtra(EXTRA_PARAMETERS);

		if (params != null) {
			JSONObject json = null;
			try {
				// Unparseable params leave json null, so the intent is ignored with no task and no
				// toast.
				json = new JSONObject(params);
			} catch (JSONException e) {

			}
			if (json != null) {
				// The manager is created once per service instance and reused, so later start
				// commands queue on the same manager.
				if (manager == null) {
					manager = new UploadManager(this);
					manager.setAdapter(this);
				}
				// start
				manager.addTask(json, saveGallery);
				// Tell the user the upload has started
				Toast.makeText(this, R.string.message_start_upload, Toast.LENGTH_LONG).show();
			}
		}

		// If the process is killed, the system restarts the service and redelivers the intent,
		// queuing its upload again.
		return START_REDELIVER_INTENT;
	}

	@Deprecated
	private final Notification getLoadingNotification(String caption) {
		// Non-empty captions are wrapped in double quotes, so beach becomes "beach"; null or empty
		// captions are passed through unchanged.
		String ticker = getString(R.string.ticker_notification_uploading,
				caption == null || caption.length() == 0 ? caption : String.format("\"%s\"", caption));

		return createNotification(ticker, null, true,
				null);
	}

	@Deprecated
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private final Notification getLoadingNotificationHoneycomb(String caption) {
		String ticker = getString(R.string.ticker_notification_uploading,
				caption == null || caption.length() == 0 ? caption : String.format("\"%s\"", caption));

		Notification.Builder builder = newNotificationBuilder(ticker, null, true, null);

		return builder.getNotification();
	}

	@Deprecated
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private final Notification getLoadingNotificationICS(String caption) {
		String ticker = getString(R.string.ticker_notification_uploading,
				caption == null || caption.length() == 0 ? caption : String.format("\"%s\"", caption));

		Notification.Builder builder = newNotificationBuilder(ticker, null, true, null);
		// A maximum of zero with indeterminate set to true shows a spinning bar rather than a
		// percentage.
		builder.setProgress(0, 0, true);
		return builder.getNotification();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private final Notification getLoadingNotificationJellyBean(String caption) {
		String ticker = getString(R.string.ticker_notification_uploading,
				caption == null || caption.length() == 0 ? caption : String.format("\"%s\"", caption));

		Notification.Builder builder = newNotificationBuilder(ticker, null, true,
				null);
		builder.setProgress(0, 0, true);
		return builder.build();
	}
	
	@Deprecated
	@SuppressWarnings("deprecation")
	private final Notification createNotification(String ticker, String content, boolean isOngoing,
			PendingIntent contentIntent) {
		Notification notice = new Notification(R.drawable.icon_status,
				ticker, System.currentTimeMillis());
		// Sound, vibration and lights all use the defaults.
		notice.defaults = Notification.DEFAULT_ALL;

		// Ongoing notifications cannot be swiped away; the others clear themselves when tapped.
		if (isOngoing) {
			notice.flags |= Notification.FLAG_ONGOING_EVENT;
		} else {
			notice.flags |= Notification.FLAG_AUTO_CANCEL;
		}

		// check contentIntent null
		contentIntent = contentIntent == null ? PendingIntent.getActivity(this, 0, null, 0) : contentIntent;

		notice.tickerText = ticker;
		notice.setLatestEventInfo(this, ticker, content, contentIntent);
		return notice;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Notification.Builder newNotificationBuilder(String ticker, String content, boolean isOngoing,
			PendingIntent contentIntent) {
		Notification.Builder builder = new Notification.Builder(this)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.icon_status)
				.setTicker(ticker)
				.setContentTitle(ticker)
				.setContentText(content)
				.setWhen(System.currentTimeMillis())
				.setOngoing(isOngoing)
				.setAutoCancel(!isOngoing)
				.setContentIntent(contentIntent);
		return builder;
	}

	@Deprecated
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private final Notification createNotificationV11(String ticker, String content, boolean isOngoing,
			PendingIntent contentIntent) {
		
		Notification.Builder builder = newNotificationBuilder(ticker, content, isOngoing, contentIntent);

		return builder.getNotification();

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private final Notification createNotificationJellyBean(String ticker, String content, boolean isOngoing,
			PendingIntent contentIntent) {
		Notification.Builder builder = newNotificationBuilder(ticker, content, isOngoing, contentIntent);
		return builder.build();
	}

	private final Notification getFinishedNotification() {
		// uploadedSum is the total since the last clearUploadedCount, not just the latest batch.
		String ticker = getString(R.string.ticker_notification_finished_upload, uploadedSum);
		
		String contentText = getString(R.string.notification_content_text_finished_upload);

		Intent intent = new Intent(this, VissTabActivity.class);
		intent.setAction(FeedActivity.ACTION_DID_UPLOAD);
		// Opens VissTabActivity with ACTION_DID_UPLOAD, reusing an existing instance on top of a
		// cleared task instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		Notification notice;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notice = createNotification(ticker, contentText, false,
					contentIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notice = createNotificationJellyBean(ticker, contentText, false, contentIntent);
		} else {
			notice = createNotificationV11(ticker,contentText, false, contentIntent);
		}

		return notice;
	}
	
	private final Notification getRetryNotification(String caption, JSONObject params, boolean saveGallery) {
		String ticker = getString(R.string.upload_failed_message, caption);

		String contentText = getString(R.string.notification_content_text_retry);

		Intent intent = new Intent(this, UploadService.class);
		intent.putExtra(EXTRA_PARAMETERS, params.toString());
		intent.putExtra(EXTRA_SAVE_GALLERY, saveGallery);

		// A distinct request code per failure keeps each retry PendingIntent separate; with a
		// shared code the system would return the first PendingIntent with its old params, since
		// extras do not make intents distinct.
		PendingIntent contentIntent = PendingIntent.getService(this, retryCnt, intent, 0);

		Notification notice;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notice = createNotification(ticker, contentText, false,
					contentIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notice = createNotificationJellyBean(ticker, contentText, false, contentIntent);
		} else {
			notice = createNotificationV11(ticker,contentText, false, contentIntent);
		}

		return notice;
	}

	private void startUploadingNotification(String caption) {
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = getLoadingNotificationJellyBean(caption);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			notification = getLoadingNotificationICS(caption);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			notification = getLoadingNotificationHoneycomb(caption);
		} else {
			notification = getLoadingNotification(caption);
		}

		// Turns this into a foreground service under the uploading notification's id, which makes
		// it less likely to be killed mid-upload.
		startForeground(ID_UPLOADING_NOTIFICATION, notification);
	}

	public static void clearUploadedCount() {
		uploadedSum = 0;
	}
	
	@Override
	public void onUploadFinished(int uploadedCnt) {
		// A batch with no uploads posts nothing but still stops the service.
		if (uploadedCnt > 0) {
			uploadedSum += uploadedCnt;
			NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The same tag and id are used each time, so a new finished notification replaces the
			// previous one with the updated total.
			mNM.notify(UploadService.class.getName(), ID_FINISHED_NOTIFICATION,
					getFinishedNotification());
		}
		stopSelf();
	}

	@Override
	public void onUploadStart(String caption) {
		startUploadingNotification(caption);
	}

	@Override
	public void onUploadFailed(String caption, JSONObject params, boolean saveGallery) {
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Arguments are evaluated left to right, so the id takes the current retryCnt while
		// getRetryNotification already sees the incremented value. Example: the first failure gets
		// id 0 and request code 1.
		mNM.notify(TAG_RETRY_NOTIFICATION, retryCnt++, getRetryNotification(caption, params, saveGallery));
	}

	@Override
	public void onUploadPostFinished() {
		// Passing true also removes the uploading notification.
		stopForeground(true);
	}
}
