package com.alvelio.viss;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alvelio.viss.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import server.VissServer;

/**
 * The README's start command: starts the replacement server, then launches the manifest's launcher
 * activity under the manifest's application as a phone would, and prints what the screen shows.
 * Run with `mvn -B -q test -Dtest=StartApp`; the normal test run leaves it out. The picture is drawn
 * only with -Drobolectric.graphicsMode=NATIVE, which Robolectric has for x86_64 Linux, not Arm.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		VissServer.ensureStarted();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		Host.settle();
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen of " + launcher.getName() + ":\n" + Host.describe(root));
		File png = new File("target/screen.png");
		Host.snapshot(root, png);
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
