// Stand-in for the WeChat SDK (old package): a phone without WeChat; requests and responses travel in Intent extras (see BaseReq/BaseResp.toBundle).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
