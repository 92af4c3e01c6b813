package com.alvelio.viss.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings kept in the app's default shared preferences.
 */
public abstract class AppPreference {

	private static final String KEY_PROMPT_RECONNECT_SOCIAL_PLATFORM = "should_prompt_reconnect_social_platform";

	/**
	 * True until the user turns the reconnect prompt off.
	 */
	public static boolean shouldPromptReconnectSocialPlatform(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PROMPT_RECONNECT_SOCIAL_PLATFORM, true);
	}

	public static void setShouldPromptReconnectSocialPlatform(Context context, boolean prompt) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(KEY_PROMPT_RECONNECT_SOCIAL_PLATFORM, prompt).apply();
	}
}
