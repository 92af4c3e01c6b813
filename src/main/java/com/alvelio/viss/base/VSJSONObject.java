package com.alvelio.viss.base;

import org.json.JSONObject;

public class VSJSONObject extends JSONObject {

	/**
	 * Walks nested objects by '/'-separated keys. It returns null once any key is missing. The
	 * nested objects are plain JSONObjects.
	 */
	public JSONObject getObjectForXPath(String value) {
		String[] values = value.split("/");
		JSONObject current = this;
		for (String val : values) {
			current = current.optJSONObject(val);
			if (current == null) {
				break;
			}
		}
		return current;
	}

	public String getValueForXPath(String value) {
		return null;
	}
}
