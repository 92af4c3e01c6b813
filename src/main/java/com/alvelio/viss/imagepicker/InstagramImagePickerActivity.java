package com.alvelio.viss.imagepicker;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Picks a photo from the user's Instagram photos. CustomAlbumFragment returns the picked photo's
 * Uri as the "photo" extra with RESULT_OK and finishes.
 */
public class InstagramImagePickerActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomAlbumFragment fragment = (CustomAlbumFragment) getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new CustomAlbumFragment();
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commit();
		}
		// the type is not kept across recreation, so it is set on a restored fragment too
		fragment.setType(CustomAlbumFragment.AlbumType.Instagram);
	}
}
