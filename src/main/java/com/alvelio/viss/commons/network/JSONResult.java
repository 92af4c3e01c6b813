/*
 * Wraps a response object and reads its data, code and message fields through opt accessors, so a
 * missing key gives null, 0 or an empty string instead of throwing.
 */
package com.alvelio.viss.commons.network;

import org.json.JSONObject;

public class JSONResult {
    private JSONObject json;

    public JSONResult(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSONObject() {
        return this.json;
    }

    public Object getData() {
        return this.json.opt("data");
    }

    public int getErrorCode() {
        return this.json.optInt("code");
    }
    public String getErrorMessage() {
        return this.json.optString("message");
    }

    /**
     * Any present non-null code counts as an error, so a response with code 0 makes this true.
     */
    public boolean hasError() {
        Object code = this.json.opt("code");
        return code != null && code != JSONObject.NULL;
    }

    @Override
    public String toString() {
        return this.json.toString();
    }
}
