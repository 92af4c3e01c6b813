// Stand-in for the Sina Weibo sign-in, user and status services: signs in the stand-in account locally and answers from it; nothing leaves the machine.
package standin;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeiboService {
    /** Tokens last 30 days. */
    private static final long EXPIRES_IN = 30L * 24 * 60 * 60 * 1000;
    private static final AtomicLong statusIds = new AtomicLong(System.currentTimeMillis());

    private WeiboService() {
    }

    /**
     * Signs in the stand-in account and returns a fresh token for it, or null when no account is
     * configured.
     */
    public static WeiboToken authorize() {
        String uid = StandInAccounts.get("weibo.id");
        if (uid == null) {
            return null;
        }
        return new WeiboToken("weibo-" + UUID.randomUUID(), uid, System.currentTimeMillis() + EXPIRES_IN);
    }

    /**
     * The signed-in user ({id, idstr, screen_name, name}), or null for an invalid token.
     */
    public static JSONObject showUser(WeiboToken token) {
        if (token == null || !token.isSessionValid()) {
            return null;
        }
        JSONObject user = new JSONObject();
        try {
            user.put("id", Long.parseLong(token.getUid()));
            user.put("idstr", token.getUid());
            user.put("screen_name", StandInAccounts.get("weibo.screen_name"));
            user.put("name", StandInAccounts.get("weibo.name"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return user;
    }

    /**
     * Posts a status with an image file. Returns the new status ({id, text, user}), or null for an
     * invalid token or a missing image file.
     */
    public static JSONObject uploadStatus(WeiboToken token, String text, String imagePath) {
        JSONObject user = showUser(token);
        if (user == null || imagePath == null || !new File(imagePath).isFile()) {
            return null;
        }
        JSONObject status = new JSONObject();
        try {
            status.put("id", statusIds.incrementAndGet());
            status.put("text", text);
            status.put("user", user);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return status;
    }
}
