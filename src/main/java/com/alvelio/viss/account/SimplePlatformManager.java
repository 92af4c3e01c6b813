/*
 * A shared base for per-platform account managers: it keeps one serialized object per platform in
 * a private app file, and supplies the login plumbing and alert dialogs. Subclasses choose what is
 * saved and restored through the abstract hooks, and the file name depends on whether the build is
 * a production build. LoginAdapter and LoginResultReceiver carry a login's outcome from the login
 * activity back to the code that asked, together with the RequestCallback to resume.
 * showSessionExpiredAlert asks the user to reconnect, runs the given Runnable on yes, or stores a
 * preference to stop asking.
 */
package com.alvelio.viss.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.alvelio.viss.AppData;
import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager.SocialPlatform;
import com.alvelio.viss.util.AppPreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import org.json.JSONObject;

public abstract class SimplePlatformManager {
	
	/**
	 * Holds the callback to resume after a login; LoginResultReceiver passes it back into onLogin
	 * so the subclass can retry with it.
	 */
	public static abstract class LoginAdapter {
		private RequestCallback callback;
		public LoginAdapter(RequestCallback cb) {
			callback = cb;
		}
		public abstract void onLogin(boolean success, Object result, RequestCallback callback);
		RequestCallback getRequestCallback() {
			return callback;
		}
	}
    public interface RequestCallback {
        public void onReturn(JSONObject result);
    }
    
	/**
	 * Each adapter gets at most one result, because any result code clears it. RESULT_OK passes a
	 * null result, RESULT_CANCELED passes resultData, and other codes only clear the adapter.
	 */
	public static class LoginResultReceiver extends ResultReceiver {
		private LoginAdapter reloginAdapter = null;

		public LoginResultReceiver(Handler handler) {
			super(handler);
		}
		
		public void setLoginAdapter(LoginAdapter adapter) {
			this.reloginAdapter = adapter;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (resultCode == Activity.RESULT_OK) {
				if (reloginAdapter != null) {
					reloginAdapter.onLogin(true, null, reloginAdapter.getRequestCallback());
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (reloginAdapter != null) {
					reloginAdapter.onLogin(false, resultData, reloginAdapter.getRequestCallback());
				}
			}
			reloginAdapter = null;
		}
	}

	/**
	 * Resets the subclass's in-memory state; clear calls it before deleting the file.
	 */
	abstract void onClear();
	/**
	 * The object that save serializes; when it is null, no object is written.
	 */
	abstract Object getSaveObject();
	/**
	 * Receives the object load read back from the file; load calls it only when that object is
	 * non-null.
	 */
	abstract void onSavedObjectLoaded(Object savedObject);
	/**
	 * Chooses the file per build type, so production and non-production builds use separate files
	 * when the names differ.
	 */
	abstract String getSaveFilename(boolean isProduction);
	
	public void save(Context context) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any earlier file. When getSaveObject returns null, the new
			// file holds only the stream header, and load then logs the read failure.
			fos = context.openFileOutput(getSaveFilename(AppData.isProductionBuild()), Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			Object obj = getSaveObject();
			if (obj != null) {
				oos.writeObject(obj);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null)
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * A missing file, as before the first login, is ignored silently. Class-cast and
	 * illegal-argument failures are also swallowed, and other read errors are only logged.
	 */
	public final synchronized void load(Context context) {
		try {
			FileInputStream fis = context.openFileInput(getSaveFilename(AppData.isProductionBuild()));
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object obj = ois.readObject();
			if (obj != null) {
				onSavedObjectLoaded(obj);
			}
		} catch (FileNotFoundException e) {
			// first time login, file may not exist
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			// wrong filename is specified
		} catch (IllegalArgumentException e) {
			// wrong filename is specified
		} 
	}
	
	/**
	 * Runs onClear first, then deletes the file; the result of delete is ignored, so a missing
	 * file is not an error.
	 */
	public final synchronized void clear(Context context) {
		onClear();
		File file = context.getFileStreamPath(getSaveFilename(AppData.isProductionBuild()));
		file.delete();
	}
	
    /**
     * The Facebook name comes from AccountManager, while the other two platform names come from
     * string resources.
     */
    public static final void showSessionExpiredAlert(final Context context, SocialPlatform type, final Runnable callback) {
    	String platformName = "";
    	switch (type) {
    	case SocialPlatformFacebook:
    		platformName = AccountManager.getNameOfSocialPlatform(SocialPlatform.SocialPlatformFacebook);
    		break;
    	case SocialPlatformSinaWeibo:
    		platformName = context.getString(R.string.sina_weibo);
    		break;
		case SocialPlatformTencent:
    		platformName = context.getString(R.string.tencent);
			break;
    	}
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.invalid_session_title, platformName))
                .setMessage(context.getString(R.string.invalid_session_message))
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            	if (callback != null) {
                            		callback.run();
                            	}
                            }
                        })
                .setNeutralButton(R.string.do_not_ask_me_again,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            	// Stores the preference that FacebookManager.requestUserInfo
                            	// checks before prompting again; choosing no only dismisses the
                            	// dialog.
                            	AppPreference.setShouldPromptReconnectSocialPlatform(
                            			((AlertDialog) dialog).getContext(), 
                            			false);
                            }
                        })
                .setNegativeButton(R.string.no, null);

		// Posted to the main looper so this can be called from callback threads; the dialog is
		// built and shown there.
		new Handler(context.getMainLooper()).post(new ShowAlertRunnable(builder));
    }
    
    private static class ShowAlertRunnable implements Runnable {
    	AlertDialog.Builder builder;

		public ShowAlertRunnable(AlertDialog.Builder builder) {
			super();
			this.builder = builder;
		}

		@Override
		public void run() {
			builder.show();
		}
    }

    /**
     * Unlike showSessionExpiredAlert, this shows the dialog directly instead of posting it, so it
     * is called on the main thread.
     */
    static void onAccountInvalid(Context context, SocialPlatform type, final Runnable callback) {
    	String platformName = "";
    	switch (type) {
		case SocialPlatformSinaWeibo:
    		platformName = context.getString(R.string.sina_weibo);
    		break;
		case SocialPlatformTencent:
    		platformName = context.getString(R.string.tencent);
			break;
    	}
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.invalid_account_title, platformName))
                .setMessage(context.getString(R.string.invalid_account_message, platformName))
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            	if (callback != null) {
                            		callback.run();
                            	}
                            }
                        });

        builder.show();
	}
}
