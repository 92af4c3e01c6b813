package com.alvelio.viss.post;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Edits the tags of a posted photo: hosts PostEditTagFragment with this activity's extras
 * ("post_json", "mode") as its arguments. The fragment sets the result ("tag_changed") and
 * finishes.
 */
public class PostEditTagActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// after recreation the fragment manager restores the fragment itself
		if (savedInstanceState == null) {
			PostEditTagFragment fragment = new PostEditTagFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commit();
		}
	}
}
