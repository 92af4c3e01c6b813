package com.alvelio.viss.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.alvelio.viss.interfaces.FragmentController;

/**
 * Fragment host used as tab content. It swaps the fragments of its container for them, and the
 * back key first returns through the fragments put on the back stack.
 */
public class BaseFragmentActivity extends FragmentActivity implements FragmentController {

	@Override
	public void transaction(int containerID, Fragment fragmentToRemove,
			Fragment fragmentToAdd, boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (fragmentToRemove != null) {
			ft.remove(fragmentToRemove);
		}
		ft.add(containerID, fragmentToAdd);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	@Override
	public void transaction(int containerID, Fragment fragmentToAdd,
			boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(containerID, fragmentToAdd);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	@Override
	public boolean handleBack() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		if (!handleBack()) {
			super.onBackPressed();
		}
	}
}
