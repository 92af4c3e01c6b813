// Stand-in for the push (GCM) registration service: hands out a local registration id; nothing leaves the machine.
package standin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PushRegistry {
    private static final String PREFS = "standin.push";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private PushRegistry() {
    }

    /**
     * Registers this app and returns its registration id; a registered app keeps its id.
     */
    public static synchronized String register(Context context) {
        String id = getRegistrationId(context);
        if (id == null) {
            id = "push-" + UUID.randomUUID();
            prefs(context).edit().putString(KEY_REGISTRATION_ID, id).commit();
        }
        return id;
    }

    public static synchronized void unregister(Context context) {
        prefs(context).edit().remove(KEY_REGISTRATION_ID).commit();
    }

    /**
     * The current registration id, or null when not registered.
     */
    public static synchronized String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
