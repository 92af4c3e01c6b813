// Stand-in for the app's backend: JSON helpers for the replacement server (org.json throws checked exceptions).
package server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps org.json so callers need not handle the checked JSONException: put rethrows it as
 * IllegalArgumentException, and parse and parseArray return null for null or unparsable text. o
 * pairs names with values and ignores a trailing unpaired argument. copy round-trips through text,
 * and objects, strings and keys turn JSON into lists, dropping entries that are not objects and
 * JSON nulls.
 */
final class Json {
    private Json() {
    }

    /** Builds an object from name/value pairs; a null value leaves the name out. */
    static JSONObject o(Object... nameValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            put(json, (String) nameValues[i], nameValues[i + 1]);
        }
        return json;
    }

    static JSONObject put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    static JSONArray arr(Collection<?> values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        return array;
    }

    static JSONArray arr(Object... values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        return array;
    }

    /** Null when text is null or not a JSON object. */
    static JSONObject parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONArray parseArray(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONObject copy(JSONObject json) {
        return json == null ? null : parse(json.toString());
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Object value = array.opt(i);
                if (value != null && value != JSONObject.NULL) {
                    list.add(value.toString());
                }
            }
        }
        return list;
    }

    static List<String> keys(JSONObject json) {
        List<String> list = new ArrayList<String>();
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext();) {
                list.add(it.next());
            }
        }
        return list;
    }

    /** Non-empty string value, or null. */
    static String str(JSONObject json, String name) {
        if (json == null) {
            return null;
        }
        Object value = json.opt(name);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        String text = value.toString();
        return text.length() == 0 ? null : text;
    }
}
