/*
 * Turns the post JSON handed in the arguments into the detail screen: it parses the text, writes
 * title, author name, date and HTML body into text views, picks an image URL by post type and
 * hands it to the shared ImageLoader. The back button goes through the base class's controller
 * when one is set. A missing or unparsable argument still builds the screen, only with blank
 * fields.
 */
package com.alvelio.viss.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvelio.viss.R;
import com.alvelio.viss.commons.JPath;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one magazine article, passed as JSON text under "magazine_post": title, author, date,
 * cover image and text. Back pops it off the back stack, to the list it was opened from.
 */
public class MagazineDetailFragment extends BaseSupportFragment {
	private static final String EXTRA_MAGAZINE_POST = "magazine_post";

	@Override
	protected int getContentView() {
		return R.layout.fragment_magazine_detail;
	}

	@Override
	protected void initialUIComponents(View view) {
		// Starts empty so that a missing argument leaves every optString call returning "" and the
		// views blank, with no null checks below.
		JSONObject post = new JSONObject();
		Bundle args = getArguments();
		if (args != null && args.getString(EXTRA_MAGAZINE_POST) != null) {
			try {
				post = new JSONObject(args.getString(EXTRA_MAGAZINE_POST));
			} catch (JSONException e) {
				// On a parse error post stays the empty object from above.
				e.printStackTrace();
			}
		}

		((TextView) view.findViewById(R.id.magazine_detail_title)).setText(post
				.optString("title"));
		((TextView) view.findViewById(R.id.magazine_detail_author)).setText(JPath
				.parse(post, "author/name", ""));
		((TextView) view.findViewById(R.id.magazine_detail_date)).setText(post
				.optString("create_date"));
		((TextView) view.findViewById(R.id.magazine_detail_content)).setText(Html
				.fromHtml(post.optString("content", post.optString("content_short"))));

		// user posts carry image_url; articles carry a cover, or at least a thumbnail
		String imagePath;
		// optString gives "" when "type" is absent, so such a post takes the article branch.
		if (post.optString("type").equals("user")) {
			imagePath = post.optString("image_url");
		} else {
			imagePath = post.optString("cover");
			// For example a cover of "" with a thumbnail set shows the thumbnail; if both are
			// empty, the empty-URI placeholder shows.
			if (imagePath.length() == 0) {
				imagePath = post.optString("thumbnail");
			}
		}
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, at the cost of transparency.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.item_default)
				.showImageForEmptyUri(R.drawable.item_default)
				.showImageOnFail(R.drawable.item_default).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(imagePath,
				(ImageView) view.findViewById(R.id.magazine_detail_image), options);

		Button backButton = (Button) view.findViewById(R.id.magazine_detail_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a controller, popping the back stack returns to the previous fragment.
				if (fragmentController != null) {
					fragmentController.handleBack();
				} else {
					getFragmentManager().popBackStack();
				}
			}
		});
	}
}
