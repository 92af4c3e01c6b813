package com.alvelio.viss.imagepicker;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Picks a photo from the signed-in Facebook user's photos ("me/photos"). CustomAlbumFragment
 * returns the picked photo's Uri as the "photo" extra with RESULT_OK and finishes.
 */
public class FbImagePickerActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomAlbumFragment fragment = (CustomAlbumFragment) getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new CustomAlbumFragment();
			Bundle args = new Bundle();
			args.putString(CustomAlbumFragment.ARGUMENT_ALBUM_ID, "me");
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commit();
		}
		// the type is not kept across recreation, so it is set on a restored fragment too
		fragment.setType(CustomAlbumFragment.AlbumType.Facebook);
	}
}
