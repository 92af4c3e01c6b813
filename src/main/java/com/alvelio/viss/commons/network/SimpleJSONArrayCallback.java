/*
 * Adapts the array callback to a typed list: when the result has no error code and its data field
 * is a JSONArray, getObject converts each element; otherwise the three-argument onComplete
 * receives an empty list.
 */
package com.alvelio.viss.commons.network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SimpleJSONArrayCallback<T> extends JSONCallback.JSONArrayCallback {
    public abstract void onComplete(List<T> arrays, JSONResult result, JSONRequest request);

    public abstract T getObject(JSONObject json);

    @Override
    public final void onComplete(JSONResult result, JSONRequest request) {
        List<T> arrays = new ArrayList<T>();

        if (result != null && !result.hasError()) {
            Object data = result.getData();
            if (data != null && data instanceof JSONArray) {
                JSONArray array = (JSONArray)data;

                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject yields null for elements that are not objects, so getObject
                    // has to accept null.
                    T object = this.getObject(array.optJSONObject(i));
                    arrays.add(object);
                }
            }
        }

        this.onComplete(arrays, result, request);
    }
}
