// Stand-in for the Facebook SDK 3: signs in and answers for the stand-in account in stand-in-accounts.properties; nothing leaves the machine.
package com.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object seen through an interface. Beside the methods below, an interface's getFoo()/setFoo(v)
 * read and write the property "foo" (getFirstName: "first_name").
 */
public interface GraphObject {
    <T extends GraphObject> T cast(Class<T> graphObjectClass);

    Map<String, Object> asMap();

    JSONObject getInnerJSONObject();

    Object getProperty(String propertyName);

    void setProperty(String propertyName, Object propertyValue);

    final class Factory {

        private Factory() {
        }

        public static <T extends GraphObject> T create(Class<T> graphObjectClass) {
            return create(new JSONObject(), graphObjectClass);
        }

        public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
            return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
                    new Class<?>[] { graphObjectClass }, new ProxyHandler(json)));
        }

        private static final class ProxyHandler implements InvocationHandler {
            private final JSONObject state;

            ProxyHandler(JSONObject state) {
                this.state = state;
            }

            @Override
            @SuppressWarnings("unchecked")
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                int count = args == null ? 0 : args.length;
                if (method.getDeclaringClass() == Object.class) {
                    if (name.equals("equals")) {
                        return proxy == args[0];
                    } else if (name.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    return "GraphObject" + state;
                } else if (name.equals("cast") && count == 1) {
                    return create(state, (Class<? extends GraphObject>) args[0]);
                } else if (name.equals("asMap") && count == 0) {
                    Map<String, Object> map = new LinkedHashMap<String, Object>();
                    for (Iterator<String> keys = state.keys(); keys.hasNext();) {
                        String key = keys.next();
                        map.put(key, state.opt(key));
                    }
                    return map;
                } else if (name.equals("getInnerJSONObject") && count == 0) {
                    return state;
                } else if (name.equals("getProperty") && count == 1) {
                    return state.opt((String) args[0]);
                } else if (name.equals("setProperty") && count == 2) {
                    put((String) args[0], args[1]);
                    return null;
                } else if (name.startsWith("get") && count == 0) {
                    // Property names come only from the camel-case conversion, and the SDK's
                    // @PropertyName annotation is not read.
                    Object value = state.opt(propertyName(name.substring(3)));
                    // A nested JSON object becomes a proxy of the getter's GraphObject return
                    // type. Any other value, a JSONArray included, comes back as stored, while the
                    // SDK also turns arrays into GraphObjectList and coerces values to the
                    // declared type.
                    if (value instanceof JSONObject && GraphObject.class.isAssignableFrom(method.getReturnType())) {
                        return create((JSONObject) value, (Class<? extends GraphObject>) method.getReturnType());
                    }
                    return value;
                } else if (name.startsWith("set") && count == 1) {
                    put(propertyName(name.substring(3)), args[0]);
                    return null;
                }
                throw new UnsupportedOperationException(method.toString());
            }

            private void put(String key, Object value) throws JSONException {
                state.put(key, value instanceof GraphObject ? ((GraphObject) value).getInnerJSONObject() : value);
            }

            /** "FirstName" gives "first_name". */
            private static String propertyName(String camel) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < camel.length(); i++) {
                    char c = camel.charAt(i);
                    if (Character.isUpperCase(c)) {
                        if (i > 0) {
                            sb.append('_');
                        }
                        sb.append(Character.toLowerCase(c));
                    } else {
                        sb.append(c);
                    }
                }
                return sb.toString();
            }
        }
    }
}
