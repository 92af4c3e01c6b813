// Stand-in for the WeChat SDK (old package): a phone without WeChat; requests and responses travel in Intent extras (see BaseReq/BaseResp.toBundle).
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
