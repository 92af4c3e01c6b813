/*
 * Follows one app session through log-in, log-out and a second log-in. After each step it checks
 * that the discover tab's navigation menu shows the right user row. It also checks that the
 * account icons on the main screen and the discover tab switch between opening the log-in screen
 * and opening the profile. userRow reads the menu through its adapter, and logInOnScreen drives
 * the log-in screen that the previous click started.
 */
package com.alvelio.viss.helper;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The login or profile icons and the navigation menu's user row follow the account. */
public class AccountMenusTest extends AppTest {

	@Before
	public void noAccount() {
		// Clears any account an earlier test left in the shared AccountManager instance, so the
		// first check can expect the login row.
		AccountManager.getInstance().clear(RuntimeEnvironment.getApplication());
	}

	/** The navigation menu's user row (its name), or null when the menu shows the login row. */
	private static String userRow(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.listViewNavigate);
		// Builds each row with getView and a null convertView, so rows are read even if the list
		// hasn't laid them out; the first row holding a UserPanel gives the answer.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row != null && row.findViewById(R.id.UserPanel) != null) {
				return ((TextView) row.findViewById(R.id.textViewName)).getText().toString();
			}
		}
		return null;
	}

	private static void logInOnScreen(String email, String password) {
		// launchStarted fails unless the last started activity is LoginActivity, so a caller must
		// first click something that opens it; the final assert shows that the log-in went
		// through.
		LoginActivity login = launchStarted(LoginActivity.class);
		login.findViewById(R.id.buttonEmail).performClick();
		((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
		login.findViewById(R.id.buttonLogin).performClick();
		Host.settle();
		assertTrue(login.isFinishing());
	}

	@Test
	public void menusFollowTheAccountThroughTwoLogIns() throws Exception {
		Activity main = startApp();
		Activity discover = Host.currentTab(main);
		// There is no account yet, so the menu has no user row and userRow returns null.
		assertNull(userRow(discover));

		// the discover screen's account icon (MenuToolbarHelper) opens the log-in screen
		discover.findViewById(R.id.login).performClick();
		logInOnScreen("mia@example.com", "miapass123");
		assertEquals("Mia Chen", userRow(discover));
		// the main screen's account icon (UserMenuHelper) now opens the profile
		main.findViewById(R.id.login).performClick();
		DetailActivity profile = launchStarted(DetailActivity.class);
		assertEquals("Mia Chen", ((TextView) profile.findViewById(R.id.textViewName)).getText().toString());

		// Logs out in code rather than through the settings screen; settle runs the follow-up work
		// so the already open discover tab can be read again.
		AccountManager.getInstance().logout(main, false);
		Host.settle();
		assertNull(userRow(discover));

		// With no account, the main screen's icon opens the log-in screen again, which
		// logInOnScreen requires.
		main.findViewById(R.id.login).performClick();
		logInOnScreen("leo@example.com", "leopass123");
		assertEquals("Leo Park", userRow(discover));
		// The discover tab, still the same instance, now opens the second user's profile rather
		// than the log-in screen.
		discover.findViewById(R.id.login).performClick();
		profile = launchStarted(DetailActivity.class);
		assertNotNull(profile);
		assertEquals("Leo Park", ((TextView) profile.findViewById(R.id.textViewName)).getText().toString());
	}
}
