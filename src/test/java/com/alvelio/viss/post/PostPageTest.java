/*
 * Exercises the post detail screen in Robolectric: likes, follows, comments and their paging,
 * sharing as text or as an image, product links, tag and keyword taps, deleting a post, a repeated
 * feed tap, and pager paging with a double-tap zoom. Each test signs in, opens a post from the
 * Discover feed or by id with openLink, and acts on views found by id. It checks the screen and,
 * by reopening the post, what the server kept. Started intents are read one by one with next.
 */
package com.alvelio.viss.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alvelio.viss.R;
import com.alvelio.viss.SearchActivity;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.util.ServiceRequest;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostPageTest extends Screens {

	/**
	 * Object ids of the Harbour walk post, the red coat post, and the user who wrote the first and
	 * is tagged in the second; PostEditTagTest reuses RED_COAT to reopen the edited post.
	 */
	static final String HARBOUR_WALK = "5f1b00000000000000000008";
	static final String RED_COAT = "5f1b00000000000000000001";
	static final String LEO = "5f1a00000000000000000002";

	@Test
	public void postPageLikesCommentsFollowsSharesAndOpensProducts() throws Exception {
		Activity main = start("mia@example.com", "miapass123");
		DetailActivity screen = openFromDiscover(main, 0).get();
		View page = currentPage(screen);
		assertEquals("Leo Park", text(page, R.id.textViewAuthor));
		assertEquals("Harbour walk", text(page, R.id.textViewCaption));
		assertEquals("Harbour Front", text(find(page, R.id.TagCellContainer), R.id.textViewTag));
		assertEquals("You and 1 others like this", text(page, R.id.textViewLikeCountText));

		// The signed-in account already likes this post and follows its author. The like button
		// therefore turns the like off and the text drops to "1 likes", and the follow button
		// turns following off, leaving "Follow".
		find(page, R.id.imageButtonLike).performClick();
		find(page, R.id.imageButtonFollow).performClick();
		comment(page, "Lovely light");
		assertEquals("1 likes", text(page, R.id.textViewLikeCountText));
		assertEquals("Follow", text(page, R.id.textViewFollow));
		assertEquals("Lovely light", text(find(page, R.id.CommentContainer), R.id.textViewComment));
		assertEquals("1 comments, all yours", text(page, R.id.textViewCommentCountText));
		find(page, R.id.imageButtonLikeComment).performClick();
		// The comment's like button shows that comment's like count as its text.
		assertEquals("1", text(page, R.id.imageButtonLikeComment));

		find(page, R.id.imageButtonShare).performClick();
		// Item 0 of the share dialog starts a chooser whose wrapped intent is a text ACTION_SEND
		// of the caption followed by the post's link.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent shared = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Harbour walk http://viss.me/posts/" + HARBOUR_WALK, shared.getStringExtra(Intent.EXTRA_TEXT));
		// Tapping the author starts their profile with the author's id under user_id.
		find(page, R.id.textViewAuthor).performClick();
		assertEquals(LEO, next().getStringExtra("user_id"));

		// the next post, by the shop: its product and its overlay tag open the product; Buy Now scrolls to it
		swipe(screen);
		page = currentPage(screen);
		find(page, R.id.ImageButtonBuyNow).performClick();
		assertNull(next());
		// The first product row shows the price in its name field; tapping the row and tapping the
		// first overlay tag each start ProductActivity.
		ViewGroup product = (ViewGroup) ((ViewGroup) find(page, R.id.productContainer)).getChildAt(0);
		assertEquals("HK$599.00", text(product, R.id.textViewName));
		product.performClick();
		assertEquals("com.alvelio.viss.product.ProductActivity", next().getComponent().getClassName());
		((ViewGroup) find(page, R.id.frameLayoutTagContainer)).getChildAt(0).performClick();
		assertEquals("com.alvelio.viss.product.ProductActivity", next().getComponent().getClassName());
		find(page, R.id.imageButtonShare).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.settle();
		shared = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", shared.getType());
		assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("viss_share.jpg"));

		// the server kept the unlike, the unfollow and the comment
		page = openLink(screen, HARBOUR_WALK);
		// These values come from the freshly loaded post, so they show that the unlike, the
		// unfollow and the comment's like were stored.
		assertEquals("Follow", text(page, R.id.textViewFollow));
		assertEquals("1 likes", text(page, R.id.textViewLikeCountText));
		assertEquals("Lovely light", text(find(page, R.id.CommentContainer), R.id.textViewComment));
		assertEquals("1", text(page, R.id.imageButtonLikeComment));
	}

	@Test
	public void emptyCommentIsRefusedAndReported() throws Exception {
		Activity main = start("mia@example.com", "miapass123");
		View page = currentPage(openFromDiscover(main, 0).get());
		// A comment of only spaces is refused. An error toast shows, no comment row is added and
		// the count keeps its empty wording.
		comment(page, "  ");
		assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewGroup) find(page, R.id.CommentContainer)).getChildCount());
		assertEquals("No comments yet", text(page, R.id.textViewCommentCountText));
	}

	@Test
	public void moreCommentsLoadAfterTheFirstEighteen() throws Exception {
		Activity main = start("leo@example.com", "leopass123");
		View page = currentPage(openFromDiscover(main, 0).get());
		// Twenty comments are posted under the post author's account, then the post is reopened so
		// the list comes fresh from the server.
		for (int i = 1; i <= 20; i++) {
			comment(page, "Comment " + i);
		}
		page = openLink(main, HARBOUR_WALK);
		ViewGroup comments = (ViewGroup) find(page, R.id.CommentContainer);
		// The first load holds eighteen rows with Comment 18 on top. More comments adds the last
		// two above them, putting Comment 20 on top, and the button is gone once none are left, so
		// find returns null for it.
		assertEquals(18, comments.getChildCount());
		assertEquals("Comment 18", text(comments.getChildAt(0), R.id.textViewComment));
		find(page, R.id.buttonMoreComments).performClick();
		Host.settle();
		assertEquals(20, comments.getChildCount());
		assertEquals("Comment 20", text(comments.getChildAt(0), R.id.textViewComment));
		assertNull(find(page, R.id.buttonMoreComments));
	}

	@Test
	public void ownPostsTagLeadsToTheProfileAndTheAuthorDeletesThePost() throws Exception {
		Activity main = start("mia@example.com", "miapass123");
		ActivityController<DetailActivity> screen = openOwnPost(main);
		View page = currentPage(screen.get());
		assertEquals("Red coat for the rainy season", text(page, R.id.textViewCaption));
		ViewGroup tags = (ViewGroup) find(page, R.id.TagCellContainer);
		// The second tag cell is a user tag, and its button opens that user's profile.
		assertEquals("Leo Park", text(tags.getChildAt(1), R.id.textViewTag));
		tags.getChildAt(1).findViewById(R.id.imageButtonTag).performClick();
		assertEquals(LEO, next().getStringExtra("user_id"));

		// Delete asks for confirmation. After the positive button, the second row's second cell of
		// the list has no feed image, and opening the post's link fails with a toast.
		find(page, R.id.ImageButtonDelete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		ListView posts = (ListView) find(screen.get().getWindow().getDecorView(), android.R.id.list);
		assertNull(find(((ViewGroup) posts.getChildAt(1)).getChildAt(1), R.id.imageViewFeed));
		openLink(screen.get(), RED_COAT);
		assertEquals("The post could not be loaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSecondTapOnAFeedPostFindsNoFeedAndClosesCleanly() throws Exception {
		Activity main = start("mia@example.com", "miapass123");
		ViewGroup grid = (ViewGroup) find(Host.currentTab(main).getWindow().getDecorView(), R.id.grid_view);
		// Two taps on the same feed cell before settling start two DetailActivity intents. The
		// first is launched normally, and the second is built on its own from the next started
		// intent.
		grid.getChildAt(0).findViewById(R.id.imageViewFeed).performClick();
		grid.getChildAt(0).findViewById(R.id.imageViewFeed).performClick();
		Host.settle();
		ActivityController<DetailActivity> first = launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Intent again = next();
		ActivityController<DetailActivity> second = Robolectric.buildActivity(DetailActivity.class, again).setup();
		Host.settle();
		// The separately built second screen cannot load its post and shows the failure toast; it
		// is then torn down through pause, stop and destroy.
		assertEquals("The post could not be loaded", ShadowToast.getTextOfLatestToast());
		second.pause().stop().destroy();
		// The single-top post screen takes the second tap itself and keeps its post.
		first.newIntent(again);
		Host.settle();
		// The repeated intent adds nothing to the first screen's fragment back stack.
		assertEquals(0, first.get().getSupportFragmentManager().getBackStackEntryCount());
	}

	/** A green picture in the app's cache, to post. */
	static String photo() throws Exception {
		// Every call writes the same file name in the cache, so each upload reads the picture just
		// written.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "look.jpg");
		PostPhotoTest.writeJpeg(photo, Color.GREEN, 120, 90);
		return photo.getPath();
	}

	@Test
	public void captionKeywordsSearchTheirWord() throws Exception {
		Activity main = start("noa@example.com", "noapass123");
		// The post is uploaded directly through ServiceRequest rather than through the photo
		// screens, and its returned _id is then opened by link.
		String id = ServiceRequest.uploadPost(photo(), new JSONObject().put("post_type", "regular")
				.put("post_caption", "Beret weather #beret @leo")).getString("_id");
		ViewGroup keywords = (ViewGroup) find(openLink(main, id), R.id.KeywordContainer);
		// The caption's hashtag and mention become keyword buttons in caption order. Each starts
		// an ACTION_SEARCH for its word without the leading # or @.
		keywords.getChildAt(0).findViewById(R.id.button).performClick();
		Intent search = next();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("beret", search.getStringExtra(SearchActivity.EXTRA_SEARCH_QUERY));
		keywords.getChildAt(1).findViewById(R.id.button).performClick();
		assertEquals("leo", next().getStringExtra(SearchActivity.EXTRA_SEARCH_QUERY));
	}

	@Test
	public void pagerLoadsTheNextPostsAtTheEndAndDoubleTapZooms() throws Exception {
		logIn("noa@example.com", "noapass123");
		// Three more posts by the signed-in account are uploaded before the main screen starts.
		for (int i = 0; i < 3; i++) {
			ServiceRequest.uploadPost(photo(), new JSONObject().put("post_type", "regular"));
		}
		Activity main = start("noa@example.com", "noapass123");
		DetailActivity detail = openFromDiscover(main, 0).get();
		View screen = detail.getWindow().getDecorView();
		// The pager starts at the first of ten posts. Jumping straight to the tenth, index 9,
		// loads more, and the counter becomes "10 / 11".
		assertEquals("1 / 10", text(screen, R.id.textViewPage));
		((ViewPager) find(screen, R.id.PostViewPager)).setCurrentItem(9, false);
		Host.settle();
		assertEquals("10 / 11", text(screen, R.id.textViewPage));

		View image = find(currentPage(detail), R.id.PostImageView);
		long t = android.os.SystemClock.uptimeMillis();
		// Four touches at (50, 50): t gives DOWN, t+10 UP, t+100 DOWN and t+110 UP. That makes two
		// taps 100 ms apart, which open the full-screen image fragment under the tag "dialog".
		for (long at : new long[] {t, t + 10, t + 100, t + 110}) {
			int action = at == t || at == t + 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
			image.dispatchTouchEvent(MotionEvent.obtain(t, at, action, 50, 50, 0));
		}
		Host.settle();
		assertTrue(detail.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PostFragment.FullscreenImageFragment);
	}
}
