/*
 * Shows a magazine screen through one fragment and supplies the list of seven magazine tabs, each
 * pairing a title from resources with a request action and a category.
 */
package com.alvelio.viss.activity;

import android.content.Context;
import android.os.Bundle;

import com.alvelio.viss.R;
import com.alvelio.viss.fragment.MagazineFragment;
import com.alvelio.viss.model.MagazineTab;

import java.util.ArrayList;
import java.util.List;

public class MagazineActivity extends BaseFragmentActivity {
	private MagazineFragment magazineFragment;

	public static List<MagazineTab> getMagazineTab(Context context) {
		List<MagazineTab> tab = new ArrayList<MagazineTab>();
		// TITLE stays null until this first runs, and the resource array must hold at least seven
		// titles or the indexing below throws.
		TITLE = context.getResources()
				.getStringArray(R.array.magazine_tab_array);
		tab.add(new MagazineTab(TITLE[0], ACTION[0], CATEGORY[0]));
		tab.add(new MagazineTab(TITLE[1], ACTION[1], CATEGORY[1]));
		tab.add(new MagazineTab(TITLE[2], ACTION[2], CATEGORY[2]));
		tab.add(new MagazineTab(TITLE[3], ACTION[3], CATEGORY[3]));
		tab.add(new MagazineTab(TITLE[4], ACTION[4], CATEGORY[4]));
		tab.add(new MagazineTab(TITLE[5], ACTION[5], CATEGORY[5]));
		tab.add(new MagazineTab(TITLE[6], ACTION[6], CATEGORY[6]));
		return tab;

	}

	/**
	 * Entry i of ACTION and CATEGORY belong to tab i; the first two tabs have no category.
	 */
	public static String[] ACTION = new String[] { "getRecentPost",
			"getFeaturedPost", "getCategoryPost", "getCategoryPost",
			"getCategoryPost", "getCategoryPost", "getCategoryPost" };
	public static String[] TITLE;
	public static String[] CATEGORY = new String[] { null, null, "Fashion",
			"Beauty", "Movie", "Music", "Lifestyle" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_magazine);
		magazineFragment = new MagazineFragment();
		magazineFragment.setFragmentController(this);
		// The fragment is committed only on a fresh create; after recreation the fragment manager
		// restores the saved one.
		if (savedInstanceState == null) {
			transaction(R.id.container, magazineFragment, false);
		}
	}

}
