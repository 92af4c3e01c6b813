// Stand-in for the Tencent Weibo sign-in, user and picture-post services: signs in the stand-in account locally and answers from it; nothing leaves the machine.
package standin;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class TencentService {
    /** Tokens last 30 days. */
    private static final long EXPIRES_IN = 30L * 24 * 60 * 60 * 1000;
    private static final AtomicLong postIds = new AtomicLong(System.currentTimeMillis());

    private TencentService() {
    }

    /**
     * Signs in the stand-in account and returns a fresh OAuth record for it, or null when no
     * account is configured.
     */
    public static TencentOAuth authorize() {
        String openid = StandInAccounts.get("tencent.openid");
        if (openid == null) {
            return null;
        }
        return new TencentOAuth("tencent-" + UUID.randomUUID(), openid, System.currentTimeMillis() + EXPIRES_IN);
    }

    /**
     * The signed-in user ({openid, nick, name}), or null for an invalid record.
     */
    public static JSONObject userInfo(TencentOAuth oAuth) {
        if (oAuth == null || !oAuth.isSessionValid()) {
            return null;
        }
        JSONObject user = new JSONObject();
        try {
            user.put("openid", oAuth.getOpenid());
            user.put("nick", StandInAccounts.get("tencent.nick"));
            user.put("name", StandInAccounts.get("tencent.name"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return user;
    }

    /**
     * Posts a text with an image URL. Returns the new post ({id, text, pic_url}), or null for an
     * invalid record or an empty URL.
     */
    public static JSONObject addPicUrl(TencentOAuth oAuth, String text, String picUrl) {
        if (userInfo(oAuth) == null || picUrl == null || picUrl.length() == 0) {
            return null;
        }
        JSONObject post = new JSONObject();
        try {
            post.put("id", String.valueOf(postIds.incrementAndGet()));
            post.put("text", text);
            post.put("pic_url", picUrl);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return post;
    }
}
