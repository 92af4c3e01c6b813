package com.alvelio.viss.commons;

import android.util.Log;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JPath is a JSON parser utility for extracting data items using path (xpath like syntax).
 * Extracted data is strongly typed using Generics and returns default if parse operation fails.
 */
public final class JPath<T> {

	/**
	 * Matches only a whole array index segment such as "[3]". Negative or non-numeric indices are
	 * rejected.
	 */
	static final Pattern indexPattern = Pattern.compile("^\\[\\d+\\]$");

	private JPath() {
	}

	private static final <T> T parseObject(Object json, String path, T defaultVal) {
		// An empty path or one starting with '/' returns null, not defaultVal.
		if (path.length() == 0) {
			Log.e(JPath.class.getSimpleName(), "An empty path was provided");
			return null;
		}

		if (path.charAt(0) == '/') {
			Log.e(JPath.class.getSimpleName(), "Invalid path: " + path);
			return null;
		}

		Object node = json;
		String[] tree = path.split("/");
		// For example, "items/[2]/name" takes key items, then array element 2, then key name. A
		// missing step returns defaultVal.
		for (String segment : tree) {
			if (node instanceof JSONObject) {
				node = ((JSONObject) node).opt(segment);
			} else if (node instanceof JSONArray && indexPattern.matcher(segment).matches()) {
				int index = Integer.parseInt(segment.substring(1, segment.length() - 1));
				node = ((JSONArray) node).opt(index);
			} else {
				node = null;
			}

			if (node == null) {
				return defaultVal;
			}
		}

		// The final returned value must be of the same class as the default value.
		// Generics are ignored in runtime execution and simple assignment allows
		// returning a wrong class if a path finds a different value as the expected
		// one due to malformed JSON data. This is why we need to validate that types match.
		return (defaultVal.getClass() == node.getClass()) ? (T) node : defaultVal;
	}

	public static final <T> T parse(JSONObject json, String path, T defaultVal) {
		return parseObject(json, path, defaultVal);
	}

	public static final <T> T parse(JSONArray json, String path, T defaultVal) {
		return parseObject(json, path, defaultVal);
	}

}
