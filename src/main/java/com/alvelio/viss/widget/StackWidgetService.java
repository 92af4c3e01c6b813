package com.alvelio.viss.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Serves the home-screen widget's stack of posts.
 */
public class StackWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(getApplicationContext(), intent);
	}
}
