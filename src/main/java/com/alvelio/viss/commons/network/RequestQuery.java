/*
 * Holds request parameters as a name-to-value map and renders them as a form-encoded string.
 * JSONObject values are flattened into name[key] entries and JSONArray values are stored whole,
 * then expanded into repeated name[] pairs when rendered. Pair order follows HashMap iteration,
 * not insertion order.
 */
package com.alvelio.viss.commons.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestQuery extends HashMap<String, Object> {
    private static final long serialVersionUID = -6168607037227138271L;

    public RequestQuery(String... nameAndValues) {
        this.append(nameAndValues);
    }

    /**
     * Copies the entries only; JSONArray values stay shared with the source map.
     */
    public RequestQuery(RequestQuery queries) {
        this.putAll(queries);
    }

    /**
     * For name user and an object with id 5 and tags [1,2], this stores user[id]=5 and keeps
     * user[tags] as the array.
     */
    public RequestQuery append(String name, JSONObject value) {
        for (Iterator<String> it = value.keys(); it.hasNext();) {
            String key = it.next();
            this.append(String.format("%s[%s]", name, key), value.opt(key));
        }

        return this;
    }

    public RequestQuery append(String name, JSONArray value) {
        this.put(name, value);
        return this;
    }

    public RequestQuery append(String name, Object value) {
        RequestQuery instance = this;

        if (value instanceof JSONArray) {
            instance = instance.append(name, (JSONArray)value);
        } else if (value instanceof JSONObject) {
            instance = instance.append(name, (JSONObject)value);
        } else {
            instance.put(name, value.toString());
        }

        return instance;
    }

    public RequestQuery append(String... nameAndValues) {
        if (nameAndValues != null) {
            // Walks the varargs in name/value pairs; ("a","1","b",null) stores only a, since null
            // values are skipped.
            for (int i = 0; i < nameAndValues.length; i += 2) {
                String value = nameAndValues[i+1];
                if (value != null) {
                    this.put(nameAndValues[i], value);
                }
            }
        }
        return this;
    }

    private void appendQuery(StringBuilder sb, String name, Object value, boolean encode) {
        // Every pair, the first included, is prefixed with an ampersand, so a map holding only a=1
        // renders as &a=1.
        sb.append('&').append(name).append('=');

        try {
            if (value != null) {
                // Only the value is URL-encoded as UTF-8, so a b becomes a+b; the name is written
                // as is, and a null value leaves name= empty.
                sb.append(encode ? URLEncoder.encode(value.toString(), "UTF-8") : value.toString());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public String getQueryString(boolean encode) {
        StringBuilder sb = new StringBuilder();

        for (String name: this.keySet()) {
            Object value = this.get(name);

            // A JSONArray tags=[1,2] renders as &tags[]=1&tags[]=2.
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray)value;
                for (int i = 0; i < array.length(); i++) {
                    appendQuery(sb, name + "[]", array.opt(i).toString(), encode);
                }
            } else {
                appendQuery(sb, name, value, encode);
            }
        }

        return sb.toString();
    }

    public String getQueryString() {
        return this.getQueryString(true);
    }
}
