/*
 * Tests notifications end to end across two accounts, using the Screens helpers. One account
 * follows the author of a post and comments on it. The other sees the follower count and unread
 * count on its profile, opens the notification list, and taps rows that start the post or the user
 * screen. tapRow finds rows by substring, and next() yields the intent each tap started, which is
 * then launched or inspected. A second test seeds the stub server with an event type the app has
 * no handling for.
 */
package com.alvelio.viss.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alvelio.viss.R;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.model.Notification;
import com.alvelio.viss.post.Screens;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NotificationActivityTest extends Screens {

	/**
	 * User id of the first signed-in account; rows about that user pass it on as user_id.
	 */
	static final String MIA = "5f1a00000000000000000001";

	/** Taps the row whose text contains part (the texts of all rows, if none does). */
	static String tapRow(ListView list, String part) {
		// Collects every non-matching row's text, each followed by a semicolon, so a failed
		// assertion shows what the list held.
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			String row = text(list.getChildAt(i), R.id.textViewAction);
			if (row.contains(part)) {
				// Only the first matching row is clicked, and only rows currently laid out as
				// children are searched.
				list.performItemClick(list.getChildAt(i), i, 0);
				return row;
			}
			texts.append(row).append(';');
		}
		// For example, rows "A" and "B" with no match give "A;B;".
		return texts.toString();
	}

	static String postId(Intent showPost) throws Exception {
		// The post extra is a JSON string; optString gives an empty string when _id is absent.
		return new JSONObject(showPost.getStringExtra("post")).optString("_id");
	}

	@Test
	public void theOtherAccountSeesTheFollowerTheCommentAndTheNotifications() throws Exception {
		Activity main = start("mia@example.com", "miapass123");
		View page = currentPage(openFromDiscover(main, 3).get());
		assertEquals("Noa Ruiz", text(page, R.id.textViewAuthor));
		find(page, R.id.imageButtonFollow).performClick();
		// Both the follow and the comment come from the first account, so the second account later
		// shows one follower.
		comment(page, "Great tote");

		main = start("noa@example.com", "noapass123");
		main.findViewById(R.id.login).performClick();
		View profile = launch(next()).get().getWindow().getDecorView();
		assertEquals("1", text(profile, R.id.TextViewFollowerCount));
		assertEquals("3", text(profile, R.id.textViewNotificationCount));
		find(profile, R.id.imageButtonNotification).performClick();
		NotificationActivity notes = launch(NotificationActivity.class, next()).get();
		// Opening the list clears the unread badge, so its count view is no longer found.
		assertNull(find(profile, R.id.textViewNotificationCount));
		ListView list = (ListView) notes.findViewById(android.R.id.list);
		assertEquals("Mia Chen commented on your post", tapRow(list, "commented"));
		// Tapping the comment row finishes the list and starts the commented post, whose comment
		// container shows the comment and its author.
		assertTrue(notes.isFinishing());
		View post = currentPage(launch(next()).get());
		assertEquals("Great tote", text(find(post, R.id.CommentContainer), R.id.textViewComment));
		assertEquals("Mia Chen", text(find(post, R.id.CommentContainer), R.id.textViewCommentedUser));

		// the server has them read; the friends' activity; the follower
		main.findViewById(R.id.login).performClick();
		profile = launch(next()).get().getWindow().getDecorView();
		assertNull(find(profile, R.id.textViewNotificationCount));
		find(profile, R.id.imageButtonNotification).performClick();
		notes = launch(NotificationActivity.class, next()).get();
		list = (ListView) notes.findViewById(android.R.id.list);
		// The friends' feed button switches the same ListView to the friends' activity; tapping a
		// row starts a post, identified here by its _id.
		notes.findViewById(R.id.ImageButtonFriendsFeed).performClick();
		Host.settle();
		assertEquals("Mia Chen liked Leo Park's post", tapRow(list, "Leo Park"));
		assertEquals("5f1b00000000000000000008", postId(next()));
		// Back on the user's own notifications, the follow row starts the follower's screen with
		// MIA as user_id.
		notes.findViewById(R.id.ImageButtonNotification).performClick();
		Host.settle();
		assertEquals("Mia Chen started following you", tapRow(list, "following"));
		assertEquals(MIA, next().getStringExtra("user_id"));
		// The follower container on the profile lists the single follower.
		find(profile, R.id.FollowerContainer).performClick();
		Host.settle();
		assertEquals("Mia Chen", text(find(profile, android.R.id.list), R.id.textViewName));
	}

	@Test
	public void eventsOfATypeTheAppDoesNotKnowShowAndOpenNothing() throws Exception {
		// Both the notification for the first account and a friend's activity use a type unknown
		// to the app; the raw type is read back from the model object below.
		AppTest.<List<JSONObject>>serverData("notifications").add(new JSONObject().put("recipient", MIA).put("type", "won-a-prize").put("time", 1717990000L));
		AppTest.<List<JSONObject>>serverData("activities").add(new JSONObject().put("_id", "a-prize").put("type", "won-a-prize")
				.put("from", "5f1a00000000000000000002").put("time", 1717990000L));
		Activity main = start("mia@example.com", "miapass123");
		main.findViewById(R.id.login).performClick();
		View profile = launch(next()).get().getWindow().getDecorView();
		find(profile, R.id.imageButtonNotification).performClick();
		NotificationActivity notes = launch(NotificationActivity.class, next()).get();
		ListView list = (ListView) notes.findViewById(android.R.id.list);
		notes.findViewById(R.id.ImageButtonFriendsFeed).performClick();
		Host.settle();
		// More than one row shows in the friends' feed, so the unknown activity does not stop the
		// list from being filled.
		assertTrue(list.getChildCount() > 1);
		notes.findViewById(R.id.ImageButtonNotification).performClick();
		Host.settle();
		assertEquals("won-a-prize", ((Notification) list.getItemAtPosition(0)).getJSONObject().optString("type"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Clicking the unknown-type row starts no activity.
		assertNull(next());
	}
}
