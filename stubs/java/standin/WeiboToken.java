// Stand-in for the Sina Weibo sign-in service's OAuth2 access token (token, user id, expiry).
package standin;

import java.io.Serializable;

/**
 * Serializable, so a platform manager can keep it in its save file. The no-argument token is empty
 * and never valid.
 */
public class WeiboToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String token;
    private final String uid;
    private final long expiresTime;

    public WeiboToken() {
        this("", "", 0);
    }

    WeiboToken(String token, String uid, long expiresTime) {
        this.token = token;
        this.uid = uid;
        this.expiresTime = expiresTime;
    }

    public String getToken() {
        return token;
    }

    String getUid() {
        return uid;
    }

    public boolean isSessionValid() {
        return token.length() != 0 && System.currentTimeMillis() < expiresTime;
    }
}
