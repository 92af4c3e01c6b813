/*
 * Tests posting a photo in Robolectric. A picture comes from the gallery, camera, Facebook or
 * Instagram and fills one or three frames. It is then tagged, captioned, uploaded and read back
 * from the main screen's Discover feed. The static helpers walk the screens in the order the app
 * needs: openPhotoScreen taps Share, pickFromGallery answers the source dialog and the chooser,
 * addTag touches the panel and fills the tag search, and submitCaption runs the caption screen and
 * returns its result. galleryImage and jpeg build pictures in memory.
 */
package com.alvelio.viss.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvelio.viss.CaptionActivity;
import com.alvelio.viss.R;
import com.alvelio.viss.UploadService;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.FacebookActivity;
import com.alvelio.viss.activity.VissTabActivity;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.host.MediaStoreHost;
import com.alvelio.viss.imagepicker.FbImagePickerActivity;
import com.alvelio.viss.imagepicker.InstagramImagePickerActivity;
import com.alvelio.viss.model.Post;
import com.etsy.android.grid.StaggeredGridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostPhotoTest extends AppTest {

	/**
	 * Positions in the tag type grid; addTag clicks the grid item at this position.
	 */
	private static final int TYPE_TOP = 0, TYPE_SHOES = 3, TYPE_PERSON = 6;
	/**
	 * Incremented before use in galleryImage, so the first URI ends in 1 and each later one in the
	 * next number.
	 */
	private static int mediaIds = 0;

	@Test
	public void galleryPhotoFramedTaggedAndCaptionedIsPostedToTheDiscoverFeed() throws Exception {
		logIn("mia@example.com", "miapass123");
		PhotoActivity photo = openPhotoScreen();
		pickFromGallery(photo, galleryImage(Color.RED, 300, 400));
		ImageView single = (ImageView) photo.findViewById(R.id.imageViewSingleFrame);
		// The single frame shows the gallery picture at its own 300-pixel width.
		assertEquals(300, ((BitmapDrawable) single.getDrawable()).getBitmap().getWidth());
		click(photo, R.id.imageButtonDone);

		// The suggestion taken for "Red" is the tag later read back as "Red Wool Coat", while
		// "Blue Loafers" is used as typed.
		addTag(photo, 60, 80, TYPE_TOP, "Red", true);
		addTag(photo, 150, 300, TYPE_SHOES, "Blue Loafers", false);
		submitCaption(photo, "Red day", true);
		assertTrue(photo.isFinishing());

		// the finished notification opens the main screen, whose Discover feed starts with the post
		Notification done = shadowOf(notifications()).getNotification(UploadService.class.getName(), 0);
		// The notification with id 0 from UploadService carries a pending intent. Its saved
		// intent, with the did-upload action, is what opens the main screen here.
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(FeedActivity.ACTION_DID_UPLOAD, open.getAction());
		JSONObject post = discoverFeed(open).optJSONObject(0);
		assertEquals("Red day", post.optString("post_caption"));
		// The tag types follow the grid positions chosen above, and src_size keeps the picked
		// picture's own 300 x 400.
		assertEquals("[\"Red Wool Coat\",\"Blue Loafers\"]", names(post.optJSONArray("tags")));
		assertEquals("top", post.optJSONArray("tags").optJSONObject(0).optString("tag_type"));
		assertEquals("shoes", post.optJSONArray("tags").optJSONObject(1).optString("tag_type"));
		assertEquals(300, post.optJSONObject("src_size").optInt("width"));
		assertEquals(400, post.optJSONObject("src_size").optInt("height"));

		// save to gallery: the written JPEG is handed to the media scanner
		Intent scan = null;
		// The loop keeps the last media-scanner broadcast. If none was sent, scan stays null and
		// the path check throws.
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction())) {
				scan = broadcast;
			}
		}
		assertTrue(scan.getData().getPath().contains("Pictures/Viss/viss_post_"));
		assertTrue(new File(scan.getData().getPath()).length() > 0);
	}

	@Test
	public void threeFramesBuildOneSquarePictureForThePost() throws Exception {
		logIn("mia@example.com", "miapass123");
		PhotoActivity photo = openPhotoScreen();
		pickFromGallery(photo, galleryImage(Color.RED, 300, 400));
		click(photo, R.id.imageButtonLayoutThreeFrame);
		// With three frames, Done stays hidden until every frame holds a picture; it shows only
		// after both right frames are filled.
		assertFalse(photo.findViewById(R.id.imageButtonDone).isShown());
		click(photo, R.id.ImageButtonPhotoRightTop);
		pickFromGallery(photo, galleryImage(Color.GREEN, 400, 300));
		click(photo, R.id.ImageButtonPhotoRightBottom);
		pickFromGallery(photo, galleryImage(Color.BLUE, 200, 200));
		// retaking a frame picks again for that frame only
		click(photo, R.id.ImageButtonRetakeRightBottom);
		pickFromGallery(photo, galleryImage(Color.YELLOW, 300, 200));
		assertTrue(photo.findViewById(R.id.imageButtonDone).isShown());
		click(photo, R.id.imageButtonDone);
		// Done composes the frames, each from its shown part, under the frame lines (as Robolectric
		// records the drawing)
		Bitmap picture = photo.getSupportFragmentManager().findFragmentById(R.id.Fragment).getArguments().getParcelable("image");
		// Robolectric describes the bitmap by its drawing calls, so the layout is read from that
		// text. The canvas is 960 x 960, the left frame is 480 wide over the full height, and each
		// right frame is a 480 square.
		String drawn = shadowOf(picture).getDescription();
		assertTrue(drawn, drawn.startsWith("Bitmap (960 x 960)"));
		assertTrue(drawn, drawn.contains("Bitmap at (0,0) with height=960 and width=480"));
		assertTrue(drawn, drawn.contains("Bitmap at (480,0) with height=480 and width=480"));
		// the retaken 300x200 picture, its middle square shown
		assertTrue(drawn, drawn.contains("Bitmap at (480,480) with height=480 and width=480 taken from Rect(50, 0 - 250, 200)"));
		// The frame-line drawable is drawn last, over the whole canvas, scaled up from its 96 x 96
		// source.
		assertTrue(drawn, drawn.endsWith("drawable/addnew__layout_3table at (0,0) with height=960 and width=960 taken from Rect(0, 0 - 96, 96)"));

		addTag(photo, 40, 40, TYPE_TOP, "Red", true);
		// a person found among the users is tagged as a user
		addTag(photo, 250, 250, TYPE_PERSON, "Leo", true);
		submitCaption(photo, "Three looks", false);

		JSONObject post = discoverFeed(new Intent(Intent.ACTION_MAIN)).optJSONObject(0);
		assertEquals("Three looks", post.optString("post_caption"));
		assertEquals("[\"Red Wool Coat\",\"Leo Park\"]", names(post.optJSONArray("tags")));
		assertEquals("user", post.optJSONArray("tags").optJSONObject(1).optString("tag_type"));
		// Three frames make a square picture, so the posted width equals the height.
		assertEquals(post.optJSONObject("src_size").optInt("width"), post.optJSONObject("src_size").optInt("height"));
	}

	@Test
	public void submitWithoutTagsOrCaptionStillPosts() throws Exception {
		logIn("mia@example.com", "miapass123");
		PhotoActivity photo = openPhotoScreen();
		pickFromGallery(photo, galleryImage(Color.GREEN, 200, 300));
		click(photo, R.id.imageButtonDone);
		submitCaption(photo, "", false);

		JSONObject post = discoverFeed(new Intent(Intent.ACTION_MAIN)).optJSONObject(0);
		// The post is recorded under the signed-in account's id even with an empty caption and no
		// tags.
		assertEquals("5f1a00000000000000000001", post.optJSONObject("created_by").optString("_id"));
		assertEquals("", post.optString("post_caption"));
		assertEquals(0, post.optJSONArray("tags").length());
	}

	@Test
	public void tagsStopAtFiveAndATappedTagIsDeleted() throws Exception {
		logIn("mia@example.com", "miapass123");
		PhotoActivity photo = openPhotoScreen();
		pickFromGallery(photo, galleryImage(Color.RED, 300, 400));
		click(photo, R.id.imageButtonDone);
		for (int i = 0; i < 5; i++) {
			// Five typed tags go along y = 100 at x = 40, 80, 120, 160 and 200.
			addTag(photo, 40 + 40 * i, 100, TYPE_TOP, "Tag " + i, false);
		}
		// A sixth touch only shows the maximum-tags toast and opens no type grid, so findViewById
		// returns null for the grid.
		touchTagPanel(photo, 60, 300);
		assertEquals(photo.getString(R.string.error_max_number_tag_reached), ShadowToast.getTextOfLatestToast());
		assertNull(photo.findViewById(R.id.gridViewTagItemType));

		ViewGroup panel = (ViewGroup) photo.findViewById(R.id.TagPanelView);
		assertEquals(5, panel.getChildCount());
		// Tapping the second tag, Tag 1, asks for confirmation. After the positive button four
		// tags remain, leaving room for one more.
		panel.getChildAt(1).performClick();
		Host.settle();
		AlertDialog delete = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(4, panel.getChildCount());
		addTag(photo, 60, 300, TYPE_TOP, "Tag 5", false);
		submitCaption(photo, "Five", false);

		JSONObject post = discoverFeed(new Intent(Intent.ACTION_MAIN)).optJSONObject(0);
		// The posted order drops Tag 1 and appends Tag 5 after the kept tags.
		assertEquals("[\"Tag 0\",\"Tag 2\",\"Tag 3\",\"Tag 4\",\"Tag 5\"]", names(post.optJSONArray("tags")));
	}

	@Test
	public void cameraPhotoIsTurnedUpright() throws Exception {
		// MediaStoreHost is registered for the media store authority, so the camera's output URI
		// can be mapped back to a file through its scanned map.
		Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
		logIn("mia@example.com", "miapass123");
		PhotoActivity photo = openPhotoScreen();
		// Item 0 of the source dialog is the camera, and its capture intent carries that output
		// URI.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.settle();
		ShadowActivity.IntentForResult capture = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// the app's file is handed to the camera through the media store, as on a phone
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = MediaStoreHost.scanned.get(output);
		assertTrue(output.toString(), file.getPath().matches(".*/Pictures/Viss/VissPost.*\\.jpg"));

		// the camera writes a landscape JPEG that its EXIF tag says to turn a quarter
		writeJpeg(file, Color.RED, 400, 300);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// The result intent is empty; the picture shown next can only have come from the output
		// file.
		shadowOf(photo).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		Host.settle();

		Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.imageViewSingleFrame)).getDrawable()).getBitmap();
		// The 400 x 300 file, turned a quarter by its EXIF orientation, shows as 300 wide and 400
		// high.
		assertEquals(300, shown.getWidth());
		assertEquals(400, shown.getHeight());
		assertTrue(photo.findViewById(R.id.imageButtonDone).isShown());
	}

	@Test
	public void facebookPhotoIsPickedFromTheAccountsAlbum() throws Exception {
		signInWithFacebook();
		assertEquals("Fay Farmer", AccountManager.getInstance().getUserProfile().getName());
		PhotoActivity photo = openPhotoScreen();
		// Item 2 of the source dialog starts the Facebook picker for a result. The picker is built
		// from that intent, and its first grid cell is picked.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Host.settle();
		ShadowActivity.IntentForResult started = shadowOf(photo).getNextStartedActivityForResult();
		Activity picker = Robolectric.buildActivity(FbImagePickerActivity.class, started.intent).setup().get();
		Host.settle();
		GridView grid = (GridView) picker.findViewById(R.id.main_grid_view);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(picker.isFinishing());
		Uri picked = shadowOf(picker).getResultIntent().getParcelableExtra("photo");
		assertEquals("http://api.service.example/images/fay.png", picked.toString());
		// The picker's own result code and intent are passed back, as on finishing.
		shadowOf(photo).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Host.settle();
		assertNotNull(((ImageView) photo.findViewById(R.id.imageViewSingleFrame)).getDrawable());
		assertTrue(photo.findViewById(R.id.imageButtonDone).isShown());
	}

	/** The Instagram picker that PhotoActivity would start (its dialog does not offer it), signed in. */
	static Activity openInstagramPicker(String email, String password) {
		logIn(email, password);
		// An explicit intent to the picker class, since the source dialog offers no Instagram
		// item.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), InstagramImagePickerActivity.class);
		Activity picker = Robolectric.buildActivity(InstagramImagePickerActivity.class, start).setup().get();
		Host.settle();
		return picker;
	}

	@Test
	public void instagramPickerListsTheLinkedAccountsPhotos() throws Exception {
		Activity picker = openInstagramPicker("leo@example.com", "leopass123");
		GridView grid = (GridView) picker.findViewById(R.id.main_grid_view);
		// This account has three photos, and tapping position 1 returns the second one's URI under
		// the photo extra.
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Uri picked = shadowOf(picker).getResultIntent().getParcelableExtra("photo");
		assertEquals("http://api.service.example/images/instagram-2.png", picked.toString());
	}

	@Test
	public void instagramPickerPagesOnPastTheFirstFullPage() throws Exception {
		Activity picker = openInstagramPicker("mia@example.com", "miapass123");
		GridView grid = (GridView) picker.findViewById(R.id.main_grid_view);
		// a full page of 25; the load-more cell after it asks for the rest once it shows
		grid.setSelection(25);
		Host.settle();
		// Once the load-more cell shows, the adapter holds 26 entries, and entry 25 is a photo
		// object with its source URL.
		assertEquals(26, grid.getAdapter().getCount());
		assertEquals("http://api.service.example/images/instagram-3.png", ((JSONObject) grid.getAdapter().getItem(25)).optString("source"));
	}

	@Test
	public void photoOnlyModeReturnsThePickAndACancelClosesTheScreen() throws Exception {
		logIn("mia@example.com", "miapass123");
		// EXTRA_NO_TAG puts the screen in photo-only mode. The pick finishes it with RESULT_OK and
		// the picked URI under EXTRA_PHOTO_URI, and no tag fragment is added.
		Intent forProfile = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra(PhotoActivity.EXTRA_NO_TAG, true);
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, forProfile).setup().get();
		Uri image = galleryImage(Color.RED, 100, 100);
		pickFromGallery(photo, image);
		assertTrue(photo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
		assertEquals(image, shadowOf(photo).getResultIntent().getParcelableExtra(PhotoActivity.EXTRA_PHOTO_URI));
		assertNull(photo.getSupportFragmentManager().findFragmentById(R.id.Fragment));

		PhotoActivity cancelled = openPhotoScreen();
		// Item 1 opens the gallery chooser. Answering it with RESULT_CANCELED and no data finishes
		// the screen with the same code.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult chooser = shadowOf(cancelled).getNextStartedActivityForResult();
		shadowOf(cancelled).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void aPhotoThatCannotBeLoadedIsReportedAndCannotBeDone() throws Exception {
		logIn("mia@example.com", "miapass123");
		PhotoActivity photo = openPhotoScreen();
		// the Facebook picker hands back a picture that is no longer on its server
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Host.settle();
		Intent picker = shadowOf(photo).getNextStartedActivityForResult().intent;
		// The server does not serve this picture, so loading it shows the cannot-load alert and
		// Done stays hidden.
		Uri gone = Uri.parse("http://api.service.example/images/gone.png");
		shadowOf(photo).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("photo", gone));
		Host.settle();
		assertEquals(photo.getString(R.string.title_cannot_load_image), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(photo.findViewById(R.id.imageButtonDone).isShown());
	}

	@Test
	public void framesComeBackWhenTheScreenIsRecreated() throws Exception {
		logIn("mia@example.com", "miapass123");
		// Built straight from PhotoActivity rather than through openPhotoScreen, so recreate can
		// be called on its controller.
		ActivityController<PhotoActivity> screen = Robolectric.buildActivity(PhotoActivity.class).setup();
		pickFromGallery(screen.get(), galleryImage(Color.RED, 300, 400));
		click(screen.get(), R.id.imageButtonLayoutThreeFrame);
		click(screen.get(), R.id.ImageButtonPhotoRightTop);
		pickFromGallery(screen.get(), galleryImage(Color.GREEN, 400, 300));
		click(screen.get(), R.id.imageButtonLayoutSingleFrame);
		// turned: the new screen offers the picker again, and its pick fills the single frame
		screen.recreate();
		Host.settle();
		pickFromGallery(screen.get(), galleryImage(Color.BLUE, 200, 200));
		screen.recreate();
		Host.settle();
		// After the second recreate, the single frame still holds the 200 x 200 pick. Switching to
		// three frames shows the right top frame still filled (its retake button) and the right
		// bottom still empty (its add button).
		ImageView single = (ImageView) screen.get().findViewById(R.id.imageViewSingleFrame);
		assertEquals(200, ((BitmapDrawable) single.getDrawable()).getBitmap().getWidth());
		click(screen.get(), R.id.imageButtonLayoutThreeFrame);
		assertTrue(screen.get().findViewById(R.id.ImageButtonRetakeRightTop).isShown());
		assertTrue(screen.get().findViewById(R.id.ImageButtonPhotoRightBottom).isShown());

		// Done, then turned on the tag screen: Back returns to the frames
		click(screen.get(), R.id.imageButtonLayoutSingleFrame);
		click(screen.get(), R.id.imageButtonDone);
		screen.recreate();
		Host.settle();
		screen.get().onBackPressed();
		Host.settle();
		// Back from the tag screen restores the frame screen, with Done shown and the three-frame
		// buttons still present.
		assertTrue(screen.get().findViewById(R.id.imageButtonDone).isShown());
		assertNotNull(screen.get().findViewById(R.id.ImageButtonRetakeRightTop));
	}

	// ---------------------------------------------------------------------------------------------

	/** Signs out whoever the app still holds, then in with the Facebook stand-in account. */
	public static void signInWithFacebook() {
		// Logging out first means hasAccount below can only become true through the Facebook
		// sign-in.
		AccountManager.getInstance().logout(RuntimeEnvironment.getApplication(), false);
		Host.settle();
		AccountManager.getInstance().loginByFacebook(RuntimeEnvironment.getApplication());
		Host.settle();
		// The Facebook screen started by loginByFacebook is launched here. The loop then settles
		// up to ten more times until an account is held, and goes on after that either way.
		launchStarted(FacebookActivity.class);
		for (int i = 0; i < 10 && !AccountManager.getInstance().hasAccount(); i++) {
			Host.settle();
		}
	}

	/** The main screen's Share button, with an account. */
	public static PhotoActivity openPhotoScreen() {
		// The main screen is opened with ACTION_MAIN and settled before Share is clicked; the
		// PhotoActivity it starts is then launched and returned.
		Activity main = Robolectric.buildActivity(VissTabActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Host.settle();
		main.findViewById(R.id.share).performClick();
		Host.settle();
		return launchStarted(PhotoActivity.class);
	}

	/** A picture in the phone's media store, as the gallery hands it back. */
	public static Uri galleryImage(int color, int width, int height) {
		Uri uri = Uri.parse("content://media/external/images/media/" + (++mediaIds));
		final byte[] data = jpeg(color, width, height);
		// read anew each time, as the media store serves it
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
				() -> new ByteArrayInputStream(data));
		return uri;
	}

	/** Gallery in the source dialog (the newest alert that is not a progress one); the system's picker answers with the image. */
	public static void pickFromGallery(PhotoActivity photo, Uri image) {
		AlertDialog source = null;
		// ProgressDialog is itself an AlertDialog, so it is excluded, and the last match in the
		// shown list wins. If no alert is shown, source stays null and shadowOf fails.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			source = dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) ? (AlertDialog) dialog : source;
		}
		shadowOf(source).clickOnItem(1);
		Host.settle();
		ShadowActivity.IntentForResult chooser = shadowOf(photo).getNextStartedActivityForResult();
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(photo).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
		Host.settle();
	}

	public static void touchTagPanel(Activity screen, float x, float y) {
		// Only an ACTION_DOWN is sent. In these flows that alone opens the tag type grid or, past
		// five tags, the limit toast.
		screen.findViewById(R.id.TagPanelView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		Host.settle();
	}

	/** Touch, pick the type, then the first suggestion for the text or the typed text itself. */
	public static void addTag(Activity screen, float x, float y, int type, String text, boolean suggestion) {
		touchTagPanel(screen, x, y);
		((GridView) screen.findViewById(R.id.gridViewTagItemType)).performItemClick(null, type, 0);
		Host.settle();
		EditText search = (EditText) screen.findViewById(R.id.EditTextSearchTag);
		search.setText(text);
		if (suggestion) {
			// the search runs half a second after the last key
			ListView list = (ListView) screen.findViewById(R.id.ListViewTag);
			// The list is read once it has at least two rows, since position 1 is clicked as the
			// first suggestion. After 30 settles it clicks whatever is there.
			for (int i = 0; i < 30 && list.getAdapter().getCount() < 2; i++) {
				Host.settle();
			}
			list.performItemClick(null, 1, 0);
		} else {
			// Without a suggestion, the IME Done action turns the typed text into the tag.
			search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		Host.settle();
	}

	/** Submit on the tag screen, then the caption screen answers its result. */
	public static void submitCaption(PhotoActivity photo, String caption, boolean saveGallery) {
		// Submit starts CaptionActivity, which is launched here. Its caption and save-to-gallery
		// box are set before its submit, and its result goes to the photo screen's pending
		// request.
		click(photo, R.id.imageButtonSubmit);
		Activity captionScreen = launchStarted(CaptionActivity.class);
		((EditText) captionScreen.findViewById(R.id.editTextCaption)).setText(caption);
		((CheckBox) captionScreen.findViewById(R.id.checkBoxSaveGallery)).setChecked(saveGallery);
		click(captionScreen, R.id.buttonSubmit);
		assertTrue(captionScreen.isFinishing());
		shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent,
				shadowOf(captionScreen).getResultCode(), shadowOf(captionScreen).getResultIntent());
		Host.settle();
	}

	/** The main screen opened with the intent; the two newest posts of its Discover feed. */
	public static JSONArray discoverFeed(Intent launch) {
		// Positions 0 and 1 of the adapter are read, so the feed must hold at least two posts.
		Activity main = Robolectric.buildActivity(VissTabActivity.class, launch).setup().get();
		Host.settle();
		StaggeredGridView grid = (StaggeredGridView) Host.currentTab(main).findViewById(R.id.grid_view);
		JSONArray posts = new JSONArray();
		for (int i = 0; i < 2; i++) {
			posts.put(((Post) grid.getAdapter().getItem(i)).getJSONObject());
		}
		return posts;
	}

	public static String names(JSONArray tags) {
		JSONArray names = new JSONArray();
		for (int i = 0; i < tags.length(); i++) {
			// Each tag's name sits at info.tag_value.name. optJSONObject returns null for a
			// missing key, so a tag without that path throws NullPointerException. Two tags give
			// ["Red Wool Coat","Blue Loafers"].
			names.put(tags.optJSONObject(i).optJSONObject("info").optJSONObject("tag_value").optString("name"));
		}
		return names.toString();
	}

	public static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		Host.settle();
	}

	public static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static byte[] jpeg(int color, int width, int height) {
		// An ARGB_8888 bitmap filled with one colour and compressed as a JPEG at quality 95, so
		// the bytes decode to the given width and height.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	public static void writeJpeg(File file, int color, int width, int height) throws Exception {
		// Writes the jpeg bytes to the file, replacing any earlier content.
		FileOutputStream out = new FileOutputStream(file);
		out.write(jpeg(color, width, height));
		out.close();
	}
}
