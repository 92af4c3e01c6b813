/*
 * Adapts the object callback to a typed value: when the result has no error code and its data
 * field is a JSONObject, getObject converts it; otherwise the three-argument onComplete receives
 * null.
 */
package com.alvelio.viss.commons.network;

import org.json.JSONObject;

public abstract class SimpleJSONObjectCallback<T> extends JSONCallback.JSONObjectCallback {
	public abstract void onComplete(T object, JSONResult result, JSONRequest request);
	
	public abstract T getObject(JSONObject json);
	
	@Override
	public void onComplete(JSONResult result, JSONRequest request) {
		T object = null;
		
		if (result != null && !result.hasError()) {
			Object data = result.getData();
			if (data != null && data instanceof JSONObject) {
				JSONObject json = (JSONObject)data;
				object = this.getObject(json);
			}
		}
		
		this.onComplete(object, result, request);
	}
}
