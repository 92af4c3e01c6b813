// Stand-in for the WeChat SDK (old package): a phone without WeChat; requests and responses travel in Intent extras (see BaseReq/BaseResp.toBundle).
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * App data; extras "_wxappextendobject_extInfo" and "_wxappextendobject_fileData".
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    private static final String KEY_EXT_INFO = "_wxappextendobject_extInfo";
    private static final String KEY_FILE_DATA = "_wxappextendobject_fileData";

    public String extInfo;
    public byte[] fileData;

    @Override
    public int type() {
        return TYPE_APPDATA;
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString(KEY_EXT_INFO, extInfo);
        bundle.putByteArray(KEY_FILE_DATA, fileData);
    }

    @Override
    public void unserialize(Bundle bundle) {
        extInfo = bundle.getString(KEY_EXT_INFO);
        fileData = bundle.getByteArray(KEY_FILE_DATA);
    }
}
