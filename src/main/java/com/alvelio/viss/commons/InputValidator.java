/*
 * Tests an email address against Android's EMAIL_ADDRESS pattern; null is invalid.
 */
package com.alvelio.viss.commons;

import android.util.Patterns;

public abstract class InputValidator {

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
