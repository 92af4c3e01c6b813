/*
 * Writes one cookie into the shared WebView cookie store, or empties that store, calling
 * CookieSyncManager.sync after each change to push it to persistent storage.
 */
package com.alvelio.viss.commons.network;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieUtil {
    public static void setCookie(String url, String key, String value, String domain, Context context) {
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);
        // Builds a header-style string such as sid=abc ; Domain=d for key sid, value abc and
        // domain d.
        cookieManager.setCookie(url, key + "=" + value + " ; " + "Domain=" + domain);
        cookieSyncManager.sync();
    }

    public static void removeAllCookies(Context context) {
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.removeAllCookie();
        cookieSyncManager.sync();
    }
}
