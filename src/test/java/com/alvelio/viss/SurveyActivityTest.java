/*
 * Checks the survey screen started for a signed-in user. It loads the secure survey address with
 * the user's id and token and sets the token cookie for that secure address only. The server
 * answers the same address over plain HTTP with the survey page.
 */
package com.alvelio.viss;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.UserProfile;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SurveyActivityTest extends AppTest {

	@Before
	public void noAccount() {
		// Clears any account a previous test left, so the test signs in by itself.
		AccountManager.getInstance().clear(RuntimeEnvironment.getApplication());
	}

	@Test
	public void showsTheSurveyPageOfTheSignedInUser() throws Exception {
		logIn("noa@example.com", "noapass123");
		// as LoginFragment's survey check starts it
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)).setup().get();
		Host.settle();

		WebView web = (WebView) survey.findViewById(R.id.main_web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		UserProfile noa = AccountManager.getInstance().getUserProfile();
		// The address must begin with these two parameters and an '&'; whatever follows is not
		// checked.
		assertTrue(url, url.startsWith("https://viss.me/survey?user_id=" + noa.getId() + "&user_token=" + noa.getUserToken() + "&"));
		// the token cookie goes to the secure address only
		CookieManager cookies = CookieManager.getInstance();
		assertTrue(cookies.getCookie(url), cookies.getCookie(url).contains("userToken=" + noa.getUserToken()));
		// A lookup for the plain-HTTP address of the same path must not carry the token, which
		// limits the cookie to https.
		assertFalse(cookies.getCookie("http://viss.me/survey").contains(noa.getUserToken()));

		// what the web view shows: the page the replacement server serves at that address (it
		// serves plain HTTP only)
		HttpURLConnection page = (HttpURLConnection) new URL(url.replaceFirst("^https:", "http:")).openConnection();
		assertEquals(200, page.getResponseCode());
		InputStream in = page.getInputStream();
		// The \A delimiter makes Scanner return the whole stream as a single token.
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(html, html.contains("Tell us your style") && html.contains("Which style describes you best?"));
	}
}
