// Stand-in for the WeChat SDK (old package): a phone without WeChat; requests and responses travel in Intent extras (see BaseReq/BaseResp.toBundle).
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * The app sending a message to WeChat (command type 2), and WeChat's response.
 */
public final class SendMessageToWX {
    static final int TYPE = 2;

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
