// Stand-in for the WeChat SDK (old package): a phone without WeChat; requests and responses travel in Intent extras (see BaseReq/BaseResp.toBundle).
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * A request; toBundle writes it as Intent extras ("_wxapi_command_type" = getType(),
 * "_wxapi_basereq_transaction").
 */
public abstract class BaseReq {
    static final String KEY_COMMAND_TYPE = "_wxapi_command_type";
    private static final String KEY_TRANSACTION = "_wxapi_basereq_transaction";

    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_COMMAND_TYPE, getType());
        bundle.putString(KEY_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        transaction = bundle.getString(KEY_TRANSACTION);
    }
}
