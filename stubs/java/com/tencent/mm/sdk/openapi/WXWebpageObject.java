// Stand-in for the WeChat SDK (old package): a phone without WeChat; requests and responses travel in Intent extras (see BaseReq/BaseResp.toBundle).
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * A web page link; extra "_wxwebpageobject_webpageUrl".
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    private static final String KEY_WEBPAGE_URL = "_wxwebpageobject_webpageUrl";

    public String webpageUrl;

    @Override
    public int type() {
        return TYPE_URL;
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString(KEY_WEBPAGE_URL, webpageUrl);
    }

    @Override
    public void unserialize(Bundle bundle) {
        webpageUrl = bundle.getString(KEY_WEBPAGE_URL);
    }
}
