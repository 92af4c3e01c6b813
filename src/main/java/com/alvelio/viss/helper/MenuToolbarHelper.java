/*
 * Binds an activity's menu and action bar views, routes taps on the login and notification
 * controls, and keeps the notification button, badge and unread count in step with account state
 * and NotificationManager. onActivityCreate looks up every view and registers three observers, so
 * it must run before the other methods, which touch the fields it fills. Visibility of the
 * notification views depends on both the account and the isProFile flag, so setIsProFile should be
 * called before the first refresh it is meant to affect. onDestroy drops the observers and several
 * view references, so no view method should follow it.
 */
package com.alvelio.viss.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.util.Analytics;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class MenuToolbarHelper implements Observer {

	/**
	 * Host callbacks for toolbar taps; the host registers one through setAdapter.
	 */
	public interface MenuToolbarHelperAdapter {
		public void onChannelButtonClick();

		public void onNotificationButtonClick();
	}
	
	/**
	 * Optional; while null, a notification tap only logs its analytics event.
	 */
	private MenuToolbarHelperAdapter adapter;

	ImageView icon;
	ImageView login;
	TextView titleTv;
	ImageButton favoriteIb;
	ImageButton notificationIb;
	TextView notificationCntTv;
	ImageView notificationBadgeIv;

	ImageView iconIv;
	Spinner spinner;

	/**
	 * Read only by updateNotificationView; while false (the default) the notification views stay
	 * GONE whatever the account state.
	 */
	private boolean isProFile;// 프로파일화면이냐

	/**
	 * Any account change re-runs the notification visibility logic; registered in onActivityCreate
	 * and removed in onDestroy.
	 */
	AccountManager.AccountStateObserver accountObserver = new AccountManager.AccountStateObserver() {

		@Override
		public void onAccountStateChange(JSONObject info) {
			updateNotificationView();
		}

	};

	/**
	 * Call after the activity's layout holding these ids is set; findViewById returns null
	 * otherwise, and the listener setup that follows would fail.
	 */
	public void onActivityCreate(final Activity activity) {
		// Menu
		icon = (ImageView) activity.findViewById(R.id.icon);
		login = (ImageView) activity.findViewById(R.id.login);
		// With an account, the tap opens DetailActivity with action "show_profile"; without one it
		// routes to login. Each path logs its own event.
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AccountManager account = AccountManager.getInstance();
				if (account.hasAccount()) {
					Intent intent = new Intent(activity, DetailActivity.class);
					intent.setAction("show_profile");
					activity.startActivity(intent);

					Analytics.logEvent("Navigate_Menu_User_Click");
				} else {
					RouteHelper.getInstance().showLogin(v.getContext());

					Analytics.logEvent("Navigate_Menu_Login_Click");
				}
			}
		});

		// ActionBar
		titleTv = (TextView) activity.findViewById(R.id.textViewTitle);
		
		favoriteIb = (ImageButton) activity
				.findViewById(R.id.imageButtonFavorite);
		
		notificationIb = (ImageButton) activity
				.findViewById(R.id.imageButtonNotification);
		// Forwards to the adapter when one is set, and logs the click either way.
		notificationIb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (adapter != null) {
					adapter.onNotificationButtonClick();
				}

				Analytics.logEvent("Notification_Click");
			}
		});
		notificationCntTv = (TextView) activity
				.findViewById(R.id.textViewNotificationCount);

		notificationBadgeIv = (ImageView) activity
				.findViewById(R.id.imageViewNotificationBadge);

		iconIv = (ImageView) activity.findViewById(R.id.imageViewIcon);
		spinner = (Spinner) activity.findViewById(R.id.spinner);

		// notification --->
		updateNotificationView();

		// It listens to both the list observable and the unread-count observable, plus account
		// state. onDestroy must remove all three, since the singletons would otherwise keep this
		// helper and its views alive.
		NotificationManager.getInstance().addNotificationObserver(this);
		AccountManager.getInstance().addObserver(accountObserver);
		NotificationManager.getInstance().getUnreadNotificationObservable()
				.addObserver(this);
	}

	public void setIsProFile(boolean isProFile) {
		this.isProFile = isProFile;
	}

	/**
	 * Uses its argument and does not read or store the isProFile field: true shows the favorite
	 * button and icon image and hides the menu icon and login; false does the reverse.
	 */
	public void showModel(boolean isProFile) {
		icon.setVisibility(isProFile ? View.GONE : View.VISIBLE);
		login.setVisibility(isProFile ? View.GONE : View.VISIBLE);
		favoriteIb.setVisibility(isProFile ? View.VISIBLE : View.GONE);
		iconIv.setVisibility(isProFile ? View.VISIBLE : View.GONE);
	}

	/**
	 * Leaves titleTv and the notification views null, so setTitle, setShowIcon or any later
	 * refresh must not run after this. Drawables are cleared before the references are dropped.
	 */
	public void onDestroy() {
		NotificationManager.getInstance().deleteNotificationObserver(this);
		NotificationManager.getInstance().getUnreadNotificationObservable().deleteObserver(this);
		AccountManager.getInstance().deleteObserver(accountObserver);
		titleTv = null;
		notificationBadgeIv.setImageDrawable(null);
		notificationBadgeIv = null;
		notificationCntTv = null;
		notificationIb.setImageDrawable(null);
		notificationIb = null;
	}

	public void setAdapter(MenuToolbarHelperAdapter _adapter) {
		adapter = _adapter;
	}

	/**
	 * Last value passed to setTitle; setShowIcon reads it to decide whether the title may be
	 * shown.
	 */
	String title = null;

	/**
	 * A non-null name is shown and null hides the title; the spinner is hidden in both cases.
	 */
	public void setTitle(String channelName) {
		title = channelName;
		if (channelName != null) {
			titleTv.setText(channelName);
			titleTv.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		} else {
			titleTv.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
		}
	}

	/**
	 * show=true: icon visible, title INVISIBLE. show=false: icon INVISIBLE, and the title is
	 * visible only if setTitle last received a non-null value.
	 */
	public void setShowIcon(boolean show) {
		iconIv.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		titleTv.setVisibility(show || title == null ? View.INVISIBLE
				: View.VISIBLE);
		spinner.setVisibility(View.GONE);
	}

	/**
	 * With an account and 3 unread, the button, badge and count "3" are visible. With 0 unread,
	 * the text is still set to "0" but the badge and count are INVISIBLE. Without an account all
	 * three are INVISIBLE.
	 */
	private void updateNotificationView() {
		AccountManager account = AccountManager.getInstance();

		if (account.hasAccount()) {
			notificationIb.setVisibility(View.VISIBLE);
			notificationCntTv.setText(String.valueOf(NotificationManager
					.getInstance().getUnreadCount()));

			if (NotificationManager.getInstance().getUnreadCount() == 0) {
				notificationBadgeIv.setVisibility(View.INVISIBLE);
				notificationCntTv.setVisibility(View.INVISIBLE);
			} else {
				notificationBadgeIv.setVisibility(View.VISIBLE);
				notificationCntTv.setVisibility(View.VISIBLE);
			}
		} else {
			notificationIb.setVisibility(View.INVISIBLE);
			notificationBadgeIv.setVisibility(View.INVISIBLE);
			notificationCntTv.setVisibility(View.INVISIBLE);
		}
		
		// Runs after the account branch, so outside the profile screen it overrides that result;
		// GONE also frees the layout space that INVISIBLE keeps.
		if (!isProFile) {
			notificationIb.setVisibility(View.GONE);
			notificationBadgeIv.setVisibility(View.GONE);
			notificationCntTv.setVisibility(View.GONE);
		}
	}

	/**
	 * Called by both NotificationManager observables: the list one passes the fetched list, the
	 * unread one passes the count. The data argument is not used; the view is re-read from the
	 * singletons.
	 */
	@Override
	public void update(Observable observable, Object _data) {
		if (observable == NotificationManager.getInstance()
				.getUnreadNotificationObservable()) {
			updateNotificationView();
		} else {
			updateNotificationView();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		adapter = null;
		spinner.setAdapter(null);
	}

	/**
	 * Exposes the spinner so the host can fill it; this class only hides it.
	 */
	public Spinner getSpinner() {
		return spinner;
	}
}
