package com.alvelio.viss.host;

import android.app.Activity;
import android.content.Intent;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.activity.VissTabActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.VissServer;

import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the replacement server runs from its seed data; the app starts clean. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startServer() {
		VissServer.ensureStarted();
		VissServer.reset();
	}

	/** Starts the main screen as the launcher does: the manifest's launcher activity. */
	protected static VissTabActivity startApp() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		VissTabActivity screen = Robolectric.buildActivity(VissTabActivity.class, launch).setup().get();
		Host.settle();
		return screen;
	}

	/** Logs in through the app's own account code, as the email log-in screen does. */
	protected static void logIn(String email, String password) {
		AccountManager.getInstance().loginByEmail(RuntimeEnvironment.getApplication(), email, password);
		Host.settle();
	}

	/** The replacement server's data of that name (a field of its store), to read or change. */
	@SuppressWarnings("unchecked")
	protected static <T> T serverData(String name) {
		return (T) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(VissServer.class, "store"), name);
	}

	/** Launches the activity that the app last started, as the system would. */
	protected static <T extends Activity> T launchStarted(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getName() + " to be started, was " + intent);
		}
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		Host.settle();
		return activity;
	}
}
