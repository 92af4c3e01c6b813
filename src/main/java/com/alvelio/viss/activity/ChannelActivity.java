package com.alvelio.viss.activity;

import android.os.Bundle;

import com.alvelio.viss.R;
import com.alvelio.viss.fragment.ChannelFragment;

/**
 * Channel tab: hosts ChannelFragment in the container, where the fragment later puts the feed of
 * the chosen channel or merchant.
 */
public class ChannelActivity extends BaseFragmentActivity {
	private ChannelFragment channelFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel);
		channelFragment = new ChannelFragment();
		channelFragment.setFragmentController(this);
		if (savedInstanceState == null) {
			transaction(R.id.container, channelFragment, false);
		}
	}

}
