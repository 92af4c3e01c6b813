package com.alvelio.viss.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.util.WeChatManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, WeChatManager.getAppId(),
				true);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent makes getIntent return the new one; without it, the intent
		// from creation would be handled again.
		setIntent(intent);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		// show-message request from WeChat
		case 4:
			handleReq((ShowMessageFromWX.Req) req);
			break;
		}
	}

	private void handleReq(ShowMessageFromWX.Req showReq) {
		WXMediaMessage wxMsg = showReq.message;
		WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
		// Prefixing the scheme makes the first part of extInfo the host, so "posts/abc" gives host
		// "posts" and last path segment "abc".
		Uri uri = Uri.parse("viss://" + obj.extInfo);
		if (uri != null) {
			String host = uri.getHost();
			if (host != null) {
				if ("posts".equals(host)) {
					String postId = uri.getLastPathSegment();
					JSONObject json = new JSONObject();
					try {
						json.put("_id", postId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					RouteHelper.getInstance().showPost(this, json);
				}
			}
		}
		// This runs whether or not the host matched, so the activity closes after any show-message
		// request.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Every branch, including default, only finishes the activity, so the error code changes
		// nothing.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			finish();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			finish();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			finish();
			break;
		default:
			finish();
			break;
		}
	}
}
