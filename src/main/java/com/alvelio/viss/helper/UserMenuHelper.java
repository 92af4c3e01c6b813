/*
 * Wires the activity's login control to open the profile screen for a signed-in user, or the login
 * screen otherwise, logging a matching analytics event. It also holds the fragment container view
 * and a created flag, both set in onActivityCreated and reset in onDestroy.
 */
package com.alvelio.viss.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.util.Analytics;

public class UserMenuHelper {
	
	private boolean created = false;
	private View fragmentContainer;
	
	public UserMenuHelper() {
		
	}
	
	/**
	 * The activity's layout must already contain the login and fragmentContainer ids.
	 */
	public void onActivityCreated(final Activity activity) {
		activity.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			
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
		
		fragmentContainer = activity.findViewById(R.id.fragmentContainer);
		
		// created is true only between onActivityCreated and onDestroy.
		created = true;
	}
	
	public void onDestroy() {
		fragmentContainer = null;
		created = false;
	}
	
	private void onModeChanged() {

	}
}
