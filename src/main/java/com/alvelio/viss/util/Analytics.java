/*
 * Wraps FlurryAgent calls in static helpers. Timed events are remembered in a locked set until
 * ended, so the main activity's teardown can close any left open. The varargs overloads fold key,
 * value pairs into a map, and every map is turned into strings before it reaches Flurry.
 */
package com.alvelio.viss.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Event logging through Flurry. Parameter values are sent as strings.
 */
public abstract class Analytics {

	/**
	 * Timed events begun and not yet ended. onMainActivityDestroy() ends those left open.
	 */
	private static final Set<String> openTimedEvents = new HashSet<String>();

	public static void startSession(Context context) {
		FlurryAgent.onStartSession(context);
	}

	public static void endSession(Context context) {
		FlurryAgent.onEndSession(context);
	}

	public static void logEvent(String event) {
		FlurryAgent.logEvent(event);
	}

	public static void logEvent(String event, Map<String, ?> params, boolean timed) {
		if (timed) {
			// Only timed events are tracked, since only they need ending.
			synchronized (openTimedEvents) {
				openTimedEvents.add(event);
			}
		}
		// A null params map is sent as an empty map.
		FlurryAgent.logEvent(event, toStringMap(params), timed);
	}

	/**
	 * The parameters are key, value pairs; a Map among them adds all its entries.
	 */
	public static void logEvent(String event, boolean timed, Object... params) {
		logEvent(event, toMap(params), timed);
	}

	public static void endTimedEvent(String event) {
		synchronized (openTimedEvents) {
			// Removing an event that was never begun changes nothing; Flurry is still told to end
			// it.
			openTimedEvents.remove(event);
		}
		FlurryAgent.endTimedEvent(event);
	}

	public static void trackCriticalEvent(String event, Map<String, ?> params) {
		logEvent(event, params, false);
	}

	public static void trackCriticalEvent(String event, Object... params) {
		logEvent(event, toMap(params), false);
	}

	/**
	 * Logged as an event named by the category, with the action and label as parameters.
	 */
	public static void trackGAEvent(Context context, String category, String action, String label) {
		// For example trackGAEvent(c, "Share", "Tap", "Photo") logs "Share" with {Action=Tap,
		// Label=Photo}; a null label is sent as "null".
		Map<String, String> params = new HashMap<String, String>();
		params.put("Action", action);
		params.put("Label", label);
		logEvent(category, params, false);
	}

	public static void logException(Exception e) {
		// String.valueOf sends "null" for an exception without a message.
		FlurryAgent.onError(e.getClass().getName(), String.valueOf(e.getMessage()), e);
	}

	public static void onMainActivityDestroy() {
		String[] events;
		synchronized (openTimedEvents) {
			// Copied under the lock because endTimedEvent removes from the set, and iterating it
			// directly while removing would throw ConcurrentModificationException.
			events = openTimedEvents.toArray(new String[openTimedEvents.size()]);
		}
		for (String event : events) {
			endTimedEvent(event);
		}
	}

	private static Map<String, Object> toMap(Object... params) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i++) {
			// For ("a", 1, map, "b") the result is a=1, all the map's entries, and the trailing
			// "b" is dropped for lack of a value; a repeated key keeps its last value.
			if (params[i] instanceof Map) {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) params[i]).entrySet()) {
					map.put(String.valueOf(entry.getKey()), entry.getValue());
				}
			} else if (i + 1 < params.length) {
				map.put(String.valueOf(params[i]), params[i + 1]);
				i++;
			}
		}
		return map;
	}

	private static Map<String, String> toStringMap(Map<String, ?> params) {
		Map<String, String> map = new HashMap<String, String>();
		if (params != null) {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				// Null values become the text "null".
				map.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		return map;
	}
}
