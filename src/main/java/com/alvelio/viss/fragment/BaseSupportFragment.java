/*
 * Base for fragments that inflate the layout given by getContentView and set it up in
 * initialUIComponents. Both transaction overloads hand off to the FragmentController when one is
 * set. Otherwise they run the same replace, or remove-and-add, on the FragmentManager this
 * fragment belongs to.
 */
package com.alvelio.viss.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvelio.viss.interfaces.FragmentController;

/**
 * Support fragment that inflates getContentView() and hands the view to initialUIComponents.
 * Fragment swaps go through the FragmentController when one is set, otherwise straight to this
 * fragment's FragmentManager.
 */
public abstract class BaseSupportFragment extends Fragment {

	protected FragmentController fragmentController;

	protected abstract int getContentView();

	protected abstract void initialUIComponents(View view);

	public void setFragmentController(FragmentController fragmentController) {
		this.fragmentController = fragmentController;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(getContentView(), container, false);
		// This runs before onCreateView returns, so getView() is still null inside
		// initialUIComponents; work on the view argument instead.
		initialUIComponents(view);
		return view;
	}

	public void transaction(int containerID, Fragment fragmentToAdd,
			boolean addToBackStack) {
		// With no controller set, the swap stays within this fragment's own FragmentManager.
		if (fragmentController != null) {
			fragmentController.transaction(containerID, fragmentToAdd,
					addToBackStack);
			return;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(containerID, fragmentToAdd);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	public void transaction(int containerID, Fragment fragmentToRemove,
			Fragment fragmentToAdd, boolean addToBackStack) {
		if (fragmentController != null) {
			fragmentController.transaction(containerID, fragmentToRemove,
					fragmentToAdd, addToBackStack);
			return;
		}
		// Removal and addition share one transaction, so with addToBackStack a single back press
		// undoes both together.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (fragmentToRemove != null) {
			ft.remove(fragmentToRemove);
		}
		ft.add(containerID, fragmentToAdd);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}
}
