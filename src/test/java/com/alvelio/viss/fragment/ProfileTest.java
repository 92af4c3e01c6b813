/*
 * Tests the profile screen through the Screens helpers. Picture, cover and homepage changes are
 * made by answering the photo screen's request by hand. A failing server is simulated by pointing
 * the http.proxyPort property at a port with no listener. The tests cover other users' profiles,
 * one's own profile and its lists, pictures that cannot be read, quickly repeated unfollows, and
 * recreating a profile before its first answer.
 */
package com.alvelio.viss.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.host.MediaStoreHost;
import com.alvelio.viss.post.PostPhotoTest;
import com.alvelio.viss.post.Screens;
import com.alvelio.viss.widget.CircleImageView;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends Screens {

	/** Answers the photo screen (started with no_tag) with a picture picked from the gallery. */
	static void pickPhoto(Activity screen) throws Exception {
		// peek leaves the request queued, so the overload below can still pop and answer it.
		assertTrue(shadowOf(screen).peekNextStartedActivityForResult().intent.getBooleanExtra("no_tag", false));
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		PostPhotoTest.writeJpeg(photo, Color.GREEN, 120, 90);
		// MediaStoreHost.path is set to the written 120 x 90 green JPEG before the media content
		// uri is delivered.
		MediaStoreHost.path = photo.getPath();
		pickPhoto(screen, Uri.parse("content://media/external/images/media/7"));
	}

	static void pickPhoto(Activity screen, Uri picked) {
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		// The answer is RESULT_OK with the picked uri under "photo_uri".
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("photo_uri", picked));
		Host.settle();
	}

	/** Points the app's proxy at a closed port (no server answers) and gives back the old port. */
	static String cutServer() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// Binding to port 0 takes a free port from the OS; closing the socket at once leaves a
		// port where connections are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		return port;
	}

	@Test
	public void profileShowsTheUserAndFollowsFromTheHeaderAndTheLists() throws Exception {
		Activity main = start("noa@example.com", "noapass123");
		// Post 0 is opened from discover, and tapping its author delivers the profile intent to
		// the same DetailActivity through newIntent.
		ActivityController<DetailActivity> screen = openFromDiscover(main, 0);
		find(currentPage(screen.get()), R.id.textViewAuthor).performClick();
		screen.newIntent(next());
		Host.settle();
		View root = screen.get().getWindow().getDecorView();
		assertEquals("Leo Park", text(root, R.id.textViewName));
		assertEquals("Trend Setter", text(root, R.id.textViewBadge));
		assertEquals("2", text(root, R.id.TextViewFollowerCount));
		assertEquals("2", text(root, R.id.TextViewFollowingCount));
		// Child 1 of the list is the posts row, and that row's second child must hold a post
		// image.
		ViewGroup posts = (ViewGroup) ((ListView) find(root, android.R.id.list)).getChildAt(1);
		assertNotNull(find(posts.getChildAt(1), R.id.imageViewFeed));
		assertEquals("Following", text(root, R.id.TextViewFollowing));

		// The header's button unfollows the shown user, so its label turns to "Follow".
		find(root, R.id.imageButtonFollow).performClick();
		Host.settle();
		assertEquals("Follow", text(root, R.id.textViewFollow));
		find(root, R.id.FollowerContainer).performClick();
		Host.settle();
		assertEquals("Followers", text(root, R.id.textViewTitle));
		ListView followers = (ListView) find(root, android.R.id.list);
		assertEquals(1, followers.getChildCount());
		assertEquals("Mia Chen", text(followers.getChildAt(0), R.id.textViewName));
		find(followers.getChildAt(0), R.id.textview_follow).performClick();
		Host.settle();
		assertEquals("Follow", text(followers.getChildAt(0), R.id.textview_follow));

		// Tapping a follower row opens that user's profile in the same screen.
		followers.getChildAt(0).performClick();
		screen.newIntent(next());
		Host.settle();
		assertEquals("Mia Chen", text(root, R.id.textViewName));
		assertEquals("2", text(root, R.id.TextViewFollowerCount));
		assertEquals("Follow", text(root, R.id.textViewFollow));
	}

	@Test
	public void ownProfileChangesPictureCoverAndHomepageAndShowsTheDiary() throws Exception {
		// Registers the stub media provider, so media content uris resolve during this test.
		Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
		Activity main = start("noa@example.com", "noapass123");
		main.findViewById(R.id.login).performClick();
		DetailActivity screen = launch(next()).get();
		View root = screen.getWindow().getDecorView();
		assertEquals("Noa Ruiz", text(root, R.id.textViewName));

		// an upload the server never gets says so and keeps the old picture
		CircleImageView picture = (CircleImageView) find(root, R.id.imageViewProfile);
		Drawable old = picture.getDrawable();
		find(root, R.id.imageButtonChangeProfile).performClick();
		// The server is cut only for the first pick, and finally restores the old port even if the
		// pick throws.
		String port = cutServer();
		try {
			pickPhoto(screen);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(screen.getString(R.string.error_upload_profile_failed), ShadowToast.getTextOfLatestToast());
		// On failure the view keeps the very same Drawable instance.
		assertSame(old, picture.getDrawable());
		find(root, R.id.imageButtonChangeProfile).performClick();
		pickPhoto(screen);
		assertTrue(AccountManager.getInstance().getUserProfile().getProfileURL().contains("/avatar-5f1a00000000000000000004-"));
		// the 120 x 90 photo, decoded for the 40 px circle
		assertEquals(60, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		find(root, R.id.imageButtonAddCover).performClick();
		pickPhoto(screen);
		assertTrue(AccountManager.getInstance().getUserProfile().getCoverURL().contains("/cover-5f1a00000000000000000004-"));
		find(root, R.id.ImageButtonHomepageIcon).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextInput)).setText("noa.example/looks");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();

		main.findViewById(R.id.login).performClick();
		root = launch(next()).get().getWindow().getDecorView();
		// A freshly opened profile shows the saved homepage, and it offers change-cover now that a
		// cover exists.
		assertEquals("noa.example/looks", text(root, R.id.TextViewHomepage));
		assertNotNull(find(root, R.id.imageButtonChangeCover));
		find(root, R.id.ImageButtonDiary).performClick();
		Host.settle();
		assertEquals("Diary", text(root, R.id.textViewTitle));
		ListView diary = (ListView) find(root, android.R.id.list);
		assertEquals("You liked Leo Park's post", text(diary.getChildAt(0), R.id.textViewAction));
		assertEquals("You added a new post", text(diary.getChildAt(2), R.id.textViewAction));
	}

	@Test
	public void aPictureThatCanNotBeHadChangesNothingAndTheNextOneIsTaken() throws Exception {
		Activity main = start("noa@example.com", "noapass123");
		main.findViewById(R.id.login).performClick();
		DetailActivity screen = launch(next()).get();
		View root = screen.getWindow().getDecorView();
		// The URL is captured before the failing picks so it can be checked as unchanged
		// afterwards.
		String picture = AccountManager.getInstance().getUserProfile().getProfileURL();
		// a picture the media store has not indexed, one from an app that is gone (no provider
		// answers) and a web picture whose download fails
		String[] picks = { "content://media/external/images/media/7", "content://com.example.gone/pictures/7",
				"http://api.service.example/images/missing.jpg" };
		// No provider is registered for any of these picks, and each one must leave the profile
		// picture untouched.
		for (String pick : picks) {
			find(root, R.id.imageButtonChangeProfile).performClick();
			pickPhoto(screen, Uri.parse(pick));
		}
		assertEquals(picture, AccountManager.getInstance().getUserProfile().getProfileURL());

		// Once the provider is registered, a later pick succeeds, so the earlier failures leave
		// the screen able to take a picture.
		Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
		find(root, R.id.imageButtonChangeProfile).performClick();
		pickPhoto(screen);
		assertTrue(AccountManager.getInstance().getUserProfile().getProfileURL().contains("/avatar-5f1a00000000000000000004-"));
	}

	@Test
	public void ownFollowingsDropRowsUnfollowedQuicklyAndTheProfileOutlivesASignInMeanwhile() throws Exception {
		// animations an earlier test left running lost their frames when its looper was reset; while
		// they are listed, no frame is scheduled for a new one on this thread
		ValueAnimator.clearAllAnimations();
		Activity main = start("noa@example.com", "noapass123");
		main.findViewById(R.id.login).performClick();
		DetailActivity screen = launch(next()).get();
		View root = screen.getWindow().getDecorView();
		find(root, R.id.FollowingContainer).performClick();
		Host.settle();
		ListView followings = (ListView) find(root, android.R.id.list);
		assertEquals(2, followings.getChildCount());
		// both, the second while the first row still slides away
		find(followings.getChildAt(0), R.id.textview_follow).performClick();
		// The second unfollow is tapped before the first row's removal has finished.
		find(followings.getChildAt(1), R.id.textview_follow).performClick();
		// 700 ms of looper time lets both slide-away animations finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		Host.settle();
		// With both rows gone, the list shows the empty view's find-friend button.
		assertNotNull(find(followings, R.id.buttonFindFriend));

		// signed out and in again while the profile waits under the list
		start("noa@example.com", "noapass123");
		// Back returns from the list to the profile, which must still show the user with a
		// following count of 0.
		screen.onBackPressed();
		Host.settle();
		assertEquals("Noa Ruiz", text(root, R.id.textViewName));
		assertEquals("0", text(root, R.id.TextViewFollowingCount));
	}

	@Test
	public void aProfileRecreatedBeforeItsFirstAnswerAsksAgain() throws Exception {
		Activity main = start("leo@example.com", "leopass123");
		main.findViewById(R.id.login).performClick();
		// The profile is launched while the server is cut, so its first request fails; after the
		// port is restored, the recreated screen must ask again and show the name.
		String port = cutServer();
		ActivityController<DetailActivity> screen;
		try {
			screen = launch(next());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		screen.recreate();
		Host.settle();
		assertEquals("Leo Park", text(screen.get().getWindow().getDecorView(), R.id.textViewName));
	}

	@Test
	public void tagGalleryListsThePostsWithTheTag() throws Exception {
		Activity main = start("leo@example.com", "leopass123");
		RouteHelper.getInstance().showTagResult(main, "5f1d00000000000000000007", "Harbour Front");
		DetailActivity screen = launch(next()).get();
		View root = screen.getWindow().getDecorView();
		assertEquals("Harbour Front", text(root, R.id.textViewGallery));
		find(root, R.id.imageViewFeed).performClick();
		root = launch(next()).get().getWindow().getDecorView();
		// The opened post is shown as the first of the tag's two posts.
		assertEquals("1 / 2", text(root, R.id.textViewPage));
	}
}
