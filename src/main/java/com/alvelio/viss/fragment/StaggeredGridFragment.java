/*
 * Supplies the staggered-grid layout resource and, given the inflated view, finds the grid view by
 * id and stores it in a field.
 */
package com.alvelio.viss.fragment;

import android.view.View;

import com.etsy.android.grid.StaggeredGridView;
import com.alvelio.viss.R;

public class StaggeredGridFragment extends BaseSupportFragment {

	private StaggeredGridView gridView;

	@Override
	protected int getContentView() {
		return R.layout.fragment_staggered_grid;
	}

	@Override
	protected void initialUIComponents(View view) {
		initview(view);
	}

	private void initview(View view) {
		gridView = (StaggeredGridView) view.findViewById(R.id.grid_view);

	}

}
