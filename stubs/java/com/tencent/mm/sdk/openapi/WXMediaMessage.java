// Stand-in for the WeChat SDK (old package): a phone without WeChat; requests and responses travel in Intent extras (see BaseReq/BaseResp.toBundle).
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/**
 * A message with a media object. As Intent extras: "_wxobject_title", "_wxobject_description",
 * "_wxobject_thumbdata" and "_wxobject_type" (the media object's type, 5 web page, 7 app data)
 * with the media object's own keys.
 */
public class WXMediaMessage {
    private static final String KEY_TITLE = "_wxobject_title";
    private static final String KEY_DESCRIPTION = "_wxobject_description";
    private static final String KEY_THUMB_DATA = "_wxobject_thumbdata";
    private static final String KEY_TYPE = "_wxobject_type";

    public interface IMediaObject {
        int TYPE_URL = 5;
        int TYPE_APPDATA = 7;

        int type();

        void serialize(Bundle bundle);

        void unserialize(Bundle bundle);
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public final void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }

    void toBundle(Bundle bundle) {
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_DESCRIPTION, description);
        bundle.putByteArray(KEY_THUMB_DATA, thumbData);
        if (mediaObject != null) {
            bundle.putInt(KEY_TYPE, mediaObject.type());
            mediaObject.serialize(bundle);
        }
    }

    static WXMediaMessage fromBundle(Bundle bundle) {
        WXMediaMessage message = new WXMediaMessage();
        message.title = bundle.getString(KEY_TITLE);
        message.description = bundle.getString(KEY_DESCRIPTION);
        message.thumbData = bundle.getByteArray(KEY_THUMB_DATA);
        switch (bundle.getInt(KEY_TYPE, 0)) {
        case IMediaObject.TYPE_URL:
            message.mediaObject = new WXWebpageObject();
            break;
        case IMediaObject.TYPE_APPDATA:
            message.mediaObject = new WXAppExtendObject();
            break;
        default:
            break;
        }
        if (message.mediaObject != null) {
            message.mediaObject.unserialize(bundle);
        }
        return message;
    }
}
