/*
 * Base screen for the app's activities: it sets up a navigation menu, a toolbar menu and a
 * favorites menu, binds them to this activity whenever a layout is set, and releases them on
 * destroy. Account changes reach it through an observer registered with the account manager, which
 * refreshes the options menu so the login and settings items follow whether an account exists. A
 * back press first closes an open side menu. Option-menu clicks go to login, to feedback input, or
 * to the item's own intent. Subclasses supply showFeedFragment.
 */
package com.alvelio.viss.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.FacebookManager;
import com.alvelio.viss.commons.network.JSONCallback;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.helper.FavoriteMenuHelper;
import com.alvelio.viss.helper.MenuToolbarHelper;
import com.alvelio.viss.helper.NavigateMenuHelper;
import com.alvelio.viss.helper.NotificationManager;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.post.PhotoActivity;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.util.AlertDialogManager;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.ServiceRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseActivity extends FragmentActivity implements
		NavigateMenuHelper.NavigateMenuHelperAdapter,
		MenuToolbarHelper.MenuToolbarHelperAdapter,
		FavoriteMenuHelper.FavoriteMenuHelperAdapter,
		MenuItem.OnMenuItemClickListener, AlertDialogManager.TextAlertAdapter {

	/**
	 * Set in onCreate and cleared in onDestroy, like menuHelper; methods that use them rely on
	 * being called between those two.
	 */
	private NavigateMenuHelper navMenuHelper;
	private MenuToolbarHelper menuHelper;
	public static final String FRAGMENT_TRANSACTION_DETAIL = "detail";

	@Override
	public boolean onSearchRequested() {

		return super.onSearchRequested();
	}

	public NavigateMenuHelper getNavigateMenuHelper() {
		return navMenuHelper;
	}

	public MenuToolbarHelper getMenuToolbarHelper() {
		return menuHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// navMenuHelper and menuHelper must exist before setContentView below, because the
		// overridden setContentView calls setAdapter and onActivityCreate on them.
		navMenuHelper = new NavigateMenuHelper() {

			@Override
			public FragmentManager getSupportFragmentManager() {
				return BaseActivity.this.getSupportFragmentManager();
			}

		};

		menuHelper = new MenuToolbarHelper();
		FacebookManager.getInstance().openCachedSession(this);

		setContentView(R.layout.main_activity);
		// Registered after the layout is in place; onDestroy removes this same observer instance.
		AccountManager.getInstance().addObserver(accountObserver);

	}

	AccountManager.AccountStateObserver accountObserver = new AccountManager.AccountStateObserver() {

		@SuppressLint("NewApi")
		@Override
		public void onAccountStateChange(JSONObject param) {

			// Only creation or removal of the account changes which options show, so other states
			// are ignored. invalidateOptionsMenu needs API 11; on older versions
			// onPrepareOptionsMenu already runs each time the menu opens.
			switch (AccountManager.getInstance().getState()) {

			case AccountStateRemoved:
			case AccountStateCreated: {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					invalidateOptionsMenu();
				}
			}
				break;

			default:
				break;

			}
		}
	};

	/**
	 * Created with the instance, unlike the other two helpers, so it already exists when onCreate
	 * calls setContentView.
	 */
	private FavoriteMenuHelper favoriteHelper = new FavoriteMenuHelper();

	protected FavoriteMenuHelper getFavoriteMenuHelper() {
		return favoriteHelper;
	}

	@Override
	public void setContentView(int layoutResID) {
		// Each call, including one by a subclass with its own layout, rebinds all three helpers to
		// the newly set views.
		super.setContentView(layoutResID);
		navMenuHelper.setAdapter(this);
		navMenuHelper.onActivityCreate(this);

		menuHelper.setAdapter(this);
		menuHelper.onActivityCreate(this);
		favoriteHelper.setAdapter(this);
		favoriteHelper.onActivityCreated(this);
	}

	protected void onStart() {
		super.onStart();
		navMenuHelper.onStart();
		NotificationManager.getInstance().update();
	};

	protected void onDestroy() {
		super.onDestroy();
		// The helpers are destroyed and nulled here, so any later call to handledBackPressed or
		// onChannelButtonClick would fail on a null field.
		AccountManager.getInstance().deleteObserver(accountObserver);

		navMenuHelper.onDestroy();
		navMenuHelper = null;

		menuHelper.onDestroy();
		menuHelper = null;

		favoriteHelper.onDestroy();
		favoriteHelper = null;

	}

	public void showPhotoActivity() {
		Intent i = new Intent(this, PhotoActivity.class);
		startActivity(i);
	}

	public abstract void showFeedFragment(Runnable runnable);

	public void onFindFriendButtonClick() {

		RouteHelper.getInstance().showFindFriend(this);
	}

	public void onChannelButtonClick() {

		navMenuHelper.showMenu(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.alvelio.viss.helper.MenuToolbarHelper.MenuToolbarHelperAdapter#
	 * onSearchButtonClick()
	 */
	public void onSearchButtonClick() {
		onSearchRequested();
	}

	public boolean handledBackPressed() {

		boolean ret;
		// Closes at most one menu per press, the navigation menu before the favorites menu; true
		// means the press was used up.
		if (navMenuHelper.isMenuShown()) {

			navMenuHelper.hideChannelMenu(null);
			ret = true;
		} else if (favoriteHelper.isMenuShown()) {
			favoriteHelper.hideMenu(null);
			ret = true;
		}

		else
			ret = false;

		return ret;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			boolean ret = handledBackPressed();
			// Only a back press that closed a menu is consumed; other back presses and all other
			// keys get the default handling.
			if (ret) {
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);

	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.alvelio.viss.helper.FavoriteMenuHelper.FavoriteMenuHelperAdapter
	 * #onLikedPostClick(com.alvelio.viss.model.Post)
	 */
	public void onLikedPostClick(Post post) {

		RouteHelper.getInstance().showPost(this, post.getJSONObject());

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.alvelio.viss.helper.FavoriteMenuHelper.FavoriteMenuHelperAdapter
	 * #onWishlistProductClick(com.alvelio.viss.product.model.Product)
	 */

	public void onWishlistProductClick(Product product) {

		// The product is saved as a one-item array under this activity's class name, and the same
		// name is passed to showProducts with position 0, so the screen opened shows that saved
		// product.
		JSONArray products = new JSONArray();
		products.put(product.getJSONObject());
		String name = BaseActivity.this.getClass().getName();
		Product.save(name, products);
		RouteHelper.getInstance().showProducts(this, name, 0);

	}

	public void onNotificationButtonClick() {
		Intent i = new Intent(this, NotificationActivity.class);
		startActivity(i);
	}

	@Override
	protected void finalize() throws Throwable {

		super.finalize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		MenuItem item = menu.findItem(R.id.menu_about);
		// About and settings carry intents; feedback and login are handled by onMenuItemClick
		// below.
		item.setIntent(RouteHelper.getAboutIntent(this));

		item = menu.findItem(R.id.menu_settings);
		item.setIntent(RouteHelper.getSettingIntent(this));

		menu.findItem(R.id.menu_feedback).setOnMenuItemClickListener(this);
		menu.findItem(R.id.menu_login).setOnMenuItemClickListener(this);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Login shows only without an account and settings only with one; the account observer
		// invalidates the menu so this runs again after a change.
		menu.findItem(R.id.menu_login).setVisible(
				!AccountManager.getInstance().hasAccount());
		menu.findItem(R.id.menu_settings).setVisible(
				AccountManager.getInstance().hasAccount());
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onMenuItemClick(MenuItem item) {

		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_login:
			Analytics.logEvent("Menu Login Click");
			RouteHelper.getInstance().showLogin(this);
			break;

		case R.id.menu_feedback:
			Analytics.logEvent("Menu Feedback Click");
			AlertDialogManager.getInstance().showTextInput(this,
					R.string.feedback_input_title, this);
			break;

		// Returning false leaves the click unhandled, so the menu goes on with its default
		// handling, which for about starts the intent set in onCreateOptionsMenu.
		case R.id.menu_about:
			Analytics.logEvent("Menu About Click");
			// fall through: not consumed here

		default:

			ret = false;
		}

		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.alvelio.viss.util.AlertDialogManager.TextAlertAdapter#onAlertDialogTextInputSubmit
	 * (java.lang.String)
	 */

	public void onAlertDialogTextInputSubmit(String result) {

		// Empty input sends nothing; non-empty text is sent, and a toast confirms once the request
		// completes.
		if (result.length() != 0) {
			ServiceRequest.feedback(result, new JSONCallback.JSONObjectCallback() {

				@Override
				public void onComplete(JSONResult json, JSONRequest request) {
					Analytics.logEvent("Menu Feedback Submit");
					Toast.makeText(BaseActivity.this,
							R.string.feedback_submitted, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}

	}

	@Override
	protected void onResume() {

		super.onResume();

	}

}
