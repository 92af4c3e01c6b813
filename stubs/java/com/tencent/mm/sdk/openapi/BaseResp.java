// Stand-in for the WeChat SDK (old package): a phone without WeChat; requests and responses travel in Intent extras (see BaseReq/BaseResp.toBundle).
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * A response; toBundle writes it as Intent extras ("_wxapi_command_type" = getType(),
 * "_wxapi_baseresp_errcode", "_wxapi_baseresp_errstr", "_wxapi_baseresp_transaction").
 */
public abstract class BaseResp {
    private static final String KEY_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String KEY_ERR_STR = "_wxapi_baseresp_errstr";
    private static final String KEY_TRANSACTION = "_wxapi_baseresp_transaction";

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(BaseReq.KEY_COMMAND_TYPE, getType());
        bundle.putInt(KEY_ERR_CODE, errCode);
        bundle.putString(KEY_ERR_STR, errStr);
        bundle.putString(KEY_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE);
        errStr = bundle.getString(KEY_ERR_STR);
        transaction = bundle.getString(KEY_TRANSACTION);
    }
}
