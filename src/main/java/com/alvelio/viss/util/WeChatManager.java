/*
 * Wraps the WeChat SDK to share a post. One lazily created instance holds the IWXAPI handle, which
 * register creates and registers under the build's app id. register must run before shareTo,
 * because shareTo uses that handle, and isWeChatInstalled reports false until then.
 */
package com.alvelio.viss.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.alvelio.viss.AppData;
import com.alvelio.viss.commons.bitmap.ImageUtil;

public class WeChatManager {
	private static WeChatManager instance;
	IWXAPI api;
	
	public static final String getAppId() {
		// The production flag picks which app id is registered.
		return AppData.isProductionBuild() ? "YOUR_WECHAT_APP_ID_PRODUCTION" : "YOUR_WECHAT_APP_ID_DEVELOPMENT";
	}
	
	public static final synchronized WeChatManager getInstance() {
		if (instance == null) {
			instance = new WeChatManager();
		}
		return instance;
	}

	public void register(Context context) {
		api = WXAPIFactory.createWXAPI(context, null);
		api.registerApp(getAppId());
	}

	public void shareTo(boolean timelineOrContact, String caption,
			String postId, Bitmap thumbnail) {

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://" + AppData.getCookieDomain() + "/posts/" + postId;
		WXAppExtendObject appdata = new WXAppExtendObject();
		appdata.fileData = ImageUtil.bitmapToByteArray(thumbnail, 60, false);
		appdata.extInfo = "posts/" + postId;

		final WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.setThumbImage(thumbnail);
		msg.title = "Check this out on Viss";
		msg.description = caption;
		// Replaces the web page object given to the constructor, so the media sent is the
		// app-extend object with the thumbnail bytes and the posts/<id> path.
		msg.mediaObject = appdata;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds is used as the request's transaction tag.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// true posts to the timeline and false to a chat session.
		req.scene = timelineOrContact ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	public boolean isWeChatInstalled() {
		return api == null ? false : api.isWXAppInstalled();
	}
}
