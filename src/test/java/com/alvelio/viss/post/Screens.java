package com.alvelio.viss.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.activity.VissTabActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the tests of the post page, profiles, find friends and notifications. */
public abstract class Screens extends AppTest {

	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Closes the screens a test opened, so the next test's sign-in reaches no stale screen. */
	@After
	public void closeScreens() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).pause().stop().destroy();
		}
		screens.clear();
	}

	/** The shown view with this id under root (the first in drawing order), or null. */
	public static View find(View root, int id) {
		if (!root.isShown()) {
			return null;
		}
		if (root.getId() == id) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The page the post pager shows. */
	public static View currentPage(Activity screen) {
		ViewPager pager = (ViewPager) find(screen.getWindow().getDecorView(), R.id.PostViewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	/** Drags the post pager one page on, as a finger does, and lets it settle. */
	public static void swipe(Activity screen) {
		ViewPager pager = (ViewPager) find(screen.getWindow().getDecorView(), R.id.PostViewPager);
		pager.beginFakeDrag();
		pager.fakeDragBy(-pager.getWidth());
		pager.endFakeDrag();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		Host.settle();
	}

	public static String text(View root, int id) {
		return ((TextView) find(root, id)).getText().toString();
	}

	/** The activity the app started last (and forgets the ones before it). */
	public static Intent next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return intent;
	}

	public static ActivityController<DetailActivity> launch(Intent intent) {
		return launch(DetailActivity.class, intent);
	}

	/** Builds the screen the intent names, as the system would, and keeps it for closeScreens. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		ActivityController<T> screen = open(type, intent);
		Host.settle();
		return screen;
	}

	/** Like launch, but returns before the screen's background work is done. */
	public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen;
	}

	/** Signs in (after signing out whoever was in) and shows the main screen. */
	public static Activity start(String email, String password) {
		if (AccountManager.getInstance().hasAccount()) {
			AccountManager.getInstance().logout(RuntimeEnvironment.getApplication(), false);
			Host.settle();
		}
		logIn(email, password);
		Activity main = launch(VissTabActivity.class, new Intent(Intent.ACTION_MAIN)).get();
		next();
		return main;
	}

	/** Taps the post at this place of the Discover feed; the post page opens. */
	public static ActivityController<DetailActivity> openFromDiscover(Activity main, int index) {
		ViewGroup grid = (ViewGroup) find(Host.currentTab(main).getWindow().getDecorView(), R.id.grid_view);
		grid.getChildAt(index).findViewById(R.id.imageViewFeed).performClick();
		Host.settle();
		return launch(next());
	}

	/** Opens a post from the first row of posts on the signed-in user's profile, which the main screen's login button shows. */
	public static ActivityController<DetailActivity> openOwnPost(Activity main) {
		main.findViewById(R.id.login).performClick();
		ActivityController<DetailActivity> screen = launch(next());
		ListView posts = (ListView) find(screen.get().getWindow().getDecorView(), android.R.id.list);
		((ViewGroup) posts.getChildAt(1)).getChildAt(1).performClick();
		screen.newIntent(next());
		Host.settle();
		return screen;
	}

	/** The post page a link to the post opens. */
	public static View openLink(Activity from, String postId) throws Exception {
		RouteHelper.getInstance().showPost(from, new JSONObject().put("_id", postId));
		return currentPage(launch(next()).get());
	}

	/** Writes a comment through the post page's comment dialog. */
	public static void comment(View page, String text) {
		find(page, R.id.imageButtonComment).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
	}
}
