/*
 * Drives the post tag editor from end to end in Robolectric. The signed-in author opens their own
 * post, and the tag button starts the editor for a result. One tag is removed and another is
 * placed by a touch. Submit's result is then handed back to the post screen. The same tag list is
 * checked in three places: the editor's panel, the post screen's overlay container and the
 * reloaded post, with tagNames flattening each container to one string.
 */
package com.alvelio.viss.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.alvelio.viss.R;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.view.TagView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PostEditTagTest extends Screens {

	/**
	 * Joins each child's label, each followed by a semicolon. With labelId 0 every child must be a
	 * TagView and its own text is used; otherwise the TextView with that id inside the child is
	 * read. Two tags named A and B give "A;B;", and an empty container gives an empty string.
	 */
	static String tagNames(ViewGroup container, int labelId) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			names.append(labelId == 0 ? ((TagView) child).getText() : ((android.widget.TextView) child.findViewById(labelId)).getText()).append(';');
		}
		return names.toString();
	}

	@Test
	public void editedTagsAreSavedAndShownOnThePost() throws Exception {
		Activity main = start("mia@example.com", "miapass123");
		ActivityController<DetailActivity> screen = openOwnPost(main);
		find(currentPage(screen.get()), R.id.imageButtonTag).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(screen.get()).getNextStartedActivityForResult();
		// The editor is asked for with mode 2, and this same intent is used both to launch the
		// editor and to deliver its result back to the post screen.
		assertEquals(2, asked.intent.getIntExtra("mode", 0));
		PostEditTagActivity editor = launch(PostEditTagActivity.class, asked.intent).get();
		View root = editor.getWindow().getDecorView();
		ViewGroup panel = (ViewGroup) find(root, R.id.TagPanelView);
		assertEquals("Red Wool Coat;Leo Park;", tagNames(panel, 0));

		// remove the coat, add a scarf where the finger touches
		panel.getChildAt(0).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A down and an up at the same point, 50 ms apart, make a tap at (100, 80) on the panel,
		// which opens the type grid read below.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 80, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 80, 0));
		Host.settle();
		GridView types = (GridView) find(root, R.id.gridViewTagItemType);
		// The first type in the grid is chosen, then the typed name is submitted through the IME
		// Done action rather than a suggestion.
		types.performItemClick(types.getChildAt(0), 0, 0);
		EditText name = (EditText) find(root, R.id.EditTextSearchTag);
		name.setText("Blue Scarf");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Host.settle();
		// The deleted tag is gone and the new one is appended after the tag that remained.
		assertEquals("Leo Park;Blue Scarf;", tagNames(panel, 0));
		find(root, R.id.imageButtonSubmit).performClick();
		Host.settle();

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The editor's own result intent is passed to the post screen as if the editor had
		// finished, so the overlay reflects the edit without reopening the post.
		shadowOf(screen.get()).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		Host.settle();
		assertEquals("Leo Park;Blue Scarf;", tagNames((ViewGroup) find(currentPage(screen.get()), R.id.frameLayoutTagContainer), 0));
		// Reopening the post by its id shows what the server saved, whose tag cells hold their
		// text in a textViewTag child.
		View saved = openLink(screen.get(), PostPageTest.RED_COAT);
		assertEquals("Leo Park;Blue Scarf;", tagNames((ViewGroup) find(saved, R.id.TagCellContainer), R.id.textViewTag));
	}
}
