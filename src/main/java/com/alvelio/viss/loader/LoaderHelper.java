package com.alvelio.viss.loader;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.AbsListView;

import com.alvelio.viss.commons.DeviceUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Tracks the loader ids it started on one LoaderManager. It destroys them when memory is low or
 * when rows scroll out of view.
 */
public abstract class LoaderHelper {
	private final WeakReference<LoaderManager> managerRef;
	private ArrayList<Integer> loaders = new ArrayList<Integer>();
	
	
	// Loaders which finished loading to remove when save memory
	private ArrayList<Integer> finishedLoaderIds = new ArrayList<Integer>();

	/**
	 * A static registry of every helper, held weakly so it does not keep helpers alive.
	 */
	private static Vector<WeakReference<LoaderHelper>> refs;
	public LoaderHelper(LoaderManager loaderManager) {
		managerRef = new WeakReference<LoaderManager>(loaderManager);
		if (refs == null) {
			refs = new Vector<WeakReference<LoaderHelper>>();
		}
		refs.add(new WeakReference<LoaderHelper>(this));
	}

	public int putLoaderId(int id) {
		// With id -1, it picks the first id whose loader is absent or not started. For example, if
		// loaders 0 and 1 are started, it picks 2.
		if (id == -1) {
			int i = 0;
			Loader<?> loader;
			do {
				loader = managerRef.get().getLoader(i);
				if (loader != null && loader.isStarted()) {
					i++;
					continue;
				}
				break;
			} while (true);
			id = i;
		}
		loaders.add(id);
		return id;
	}
	public void onLoaderFinished(Loader<?> loader) {
		// Move loader id to the end
		finishedLoaderIds.remove((Integer)loader.getId());
		finishedLoaderIds.add(loader.getId());
		if (DeviceUtil.isMemoryLow()) {
			clearOtherHelpers();
			// Only finished loaders among the oldest entries are destroyed. That range is the
			// larger of half the list or all but the last 10, so 30 ids means the first 20 are
			// considered. It is walked from its end, so a removal shifts no entry still to come.
			for (int i = Math.max(loaders.size() - 10,
					loaders.size() / 2) - 1; i >= 0; i--) {
				Integer loaderId = loaders.get(i);
				if (finishedLoaderIds.indexOf(loaderId) != -1) {
					managerRef.get().destroyLoader(loaderId);
					loaders.remove(loaderId);
				}
			}
		}
	}

	public abstract boolean isActive();

	public static void clearInactiveHelpers() {
		// Memory can get low before the first helper exists.
		if (refs == null) {
			return;
		}
		for (WeakReference<LoaderHelper> loaderRef : refs) {
			if (loaderRef.get() != null) {
				LoaderHelper helper = loaderRef.get();
				if (!helper.isActive()) {
					helper.clear();
				}
			}
		}
	}

	private void clearOtherHelpers() {
		for (WeakReference<LoaderHelper> loaderRef : refs) {
			if (loaderRef.get() != null) {
				LoaderHelper helper = loaderRef.get();
				if (helper != this) {
					helper.clear();
				}
			}
		}
	}

	public void clear() {
		for (int loaderId : loaders) {
			if (managerRef.get() != null) {
				managerRef.get().destroyLoader(loaderId);
			}
		}
		loaders.clear();
		finishedLoaderIds.clear();
	}

	/**
	 * Loader ids are treated as list positions here.
	 */
	public void clearInvisibleLoaders(AbsListView list) {
		if (managerRef == null || managerRef.get() == null) {
			return;
		}
		ArrayList<Integer> newLoaders = new ArrayList<Integer>();
		for (int loaderId : loaders) {
			// Is the loader visible or not
			if (isVisibleLoader(list, loaderId) == false) {
				// destroy the loader if it's invisible to save memory.
				managerRef.get().destroyLoader(loaderId);
				// The cast to Integer removes by value, not by index.
				finishedLoaderIds.remove((Integer)loaderId);
			}else {
				newLoaders.add(loaderId);
			}
		}
		loaders = newLoaders;
	}
	public boolean isVisibleLoader(AbsListView list, int loaderId) {
		// The visible range is inclusive at both ends.
		return loaderId >= list.getFirstVisiblePosition()
				&& loaderId <= list.getLastVisiblePosition();
	}

}
