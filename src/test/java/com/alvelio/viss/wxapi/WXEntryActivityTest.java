/*
 * Builds the intents WeChat sends to the app's entry screen from SDK request and response objects.
 * It checks that the entry screen finishes after either kind. A share request opens the post it
 * names, and a cancel response only closes the screen.
 */
package com.alvelio.viss.wxapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alvelio.viss.R;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.util.WeChatManager;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WXEntryActivityTest extends AppTest {

	/** The intent WeChat sends to the app's entry screen. */
	private static Intent fromWeChat(BaseReq req, BaseResp resp) {
		Bundle extras = new Bundle();
		// The request goes into the extras when one is given, otherwise the response, so at least
		// one must be non-null.
		if (req != null) {
			req.toBundle(extras);
		} else {
			resp.toBundle(extras);
		}
		// The intent is explicit to the entry screen and carries only the SDK's extras.
		return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras);
	}

	@Test
	public void sharedPostFromWeChatOpensThatPost() {
		WXAppExtendObject appData = new WXAppExtendObject();
		// extInfo carries the path to the post the entry screen should show.
		appData.extInfo = "posts/5f1b00000000000000000003";
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		req.message = new WXMediaMessage(appData);

		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(req, null)).setup().get();
		Host.settle();
		// The entry screen finishes itself once it has handed the post on.
		assertTrue(entry.isFinishing());
		DetailActivity detail = launchStarted(DetailActivity.class);
		assertEquals("show_post", detail.getIntent().getAction());
		assertTrue(Host.describe(detail.getWindow().getDecorView()).contains("\"New season: the classic watch\""));

		// without WeChat on the phone the post's WeChat button is off, and a share goes nowhere
		assertFalse(detail.findViewById(R.id.ImageButtonWeChat).isEnabled());
		// With WeChat absent, the share has to return without throwing for the test to pass.
		WeChatManager.getInstance().shareTo(false, "New season: the classic watch", "5f1b00000000000000000003",
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void responseFromWeChatClosesTheScreen() {
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		// A user-cancel response is enough for the entry screen to close.
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(null, resp)).setup().get();
		Host.settle();
		assertTrue(entry.isFinishing());
	}
}
