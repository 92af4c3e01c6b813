/*
 * Robolectric tests of the caption screen. The first drives the screen alone and checks the topic,
 * person and price buttons inserting at the cursor, the visible boxes, and the result it returns.
 * The second links Sina Weibo and Tencent beside a Facebook sign-in. It then runs the photo flow
 * through the caption screen and checks that the upload names all three platforms and that the
 * post reaches the feed. Both tests call focus before reading share boxes or the keyboard, because
 * the screen's checks follow the window gaining focus.
 */
package com.alvelio.viss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.FacebookActivity;
import com.alvelio.viss.account.SinaWeiboActivity;
import com.alvelio.viss.account.TencentActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.post.PhotoActivity;
import com.alvelio.viss.post.PostPhotoTest;
import com.facebook.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CaptionActivityTest extends AppTest {

	/**
	 * The three platform share boxes, checked in this order by both tests; the gallery box is
	 * tested on its own.
	 */
	private static final int[] SHARE_BOXES = { R.id.checkBoxShareFacebook, R.id.CheckBoxShareSinaWeibo, R.id.CheckBoxTencent };

	@Test
	public void captionInsertsAtTheCursorAndSubmitHidesTheKeyboard() {
		logIn("mia@example.com", "miapass123");
		// as PostEditTagFragment asks for it when the picture is its own file
		Intent ask = new Intent(RuntimeEnvironment.getApplication(), CaptionActivity.class).putExtra("save_gallery_button", true);
		Activity caption = Robolectric.buildActivity(CaptionActivity.class, ask).setup().get();
		focus(caption);
		InputMethodManager keyboard = (InputMethodManager) caption.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Read only after focus(), which delivers window focus and lets the main looper run 200 ms
		// ahead.
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		// no platform linked: only the gallery box
		assertTrue(caption.findViewById(R.id.checkBoxSaveGallery).isShown());
		for (int box : SHARE_BOXES) {
			assertFalse(caption.findViewById(box).isShown());
		}

		EditText text = (EditText) caption.findViewById(R.id.editTextCaption);
		text.setText("Sunny day");
		text.setSelection(5);
		// Trace: with the cursor after "Sunny", topic then person insert "#" and "@", giving
		// "Sunny#@ day". Price at the end adds "$". The backwards selection of "day$" is then
		// replaced by "#", which leaves "Sunny#@ #".
		caption.findViewById(R.id.imageButtonTopic).performClick();
		caption.findViewById(R.id.imageButtonPerson).performClick();
		text.setSelection(text.length());
		caption.findViewById(R.id.imageButtonPrice).performClick();
		// "day$" selected backwards, as a finger drags from the end, is replaced too
		text.setSelection(text.length(), 8);
		caption.findViewById(R.id.imageButtonTopic).performClick();
		((CheckBox) caption.findViewById(R.id.checkBoxSaveGallery)).setChecked(true);
		caption.findViewById(R.id.buttonSubmit).performClick();
		// The result and keyboard state are read only after the work queued by submit has run.
		Host.settle();

		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		assertTrue(caption.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(caption).getResultCode());
		Bundle result = shadowOf(caption).getResultIntent().getExtras();
		assertEquals("Sunny#@ #", result.getString("caption"));
		assertTrue(result.getBoolean("save_gallery"));
		// This account has no platform linked, so every share flag must be false.
		assertFalse(result.getBoolean("share_facebook") || result.getBoolean("share_sina") || result.getBoolean("share_tencent"));
	}

	@Test
	public void linkedPlatformsAreOfferedAfterTheirSessionChecksAndThePostGoesToThem() throws Exception {
		// Signs in through Facebook, then links Sina Weibo and Tencent to the same account. Each
		// link starts that platform's sign-in screen and waits until the profile reports it.
		PostPhotoTest.signInWithFacebook();
		AccountManager accounts = AccountManager.getInstance();
		accounts.loginBySocialPlatform(RuntimeEnvironment.getApplication(), AccountManager.SocialPlatform.SocialPlatformSinaWeibo);
		Host.settle();
		launchStarted(SinaWeiboActivity.class);
		settleUntil(new Condition() { public boolean holds() { return AccountManager.getInstance().getUserProfile().hasSinaWeibo(); } });
		accounts.loginBySocialPlatform(RuntimeEnvironment.getApplication(), AccountManager.SocialPlatform.SocialPlatformTencent);
		Host.settle();
		launchStarted(TencentActivity.class);
		settleUntil(new Condition() { public boolean holds() { return AccountManager.getInstance().getUserProfile().hasTencent(); } });

		PhotoActivity photo = PostPhotoTest.openPhotoScreen();
		PostPhotoTest.pickFromGallery(photo, PostPhotoTest.galleryImage(Color.RED, 300, 400));
		PostPhotoTest.click(photo, R.id.imageButtonDone);
		PostPhotoTest.click(photo, R.id.imageButtonSubmit);
		// held sideways the caption screen checks the platform sessions as soon as it has focus
		RuntimeEnvironment.setQualifiers("+land");
		Activity caption = launchStarted(CaptionActivity.class);
		// Before focus every box is still unchecked, which shows the session checks start with
		// focus and not at creation.
		for (int box : SHARE_BOXES) {
			assertFalse(((CheckBox) caption.findViewById(box)).isChecked());
		}
		focus(caption);
		for (int box : SHARE_BOXES) {
			CheckBox share = (CheckBox) caption.findViewById(box);
			// The box's label is the failure message, so a failure names the platform whose box is
			// hidden, unchecked or disabled.
			assertTrue(share.getText().toString(), share.isShown() && share.isChecked() && share.isEnabled());
		}
		((EditText) caption.findViewById(R.id.editTextCaption)).setText("Everywhere");
		caption.findViewById(R.id.buttonSubmit).performClick();
		// The photo screen started the caption screen for a result, so the caption result is
		// handed back through the shadow, as the system would do on return.
		shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent,
				shadowOf(caption).getResultCode(), shadowOf(caption).getResultIntent());
		Host.settle();

		// posting to Facebook first asks for the publish permission
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(photo.getString(R.string.request_publish_permission_title), shadowOf(ask).getTitle());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Activity facebook = launchStarted(FacebookActivity.class);
		ShadowActivity.IntentForResult login = shadowOf(facebook).getNextStartedActivityForResult();
		// Building LoginActivity from the intent the Facebook screen asked to start plays the
		// permission grant. Its result is then passed back to the Facebook screen.
		Activity grant = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		shadowOf(facebook).receiveResult(login.intent, shadowOf(grant).getResultCode(), shadowOf(grant).getResultIntent());
		// Runs what the Facebook screen queued after receiving the grant, which ends the photo
		// screen and starts the upload.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(photo.isFinishing());
		// The upload goes to UploadService as a started service. Its parameters are read from that
		// intent, and the settle that follows lets the upload finish before the feed is read.
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
		Host.settle();
		JSONObject fields = new JSONObject(upload.getStringExtra(UploadService.EXTRA_PARAMETERS)).getJSONObject("fields");
		// The social field lists all three platforms, in this order.
		assertEquals("[\"facebook\",\"weibo\",\"tencent\"]", fields.getJSONArray("social").toString());
		// The first post of the discover feed must be the new one, with the caption typed above
		// and the Facebook-linked author.
		JSONObject post = PostPhotoTest.discoverFeed(new Intent(Intent.ACTION_MAIN)).optJSONObject(0);
		assertEquals("Everywhere", post.optString("post_caption"));
		assertEquals("Fay Farmer", post.optJSONObject("created_by").optString("name"));
	}

	/** The window gains focus, as the system gives it after the screen is shown. */
	private static void focus(Activity screen) {
		screen.onWindowFocusChanged(true);
		// 200 ms of main-looper time runs anything the screen delays after gaining focus; the
		// settle then completes the work that started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Host.settle();
	}

	/**
	 * A check polled by settleUntil between rounds of settle.
	 */
	private interface Condition {
		boolean holds();
	}

	/** Sign-ins run through several services and screens; a cold start may need more than one settle. */
	private static void settleUntil(Condition condition) {
		// At most ten rounds. The condition is tested before each round, so one that already holds
		// costs no settle, and one still false after ten fails the assertion below.
		for (int i = 0; i < 10 && !condition.holds(); i++) {
			Host.settle();
		}
		assertTrue(condition.holds());
	}
}
