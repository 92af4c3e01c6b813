package com.alvelio.viss.interfaces;

import android.support.v4.app.Fragment;

/**
 * Contract for whatever swaps fragments in a container and arbitrates the back key. The two
 * transaction overloads differ only in whether the outgoing fragment is named explicitly.
 */
public interface FragmentController {
	/**
	 * Perform fragment transaction
	 * 
	 * @param containerID
	 *            : the ID of fragment which will be replaced
	 * @param fragmentToRemove
	 *            : the current fragment which will be removed
	 * @param fragmentToAdd
	 *            : the new fragment which will be added
	 * @param addToBackStack
	 *            : add the current fragment to fragment stack or not
	 */
	public void transaction(int containerID, Fragment fragmentToRemove,
			Fragment fragmentToAdd, boolean addToBackStack);

	/**
	 * Perform fragment transaction
	 * 
	 * @param containerID
	 *            : the ID of fragment which will be replaced
	 * @param fragmentToAdd
	 *            : the fragment which will be added
	 * @param addToBackStack
	 *            : add the current fragment to fragment stack or not
	 */
	public void transaction(int containerID, Fragment fragmentToAdd,
			boolean addToBackStack);

	/**
	 * Handle back action
	 * 
	 * @return:true if current fragment handled it, if the back action does not be
	 *                handled, the parent activity will perform the default action.
	 */
	public boolean handleBack();

}
