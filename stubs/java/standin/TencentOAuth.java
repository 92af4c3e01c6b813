// Stand-in for the Tencent Weibo sign-in service's OAuth v2 record (access token, openid, expiry).
package standin;

import java.io.Serializable;

/**
 * Serializable, so a platform manager can keep it in its save file. The no-argument record is
 * empty and never valid.
 */
public class TencentOAuth implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String accessToken;
    private final String openid;
    private final long expiresTime;

    public TencentOAuth() {
        this("", "", 0);
    }

    TencentOAuth(String accessToken, String openid, long expiresTime) {
        this.accessToken = accessToken;
        this.openid = openid;
        this.expiresTime = expiresTime;
    }

    public String getAccessToken() {
        return accessToken;
    }

    String getOpenid() {
        return openid;
    }

    public boolean isSessionValid() {
        return accessToken.length() != 0 && System.currentTimeMillis() < expiresTime;
    }
}
