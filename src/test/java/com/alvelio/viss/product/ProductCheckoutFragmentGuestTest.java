/*
 * Runs a whole checkout as a guest, using the helpers of ProductCheckoutFragmentTest and
 * ProductActivityTest. The form is first sent with a rejected email and no address, and both
 * errors show while no order goes out. An address is then added on its own screen, and its result
 * is handed back to the product screen. The final order creates an account, signs the buyer in,
 * and appears in that account's order history.
 */
package com.alvelio.viss.product;

import android.app.AlertDialog;
import android.widget.ListView;

import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.fragment.OrderHistoryFragmentTest;
import com.alvelio.viss.host.AppTest;

import org.junit.Test;

import static com.alvelio.viss.product.ProductActivityTest.text;
import static com.alvelio.viss.product.ProductCheckoutFragmentTest.checkout;
import static com.alvelio.viss.product.ProductCheckoutFragmentTest.choose;
import static com.alvelio.viss.product.ProductCheckoutFragmentTest.error;
import static com.alvelio.viss.product.ProductCheckoutFragmentTest.returnResult;
import static com.alvelio.viss.product.ProductCheckoutFragmentTest.shown;
import static com.alvelio.viss.product.ProductCheckoutFragmentTest.submit;
import static com.alvelio.viss.product.ProductCheckoutFragmentTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checkout by someone not signed in (a class of its own: the app starts signed out). */
public class ProductCheckoutFragmentGuestTest extends AppTest {

	@Test
	public void guestOrderWithANewAddressCreatesTheAccountAndLogsIn() {
		ProductActivity screen = checkout();
		// The login button shows only because nobody is signed in.
		assertTrue(screen.findViewById(R.id.buttonLogin).isShown());
		type(screen, R.id.editTextFirstName, "Gia");
		type(screen, R.id.editTextLastName, "Lam");
		type(screen, R.id.editTextEmail, "gia@example");
		type(screen, R.id.editTextPhone, "+852 5550 0199");
		choose(screen, R.id.spinnerShippingMethod, 1);
		screen.findViewById(R.id.checkBoxTerms).performClick();

		// No dialog exists yet in this test, so null shows that checkout stopped at validation.
		assertNull("nothing sent", submit(screen));
		assertEquals(screen.getString(R.string.invalid_email), error(screen, R.id.editTextEmail));
		// One click reports both the email error and the missing address, so the form checks every
		// field before refusing.
		assertEquals(screen.getString(R.string.error_empty_address), text(screen, R.id.textViewShippingAddressError));

		screen.findViewById(R.id.buttonAddAddress).performClick();
		ShippingAddressActivity address = launchStarted(ShippingAddressActivity.class);
		type(address, R.id.editTextFirstname, "8 Hill Road");
		type(address, R.id.editTextCity, "Hong Kong");
		// Save stays hidden while a required field is empty, yet a click on it still runs
		// validation and keeps the screen open with a required error.
		assertFalse(address.findViewById(R.id.buttonSave).isShown());
		address.findViewById(R.id.buttonSave).performClick();
		assertEquals(address.getString(R.string.error_required), error(address, R.id.editTextAddress2));
		assertFalse(address.isFinishing());
		type(address, R.id.editTextAddress2, "Flat 1A");
		assertTrue(address.findViewById(R.id.buttonSave).isShown());
		address.findViewById(R.id.buttonSave).performClick();
		// returnResult first asserts that the address screen finished itself, then delivers its
		// result. The product screen's address spinner then shows the new first line.
		returnResult(screen, address);
		assertTrue(shown(screen.findViewById(R.id.spinnerAddress), android.R.id.text1).startsWith("8 Hill Road"));

		type(screen, R.id.editTextEmail, "gia@example.com");
		// With the email corrected, the same form goes through, and the confirmation says an
		// account was made.
		AlertDialog done = submit(screen);
		assertTrue(shadowOf(done).getMessage().toString()
				.contains(screen.getString(R.string.message_order_confirmed_account_created)));
		assertTrue(AccountManager.getInstance().hasAccount());
		assertEquals("gia@example.com", AccountManager.getInstance().getUserProfile().getEmail());

		// The new account's history holds only this order, with the address typed above.
		ListView orders = OrderHistoryFragmentTest.openOrderHistory();
		assertEquals(1, orders.getAdapter().getCount());
		assertTrue(shown(orders.getChildAt(0), R.id.textViewDetail).contains("8 Hill Road"));
	}
}
