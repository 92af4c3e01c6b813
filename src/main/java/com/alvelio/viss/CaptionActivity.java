package com.alvelio.viss;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alvelio.viss.fragment.CaptionFragment;

/**
 * Caption and share options for a new post. Extra "save_gallery_button" offers the save-to-gallery
 * box. Submit returns RESULT_OK with the caption and the chosen options as extras.
 */
public class CaptionActivity extends FragmentActivity implements CaptionFragment.CaptionDialogAdapter {

	private CaptionFragment captionFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// after recreation the fragment manager brings the fragment back, but without its adapter
		captionFragment = (CaptionFragment) getSupportFragmentManager().findFragmentById(
				android.R.id.content);
		if (captionFragment == null) {
			captionFragment = new CaptionFragment();
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, captionFragment).commit();
		}
		captionFragment.setAdapter(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// set once the fragment's view exists, so a restored fragment gets it too
		captionFragment.setGalleryButtonVisible(getIntent().getBooleanExtra(
				"save_gallery_button", false));
	}

	@Override
	public void onSubmit(String caption, boolean saveGallery,
			boolean shareFacebook, boolean shareSinaWeibo, boolean shareTencent) {
		Intent data = new Intent();
		data.putExtra("caption", caption);
		data.putExtra("save_gallery", saveGallery);
		data.putExtra("share_facebook", shareFacebook);
		data.putExtra("share_sina", shareSinaWeibo);
		data.putExtra("share_tencent", shareTencent);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		captionFragment.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onBackPressed() {
		if (!captionFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
