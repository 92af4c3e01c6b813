package com.alvelio.viss;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Build-wide settings: the build type, the two API roots, the web domain and the support address.
 */
public class AppData {
	private static final boolean PRODUCTION_BUILD = true;

	private static final String DEFAULT_API_ROOT = "http://api.service.example/";
	private static final String CHECKOUT_API_ROOT = "http://checkout.service.example/";
	private static final String COOKIE_DOMAIN = "viss.me";
	private static final String SUPPORT_EMAIL = "support@viss.me";

	public static boolean isProductionBuild() {
		return PRODUCTION_BUILD;
	}

	public static String getDefaultApiRoot() {
		return DEFAULT_API_ROOT;
	}

	public static String getCheckoutApiRoot() {
		return CHECKOUT_API_ROOT;
	}

	/**
	 * A bare host, e.g. "viss.me"; web pages live at http://<domain>/..., the survey, which carries
	 * the user's token, at https://<domain>/survey.
	 */
	public static String getCookieDomain() {
		return COOKIE_DOMAIN;
	}

	public static String getSurveyUrl(String userId, String token, String locale, String density, String height) {
		return String.format("https://%s/survey?user_id=%s&user_token=%s&locale=%s&density=%s&height=%s",
				COOKIE_DOMAIN, encode(userId), encode(token), encode(locale), encode(density), encode(height));
	}

	public static String getSupportEmail() {
		return SUPPORT_EMAIL;
	}

	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
