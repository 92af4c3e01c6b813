// Stand-in for the Facebook SDK 3: signs in and answers for the stand-in account in stand-in-accounts.properties; nothing leaves the machine.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * From onCreate to onDestroy, keeps the activity's callback on whichever session is active, and
 * hands activity results to the active session.
 */
public class UiLifecycleHelper {
    private static final List<UiLifecycleHelper> live = new ArrayList<UiLifecycleHelper>();

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Makes a new session active when there is none.
     */
    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(activity);
            Session.setActiveSession(session);
        }
        if (callback != null) {
            session.addCallback(callback);
        }
        live.add(this);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        live.remove(this);
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            session.removeCallback(callback);
        }
    }

    static void onActiveSessionChanged(Session oldSession, Session newSession) {
        for (UiLifecycleHelper helper : live) {
            if (helper.callback != null) {
                if (oldSession != null) {
                    oldSession.removeCallback(helper.callback);
                }
                if (newSession != null) {
                    newSession.addCallback(helper.callback);
                }
            }
        }
    }
}
