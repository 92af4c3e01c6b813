// Stand-in for the Facebook SDK 3: signs in and answers for the stand-in account in stand-in-accounts.properties; nothing leaves the machine.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A sign-in of the stand-in account. Opening grants the requested permissions at once and issues
 * a token, which is cached in SharedPreferences until closeAndClearTokenInformation; a new Session
 * finds the cached token (state CREATED_TOKEN_LOADED). State changes are reported to the callbacks
 * on the main looper.
 */
public class Session {
    private static final String CACHE = "com.facebook.standin.session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final List<String> DEFAULT_PERMISSIONS = Collections.singletonList("public_profile");

    private static Session activeSession;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private String accessToken;
    private List<String> permissions = Collections.emptyList();
    private NewPermissionsRequest pendingRequest;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public Session(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences cache = cache();
        accessToken = cache.getString(KEY_TOKEN, null);
        if (accessToken != null) {
            permissions = split(cache.getString(KEY_PERMISSIONS, ""));
            state = SessionState.CREATED_TOKEN_LOADED;
        } else {
            state = SessionState.CREATED;
        }
    }

    public static final Session getActiveSession() {
        return activeSession;
    }

    public static final void setActiveSession(Session session) {
        Session old = activeSession;
        activeSession = session;
        if (old != session) {
            // The SDK announces a change of active session by local broadcast, which
            // UiLifecycleHelper receives; here the helpers are told by this direct call instead.
            UiLifecycleHelper.onActiveSessionChanged(old, session);
        }
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final List<String> getPermissions() {
        return permissions;
    }

    public final void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * A session with a cached token opens with it at once. A new session needs a request: it goes
     * to OPENING, and the stand-in account is signed in with the request's permissions on the
     * main looper.
     */
    public final void openForRead(OpenRequest openRequest) {
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            changeState(SessionState.OPENED, null);
        } else if (state == SessionState.CREATED && openRequest != null) {
            final List<String> requested = openRequest.permissions;
            changeState(SessionState.OPENING, null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (state == SessionState.OPENING) {
                        // No login screen is shown: the requested permissions, or public_profile
                        // when none are asked for, are granted without asking the user, where the
                        // SDK starts a login activity or the Facebook app.
                        grant(requested.isEmpty() ? DEFAULT_PERMISSIONS : requested);
                        changeState(SessionState.OPENED, null);
                    }
                }
            });
        } else {
            throw new UnsupportedOperationException("Session: cannot open a session in state " + state);
        }
    }

    /**
     * Starts the stand-in login screen for a result; the grant arrives through onActivityResult
     * with the request's code.
     */
    public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: cannot request new permissions for a session that is not open");
        }
        pendingRequest = newPermissionsRequest;
        // This LoginActivity grants every requested permission without showing anything, while the
        // SDK's login screen lets the user decline.
        Intent intent = new Intent(newPermissionsRequest.activity, LoginActivity.class);
        intent.putStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS, new ArrayList<String>(newPermissionsRequest.permissions));
        newPermissionsRequest.activity.startActivityForResult(intent, newPermissionsRequest.requestCode);
    }

    /**
     * Takes the result of a pending permission request; returns false for any other result.
     */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (pendingRequest == null || requestCode != pendingRequest.requestCode) {
            return false;
        }
        pendingRequest = null;
        if (resultCode == Activity.RESULT_OK && data != null && isOpened()) {
            List<String> granted = data.getStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS);
            if (granted != null) {
                Set<String> all = new LinkedHashSet<String>(permissions);
                all.addAll(granted);
                grant(new ArrayList<String>(all));
                changeState(SessionState.OPENED_TOKEN_UPDATED, null);
            }
        }
        return true;
    }

    /**
     * Keeps the cached token.
     */
    public final void close() {
        switch (state) {
        case CREATED:
        case OPENING:
            changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt aborted."));
            break;
        case CREATED_TOKEN_LOADED:
        case OPENED:
        case OPENED_TOKEN_UPDATED:
            changeState(SessionState.CLOSED, null);
            break;
        default:
            break;
        }
    }

    public final void closeAndClearTokenInformation() {
        cache().edit().clear().commit();
        accessToken = null;
        permissions = Collections.emptyList();
        close();
    }

    private void grant(List<String> granted) {
        // The token is a random string made on the device, not one issued by Facebook, and it has
        // no expiry date.
        accessToken = "fb-" + UUID.randomUUID();
        permissions = Collections.unmodifiableList(new ArrayList<String>(granted));
        cache().edit().putString(KEY_TOKEN, accessToken)
                .putString(KEY_PERMISSIONS, TextUtils.join(",", permissions)).commit();
    }

    private void changeState(final SessionState newState, final Exception exception) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }

    private SharedPreferences cache() {
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }

    private static List<String> split(String joined) {
        return joined.length() == 0 ? Collections.<String>emptyList()
                : Collections.unmodifiableList(Arrays.asList(joined.split(",")));
    }

    public static class OpenRequest {
        private List<String> permissions = Collections.emptyList();

        /**
         * The activity is ignored, while the SDK uses it to start the login.
         */
        public OpenRequest(Activity activity) {
        }

        public final OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions == null ? Collections.<String>emptyList() : permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final Activity activity;
        private final List<String> permissions;
        private int requestCode = 64206;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }

        public final NewPermissionsRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }
}
