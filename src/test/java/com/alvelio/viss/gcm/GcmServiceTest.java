/*
 * Checks push registration over an app session: launching the main screen leaves a registration id
 * in PushRegistry, and tapping the sign-out preference on the settings screen clears it once
 * background work has settled.
 */
package com.alvelio.viss.gcm;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceActivity;

import com.alvelio.viss.R;
import com.alvelio.viss.SettingActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.PushRegistry;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class GcmServiceTest extends AppTest {

	@Test
	public void launchRegistersForPushAndSignOutUnregisters() {
		Application app = RuntimeEnvironment.getApplication();
		startApp();
		assertNotNull("registered at launch", PushRegistry.getRegistrationId(app));

		logIn("mia@example.com", "miapass123");
		PreferenceActivity settings = Robolectric.buildActivity(SettingActivity.class,
				new Intent(app, SettingActivity.class)).setup().get();
		// The preference is looked up by its key string and clicked through its own preference
		// screen, the path a real tap takes; Host.settle then runs queued looper tasks and started
		// services, so work queued by sign-out finishes before the check.
		settings.findPreference(app.getString(R.string.pref_signout)).performClick(settings.getPreferenceScreen());
		Host.settle();
		assertNull("unregistered at sign-out", PushRegistry.getRegistrationId(app));
	}
}
