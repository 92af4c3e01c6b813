package com.alvelio.viss.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of intent tabs, which Robolectric lacks: its TabHost only records tab specs and
 * its ActivityThread can't start an embedded activity. These shadows let the real TabHost run and
 * start each tab's activity with Robolectric's controller, the way a phone's LocalActivityManager
 * does, handing back the child's window. Listed in robolectric.properties.
 */
public class HostShadows {

	/** Lets the real TabHost code run in place of Robolectric's recording shadow. */
	@Implements(TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	/** Lets the real TabSpec code run, so intent content reaches the LocalActivityManager. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class EmbeddedActivities {
		@RealObject
		LocalActivityManager manager;
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
		private String currentId;
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> child = children.get(id);
			if (currentId != null && !currentId.equals(id) && resumed) {
				children.get(currentId).pause();
			}
			if (child == null) {
				try {
					Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
							.asSubclass(Activity.class);
					child = Robolectric.buildActivity(type, intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException(e);
				}
				Activity parent = org.robolectric.util.ReflectionHelpers.getField(manager, "mParent");
				shadowOf(child.get()).setParent(parent);
				child.create().start().postCreate(null);
				children.put(id, child);
			}
			currentId = id;
			if (resumed) {
				child.resume();
			}
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> child = children.get(id);
			return child == null ? null : child.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return getActivity(currentId);
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (currentId != null) {
				children.get(currentId).resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (resumed && currentId != null) {
				children.get(currentId).pause();
			}
			resumed = false;
		}

		@Implementation
		protected void dispatchStop() {
			if (currentId != null) {
				children.get(currentId).stop();
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : children.values()) {
				child.destroy();
			}
			children.clear();
			currentId = null;
		}
	}
}
