package com.alvelio.viss.gcm;

import android.app.IntentService;
import android.content.Intent;

import standin.PushRegistry;

/**
 * Registers the device for push messages when started with no action, and unregisters it for the
 * "unreg" action (at log-out). Each start is handled off the main thread, and the service stops
 * itself when done.
 */
public class GcmService extends IntentService {
	public static final String ACTION_UNREGISTER = "unreg";

	public GcmService() {
		super("GcmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_UNREGISTER.equals(intent.getAction())) {
			PushRegistry.unregister(this);
		} else {
			PushRegistry.register(this);
		}
	}
}
