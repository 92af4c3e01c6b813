package com.alvelio.viss.host;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone's host does between frames: runs the main looper and the services that the app
 * starts while background work finishes.
 */
public class Host {

	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static Object servicesApplication;

	/** Starts (or hands the new intent to) each service the app asked for, as the system would. */
	public static void runStartedServices() {
		if (servicesApplication != RuntimeEnvironment.getApplication()) {
			services.clear();
			servicesApplication = RuntimeEnvironment.getApplication();
		}
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> running = services.get(name);
			if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
				try {
					running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, running);
			}
			running.withIntent(intent).startCommand(0, 1);
		}
	}

	/** Runs the main looper until it and the AsyncTask pool have been quiet for a while (10 s at most). */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		while (quiet < 6 && System.currentTimeMillis() < end) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || pool.getActiveCount() > 0
					|| !pool.getQueue().isEmpty() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The activity shown in the current tab of a screen with a TabHost (its own view tree). */
	public static android.app.Activity currentTab(android.app.Activity screen) {
		android.widget.TabHost tabs = (android.widget.TabHost) screen.findViewById(android.R.id.tabhost);
		android.app.LocalActivityManager manager = org.robolectric.util.ReflectionHelpers.getField(tabs,
				"mLocalActivityManager");
		return manager.getCurrentActivity();
	}

	/** One line per shown view: its class, its id's name and its text. */
	public static String describe(View root) {
		StringBuilder out = new StringBuilder();
		describe(root, "", out);
		return out.toString();
	}

	private static void describe(View view, String indent, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		out.append(indent).append(view.getClass().getSimpleName());
		if (view.getId() > 0) {
			try {
				out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				out.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" \"").append(((TextView) view).getText()).append('"');
		}
		out.append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), indent + "  ", out);
			}
		}
	}

	/** Draws the view into a PNG file (blank where Robolectric's graphics can't draw). */
	public static void snapshot(View view, File file) throws IOException {
		int width = Math.max(1, view.getWidth());
		int height = Math.max(1, view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
