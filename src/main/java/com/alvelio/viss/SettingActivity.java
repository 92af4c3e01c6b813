/*
 * Builds the settings screen from a preference XML and keeps its social account rows in step with
 * the signed-in account. onCreate fills the fixed rows (version, about, find friends, feedback)
 * and keeps the Facebook, Tencent and Sina rows in fields. It fills those rows through
 * updateSocialPreferences and registers an account observer, which onDestroy removes. A linked
 * platform row shows a loading summary until the platform returns the user's name; an expired
 * session shows a notice, and tapping the row logs in again. Account removal unregisters push
 * messaging and closes the screen, while a profile update refreshes one platform row or logs that
 * platform out with a dialog.
 */
package com.alvelio.viss;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.FacebookManager;
import com.alvelio.viss.account.SimplePlatformManager;
import com.alvelio.viss.account.SinaWeiboManager;
import com.alvelio.viss.account.TencentManager;
import com.alvelio.viss.activity.FindFriendActivity;
import com.alvelio.viss.activity.MyTabActivity;
import com.alvelio.viss.commons.network.JSONCallback;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.fragment.FindFriendsFragment;
import com.alvelio.viss.gcm.GcmService;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.ServiceRequest;

import org.json.JSONObject;

public class SettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener
{
	/**
	 * Set in onCreate before the observer is registered, so the callbacks below can write to them.
	 */
	Preference prefFacebook;
	Preference prefTencent;
	Preference prefSina;

	/**
	 * Reacts to account changes from AccountManager. Only the removed and updated states do
	 * anything.
	 */
	private AccountManager.AccountStateObserver observer = new AccountManager.AccountStateObserver()
	{
		@Override
		public void onAccountStateChange(JSONObject userProfile)
		{
			final AccountManager manager = AccountManager.getInstance();

			switch (manager.getState())
			{
			// On removal, the GCM unregister request is started and the application's onTerminate
			// is called directly before the screen finishes.
			case AccountStateRemoved:
			{
				// unregister GCM
				final Intent gcmIntent = new Intent(SettingActivity.this,
						GcmService.class);
				gcmIntent.setAction(GcmService.ACTION_UNREGISTER);
				startService(gcmIntent);

				final VissApplication app = (VissApplication) getApplication();
				app.onTerminate();

				finish();
				break;
			}
			case AccountStateUpdated:
				onAccountUpdated(userProfile);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Checks Facebook, then Sina, then Tencent, and handles only the first key present. A profile
	 * with both Facebook and Sina keys updates the Facebook row only. A key whose value is not a
	 * JSON object makes optJSONObject return null, and that counts as a failed update.
	 */
	private void onAccountUpdated(JSONObject userProfile)
	{
		final String facebook = AccountManager.getNameOfSocialPlatform(AccountManager.SocialPlatform.SocialPlatformFacebook);
		final String sina = AccountManager.getNameOfSocialPlatform(AccountManager.SocialPlatform.SocialPlatformSinaWeibo);
		final String tencent = AccountManager.getNameOfSocialPlatform(AccountManager.SocialPlatform.SocialPlatformTencent);

		if (userProfile.has(facebook))
		{
			JSONObject fb = userProfile.optJSONObject(facebook);
			if (fb == null)
				onAccountUpdateFailed(AccountManager.SocialPlatform.SocialPlatformFacebook);
			else
			{
				prefFacebook.setTitle("Facebook");
				prefFacebook.setSummary(getName(AccountManager.SocialPlatform.SocialPlatformFacebook, fb));
			}
		}
		else if (userProfile.has(sina))
		{
			JSONObject obj = userProfile.optJSONObject(sina);
			if (obj == null)
				onAccountUpdateFailed(AccountManager.SocialPlatform.SocialPlatformSinaWeibo);
			else
			{
				prefSina.setTitle(R.string.sina_weibo);
				prefSina.setSummary(getName(AccountManager.SocialPlatform.SocialPlatformSinaWeibo, obj));
			}
		}
		else if (userProfile.has(tencent))
		{
			JSONObject obj = userProfile.optJSONObject(tencent);
			if (obj == null)
				onAccountUpdateFailed(AccountManager.SocialPlatform.SocialPlatformTencent);
			else
			{
				prefTencent.setTitle(R.string.tencent);
				prefTencent.setSummary(getName(AccountManager.SocialPlatform.SocialPlatformTencent, obj));
			}
		}
	}

	/**
	 * Logs the platform out, then shows a dialog naming it that can only be closed with OK. For
	 * any other platform value nothing happens.
	 */
	private void onAccountUpdateFailed(AccountManager.SocialPlatform platform)
	{
		String socialPlatform = null;
		switch (platform)
		{
		case SocialPlatformFacebook:
			socialPlatform = "Facebook";
			FacebookManager.getInstance().logout();
			break;
		case SocialPlatformSinaWeibo:
			socialPlatform = getString(R.string.sina_weibo);
			SinaWeiboManager.getInstance().logout(this);
			break;
		case SocialPlatformTencent:
			socialPlatform = getString(R.string.tencent);
			TencentManager.getInstance().logout(this);
			break;
		default:
			break;
		}

		if (socialPlatform != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.update_account_failed_title, socialPlatform))
					.setMessage(getString(R.string.update_account_failed_message, socialPlatform)).setCancelable(false)
					.setPositiveButton(R.string.ok, null).show();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MyTabActivity.isreturn = false;
		addPreferencesFromResource(R.xml.setting_pref);

		// If the app's own package is not found, info stays null and the version row keeps its XML
		// summary. Otherwise versionName "1.2" and versionCode 34 show as "1.2-34".
		PackageInfo info = null;
		try
		{
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		if (info != null)
			findPreference(getString(R.string.pref_version)).setSummary(info.versionName + "-" + info.versionCode);

		findPreference(getString(R.string.pref_about)).setIntent(RouteHelper.getAboutIntent(this));
		Intent findFriendIntent = new Intent(this, FindFriendActivity.class);
		findFriendIntent.putExtra("mode", FindFriendsFragment.Mode.Normal);
		findPreference(getString(R.string.pref_find_friend)).setIntent(findFriendIntent);
		findPreference(getString(R.string.pref_feedback)).setOnPreferenceChangeListener(this);

		prefFacebook = findPreference(getString(R.string.pref_connect_facebook));
		prefTencent = findPreference(getString(R.string.pref_connect_tencent));
		// The Tencent and Sina titles from the XML are used as format patterns, with the
		// platform's display name as the argument.
		prefTencent.setTitle(String.format(prefTencent.getTitle().toString(), getString(R.string.tencent)));
		prefSina = findPreference(getString(R.string.pref_connect_sina));
		prefSina.setTitle(String.format(prefSina.getTitle().toString(), getString(R.string.sina_weibo)));
		// Runs before the observer is added, so this first fill does not depend on an account
		// callback.
		updateSocialPreferences();

		AccountManager.getInstance().addObserver(observer);

		setupActionBar();
	}

	private void setupActionBar()
	{
		// The action bar's up arrow is set up only from Honeycomb on; older devices skip it.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setupActionBarHoneyComb();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBarHoneyComb()
	{
		ActionBar bar = getActionBar();
		if (bar != null)
			bar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onNavigateUp()
	{
		finish();
		return false;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference)
	{
		// Taps are matched by key against string resources. Recognised rows act and return false;
		// any other row goes to the default handling.
		String key = preference.getKey();
		if (this.getString(R.string.pref_about).equals(key))
		{
			FlurryAgent.logEvent("Setting_About");
		}
		else if (this.getString(R.string.pref_find_friend).equals(key))
		{
			Analytics.logEvent("Setting_Find_Friend");
		}
		else if (this.getString(R.string.pref_signout).equals(key))
		{
			AccountManager.getInstance().logout(this, true);
		}
		else if (this.getString(R.string.pref_connect_facebook).equals(key))
		{
			// The same pattern holds for each platform. If the platform is linked but its session
			// has expired, it logs in again and reloads the row's name on success. If it is linked
			// with a valid session, nothing happens. If it is not linked, linking starts through
			// AccountManager.
			if (AccountManager.getInstance().getUserProfile().hasFacebook())
			{
				if (!FacebookManager.getInstance().isSessionValid())
				{
					FacebookManager.getInstance().login(this, new FacebookManager.FacebookLoginAdapter() {
						@Override
						public void onLogin(boolean success, Object ex, SimplePlatformManager.RequestCallback cb)
						{
							if (success)
							{
								requestPlatformSummary(AccountManager.SocialPlatform.SocialPlatformFacebook);
							}
						}
					});
				}
			}
			else
			{
				AccountManager.getInstance().loginBySocialPlatform(this, AccountManager.SocialPlatform.SocialPlatformFacebook);
			}
		}
		else if (this.getString(R.string.pref_connect_sina).equals(key))
		{
			if (AccountManager.getInstance().getUserProfile().hasSinaWeibo())
			{
				if (!SinaWeiboManager.getInstance().isSessionValid())
				{
					SinaWeiboManager.getInstance().login(this, new SimplePlatformManager.LoginAdapter(null) {
						@Override
						public void onLogin(boolean success, Object ex, SimplePlatformManager.RequestCallback cb)
						{
							if (success)
							{
								requestPlatformSummary(AccountManager.SocialPlatform.SocialPlatformSinaWeibo);
							}
						}
					});
				}
			}
			else
			{
				AccountManager.getInstance().loginBySocialPlatform(this, AccountManager.SocialPlatform.SocialPlatformSinaWeibo);
			}
		}
		else if (this.getString(R.string.pref_connect_tencent).equals(key))
		{
			if (AccountManager.getInstance().getUserProfile().hasTencent())
			{
				if (!TencentManager.getInstance().isSessionValid())
				{
					TencentManager.getInstance().login(this, new SimplePlatformManager.LoginAdapter(null) {
						@Override
						public void onLogin(boolean success, Object ex, SimplePlatformManager.RequestCallback cb)
						{
							if (success)
							{
								requestPlatformSummary(AccountManager.SocialPlatform.SocialPlatformTencent);
							}
						}
					});
				}
			}
			else
			{
				AccountManager.getInstance().loginBySocialPlatform(this, AccountManager.SocialPlatform.SocialPlatformTencent);
			}
		}
		else
		{
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if (this.getString(R.string.pref_feedback).equals(preference.getKey()))
		{
			// Empty text is dropped. Otherwise it is sent, and the analytics event and toast run
			// when the request completes, whatever the result holds.
			String feedback = newValue.toString();
			if (feedback.length() == 0)
				return false;

			ServiceRequest.feedback(feedback, new JSONCallback.JSONObjectCallback() {
				@Override
				public void onComplete(JSONResult result, JSONRequest request)
				{
					Analytics.logEvent("Setting_Feedback_Submit");
					Toast.makeText(SettingActivity.this, R.string.feedback_submitted, Toast.LENGTH_SHORT).show();
				}
			});
		}

		// Returning false stops the preference from storing the typed text.
		return false;
	}

	@Override
	protected void onDestroy()
	{
		// Removed here so AccountManager does not call into a destroyed activity.
		AccountManager.getInstance().deleteObserver(observer);

		super.onDestroy();
	}

	/**
	 * Named callback for Sina's requestMe. It writes the name onto the Sina row when a non-null
	 * result comes back.
	 */
	private class SinaUserRequestCallback implements SimplePlatformManager.RequestCallback
	{
		@Override
		public void onReturn(JSONObject result)
		{
			if (prefSina != null && result != null)
				prefSina.setSummary(getName(AccountManager.SocialPlatform.SocialPlatformSinaWeibo, result));
		}
	}

	/**
	 * Starts the platform's user-info request and sets the row to the loading message. The
	 * callback replaces that with the name when a result arrives, and a null result leaves the row
	 * unchanged.
	 */
	private void requestPlatformSummary(AccountManager.SocialPlatform platform)
	{
		Preference pref = null;
		switch (platform)
		{
		case SocialPlatformFacebook:
			pref = prefFacebook;
			FacebookManager.getInstance().requestUserInfo(this, new SimplePlatformManager.RequestCallback() {
				@Override
				public void onReturn(JSONObject result)
				{
					if (prefFacebook != null && result != null)
						prefFacebook.setSummary(getName(AccountManager.SocialPlatform.SocialPlatformFacebook, result));
				}
			});
			break;
		case SocialPlatformSinaWeibo:
			pref = prefSina;
			SinaWeiboManager.getInstance().requestMe(this, new SinaUserRequestCallback());
			break;
		case SocialPlatformTencent:
			pref = prefTencent;
			TencentManager.getInstance().requestUserInfo(this, new SimplePlatformManager.RequestCallback() {
				@Override
				public void onReturn(JSONObject result)
				{
					if (prefTencent != null && result != null)
						prefTencent.setSummary(getName(AccountManager.SocialPlatform.SocialPlatformTencent, result));
				}
			});
			break;
		default:
			break;
		}

		if (pref != null) {
			pref.setSummary(R.string.loading_message);
		}
	}

	private void updateSocialPreferences()
	{
		if (AccountManager.getInstance().getUserProfile().hasFacebook())
		{
			prefFacebook.setTitle("Facebook");
			if (FacebookManager.getInstance().isSessionValid())
			{
				requestPlatformSummary(AccountManager.SocialPlatform.SocialPlatformFacebook);
			}
			else
			{
				prefFacebook.setSummary(R.string.setting_session_expired_summary);
			}
		}
		else
		{
			// When Facebook is not linked, the whole category found under pref_cat_pref is removed
			// from the screen. Unlinked Sina and Tencent rows are left as they are.
			PreferenceCategory pref = (PreferenceCategory) findPreference(getString(R.string.pref_cat_pref));
			if (pref != null) {
				getPreferenceScreen().removePreference(pref);
			}
		}

		if (AccountManager.getInstance().getUserProfile().hasSinaWeibo())
		{
			prefSina.setTitle(R.string.sina_weibo);
			if (SinaWeiboManager.getInstance().isSessionValid())
				requestPlatformSummary(AccountManager.SocialPlatform.SocialPlatformSinaWeibo);
			else
				prefSina.setSummary(R.string.setting_session_expired_summary);
		}

		if (AccountManager.getInstance().getUserProfile().hasTencent())
		{
			prefTencent.setTitle(R.string.tencent);
			if (TencentManager.getInstance().isSessionValid())
				requestPlatformSummary(AccountManager.SocialPlatform.SocialPlatformTencent);
			else
				prefTencent.setSummary(R.string.setting_session_expired_summary);
		}
	}

	/**
	 * Joins two platform fields with a space. For Facebook, first_name "A" and last_name "B" give
	 * "A B". Missing fields become empty strings, so an empty user gives " ". Any other platform
	 * gives "".
	 */
	private final static String getName(AccountManager.SocialPlatform platform,
			JSONObject user)
	{
		String name = "";

		switch (platform)
		{
		case SocialPlatformFacebook:
			name = user.optString("first_name") + " " + user.optString("last_name");
			break;
		case SocialPlatformSinaWeibo:
			name = user.optString("name") + " " + user.optString("screen_name");
			break;
		case SocialPlatformTencent:
			name = user.optString("nick") + " " + user.optString("name"); 
		}

		return name;
	}
}
