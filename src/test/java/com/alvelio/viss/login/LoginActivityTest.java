/*
 * Drives the log-in screen through each way in, opening it from the main screen's Share button
 * while there is no account. It covers email log-in, field errors from local checks and from the
 * server, and creating an account for an unknown email. It also covers sign-in through three
 * social-network screens, two of which end on the create-account form. Every test starts from a
 * cleared AccountManager, then checks which account it holds afterwards and whether the log-in
 * screen finishes.
 */
package com.alvelio.viss.login;

import android.app.Activity;
import android.widget.EditText;

import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.FacebookActivity;
import com.alvelio.viss.account.SinaWeiboActivity;
import com.alvelio.viss.account.TencentActivity;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTest {

	/** Each test starts as a fresh process would: no account in memory (the singleton outlives a test). */
	@Before
	public void noAccount() {
		AccountManager.getInstance().clear(RuntimeEnvironment.getApplication());
	}

	/** The main screen's Share button opens the log-in screen when there is no account. */
	private static LoginActivity openLogin() {
		Activity main = startApp();
		main.findViewById(R.id.share).performClick();
		return launchStarted(LoginActivity.class);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void logInByEmail(Activity login, String email, String password) {
		// The email button is clicked first so the email fields are in place; settle then waits
		// for the server's answer before the caller checks anything.
		login.findViewById(R.id.buttonEmail).performClick();
		type(login, R.id.editTextEmail, email);
		type(login, R.id.editTextPassword, password);
		login.findViewById(R.id.buttonLogin).performClick();
		Host.settle();
	}

	@Test
	public void emailLogInStoresTheProfileAndFinishes() throws Exception {
		LoginActivity login = openLogin();
		logInByEmail(login, "mia@example.com", "miapass123");

		assertEquals("mia@example.com", AccountManager.getInstance().getUserProfile().getEmail());
		assertTrue(login.getFileStreamPath("USER_PROFILE").isFile());
		assertTrue(login.isFinishing());
	}

	@Test
	public void mistypedEmailShortAndWrongPasswordShowFieldErrors() throws Exception {
		LoginActivity login = openLogin();
		EditText email = (EditText) login.findViewById(R.id.editTextEmail);
		EditText password = (EditText) login.findViewById(R.id.editTextPassword);

		logInByEmail(login, "mia@example", "short");
		// An address with no domain ending and a five-letter password fail both fields' local
		// checks at once.
		assertEquals(login.getString(R.string.error_invalid_email_address), String.valueOf(email.getError()));
		assertEquals(login.getString(R.string.error_invalid_password), String.valueOf(password.getError()));

		// Clearing the email error makes the later assertNull prove that a wrong password marks
		// only the password field.
		email.setError(null);
		// the server's answers: -1 a wrong password, -2 an account without a password
		logInByEmail(login, "mia@example.com", "wrongpass1");
		assertEquals(login.getString(R.string.error_incorrect_passowrd), String.valueOf(password.getError()));
		assertNull(email.getError());

		logInByEmail(login, "fay@example.com", "anypass123");
		assertEquals(login.getString(R.string.error_using_email_to_login_facebook_account), String.valueOf(email.getError()));

		// None of the three attempts leaves an account, and the screen stays open.
		assertFalse(AccountManager.getInstance().hasAccount());
		assertFalse(login.isFinishing());
	}

	@Test
	public void unknownEmailCreatesAnAccount() throws Exception {
		LoginActivity login = openLogin();
		logInByEmail(login, "ned@example.com", "nedpass123");
		// An email the server doesn't know swaps the create-account form into the screen's
		// fragment container and carries the typed email over.
		assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.Fragment) instanceof CreateAccountFragment);
		assertEquals("ned@example.com", ((EditText) login.findViewById(R.id.editTextEmail)).getText().toString());

		// an email already in use is refused by the server
		type(login, R.id.editTextEmail, "leo@example.com");
		type(login, R.id.editTextFirstName, "Ned");
		type(login, R.id.editTextLastName, "Neal");
		login.findViewById(R.id.buttonCreateAccount).performClick();
		Host.settle();
		// A refused registration shows a toast instead of a field error and stores no account.
		assertEquals(login.getString(R.string.error_register_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(AccountManager.getInstance().hasAccount());

		type(login, R.id.editTextEmail, "ned@example.com");
		login.findViewById(R.id.buttonCreateAccount).performClick();
		Host.settle();
		// The profile's name is the typed first and last names joined by a space.
		assertEquals("Ned Neal", AccountManager.getInstance().getUserProfile().getName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void facebookSignInLogsInTheLinkedUser() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.imageButtonFacebook).performClick();
		Host.settle();
		// The sign-in screen that the button started must be built for the sign-in to complete;
		// the account the server links to it is then the one AccountManager holds.
		launchStarted(FacebookActivity.class);

		assertEquals("fay@example.com", AccountManager.getInstance().getUserProfile().getEmail());
		assertTrue(login.isFinishing());
	}

	@Test
	public void firstSinaWeiboSignInCreatesAnAccount() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.ImageButtonSinaWeibo).performClick();
		Host.settle();
		launchStarted(SinaWeiboActivity.class);

		// No account is linked yet, so the create-account form opens with the first name filled in
		// from the social profile; the email and last name are typed in before creating the
		// account.
		assertEquals("weibo_wes", ((EditText) login.findViewById(R.id.editTextFirstName)).getText().toString());
		type(login, R.id.editTextEmail, "wes@example.com");
		type(login, R.id.editTextLastName, "Weibo");
		login.findViewById(R.id.buttonCreateAccount).performClick();
		Host.settle();
		assertEquals(2000001L, AccountManager.getInstance().getUserProfile().getWeiboId());
		assertTrue(login.isFinishing());
	}

	@Test
	public void firstTencentSignInCreatesAnAccount() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.ImageButtonTencent).performClick();
		Host.settle();
		launchStarted(TencentActivity.class);

		assertEquals("tencent_tia", ((EditText) login.findViewById(R.id.editTextFirstName)).getText().toString());
		type(login, R.id.editTextEmail, "tia@example.com");
		type(login, R.id.editTextLastName, "Tencent");
		login.findViewById(R.id.buttonCreateAccount).performClick();
		Host.settle();
		// Here the linked id is compared as a string, whereas the other network's id above is a
		// long.
		assertEquals("3000001", AccountManager.getInstance().getUserProfile().getTencentId());
		assertTrue(login.isFinishing());
	}
}
