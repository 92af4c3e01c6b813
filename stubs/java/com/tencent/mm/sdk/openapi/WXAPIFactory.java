// Stand-in for the WeChat SDK (old package): a phone without WeChat; requests and responses travel in Intent extras (see BaseReq/BaseResp.toBundle).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Makes the API of a phone without WeChat: no app to register with or send to. handleIntent reads
 * a request or response from the intent's extras, by the int extra "_wxapi_command_type":
 * 4 gives a ShowMessageFromWX.Req to onReq, 2 a SendMessageToWX.Resp to onResp.
 */
public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInApi();
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi();
    }

    private static final class StandInApi implements IWXAPI {

        @Override
        public boolean registerApp(String appId) {
            return false;
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            return false;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || handler == null) {
                return false;
            }
            switch (extras.getInt(BaseReq.KEY_COMMAND_TYPE, 0)) {
            case ShowMessageFromWX.TYPE:
                ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
                req.fromBundle(extras);
                handler.onReq(req);
                return true;
            case SendMessageToWX.TYPE:
                SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
                resp.fromBundle(extras);
                handler.onResp(resp);
                return true;
            default:
                return false;
            }
        }
    }
}
