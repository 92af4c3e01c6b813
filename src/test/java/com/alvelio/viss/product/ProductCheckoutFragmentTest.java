/*
 * Tests checkout as a signed-in buyer: fields filled from the profile, shipping fee and totals per
 * method, a cash-on-delivery order, and a form that outlives recreation of both screens. It also
 * covers card entry that the payment step refuses. The static helpers drive the form as a user
 * would: type focuses and fills a field, choose sets a spinner, submit presses checkout and
 * returns the latest dialog. returnResult carries a finished screen's result back.
 * ProductCheckoutFragmentGuestTest reuses these helpers.
 */
package com.alvelio.viss.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.fragment.OrderHistoryFragmentTest;
import com.alvelio.viss.host.AppTest;
import com.alvelio.viss.host.Host;
import com.alvelio.viss.product.model.PaymentAccount;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.alvelio.viss.product.ProductActivityTest.discover;
import static com.alvelio.viss.product.ProductActivityTest.openProduct;
import static com.alvelio.viss.product.ProductActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductCheckoutFragmentTest extends AppTest {

	/** Buy Now on the tote in Noa's Discover post: the checkout form. */
	static ProductActivity checkout() {
		ProductActivity screen = openProduct(discover(), "Noa Ruiz");
		// Buy Now swaps the checkout fragment in, and settling lets the form fill before it is
		// read.
		screen.findViewById(R.id.imageButtonBuyNow).performClick();
		Host.settle();
		return screen;
	}

	static void choose(Activity screen, int spinnerId, int position) {
		((Spinner) screen.findViewById(spinnerId)).setSelection(position);
		Host.settle();
	}

	/** Focuses the field, as a tap does, and types the text into it. */
	static void type(Activity screen, int id, String text) {
		EditText field = (EditText) screen.findViewById(id);
		field.requestFocus();
		// The shadow's current focus is set as well, so code that reads the activity's focused
		// view finds this field, as it would after a real tap.
		shadowOf(screen).setCurrentFocus(field);
		field.setText(text);
		Host.settle();
	}

	static CharSequence error(Activity screen, int id) {
		// Null means the field shows no error.
		return ((TextView) screen.findViewById(id)).getError();
	}

	/** Hands the result of a finished screen back to the product screen, as the system does. */
	static void returnResult(ProductActivity screen, Activity finished) {
		assertTrue(finished.isFinishing());
		// finished.getIntent() is the intent the product screen started for a result. Robolectric
		// matches it to the request code it recorded, so the product screen's onActivityResult
		// receives the finished screen's result code and data.
		shadowOf(screen).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		Host.settle();
	}

	static AlertDialog submit(ProductActivity screen) {
		screen.findViewById(R.id.buttonCheckout).performClick();
		Host.settle();
		// If checkout shows no new dialog, this returns whichever dialog was latest earlier in the
		// test, or null if there was none.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void loggedInBuyerPaysCashOnDeliveryToTheStoredAddress() {
		logIn("mia@example.com", "miapass123");
		ProductActivity screen = checkout();
		assertEquals("Mia", text(screen, R.id.editTextFirstName));
		assertEquals("mia@example.com", text(screen, R.id.editTextEmail));
		// Before a shipping method is chosen, shipping is $0.00. Method 1 adds $30.00, so the
		// total is 1899.00 + 30.00 = 1929.00.
		assertEquals("$0.00", text(screen, R.id.textViewShipping));

		choose(screen, R.id.spinnerShippingMethod, 1);
		assertEquals("$1899.00", text(screen, R.id.textViewSubtotal));
		assertEquals("the courier's fee", "$30.00", text(screen, R.id.textViewShipping));
		assertEquals("$1929.00", text(screen, R.id.textViewTotal));
		// With this method the address spinner shows and the payment section stays hidden, so no
		// card is asked for.
		assertTrue(screen.findViewById(R.id.spinnerAddress).isShown());
		assertFalse(screen.findViewById(R.id.PaymentContainer).isShown());

		screen.findViewById(R.id.checkBoxTerms).performClick();
		AlertDialog done = submit(screen);
		assertEquals(screen.getString(R.string.order_successful), shadowOf(done).getTitle());
		assertTrue(shadowOf(done).getMessage().toString().startsWith("Order Id: VS"));
		// Confirming the success dialog finishes the product screen.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(screen.isFinishing());

		ListView orders = OrderHistoryFragmentTest.openOrderHistory();
		// Three rows: this order plus the two this user already had, with the new tote at row 0.
		assertEquals(3, orders.getAdapter().getCount());
		assertEquals("Women's Leather Tote", shown(orders.getChildAt(0), R.id.textViewTitle));
		assertTrue(shown(orders.getChildAt(0), R.id.textViewDetail).contains("12 Harbour Road"));
	}

	/** The screen as the system makes it anew after a change of configuration, such as rotation. */
	static <T extends Activity> T recreate(T screen) {
		// The shadow's private controller field is read by reflection, so a screen built by
		// launchStarted can be recreated. The controller returns the new instance afterwards.
		ActivityController<T> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
		controller.recreate();
		Host.settle();
		return controller.get();
	}

	@Test
	public void theFormTakesTheNewAddressAfterTheSystemMadeBothScreensAnew() {
		logIn("mia@example.com", "miapass123");
		ProductActivity screen = checkout();
		choose(screen, R.id.spinnerShippingMethod, 1);
		screen.findViewById(R.id.buttonAddAddress).performClick();
		// The address screen is recreated first and the product screen second. The result then
		// reaches the new product screen, which still takes the address.
		ShippingAddressActivity address = recreate(launchStarted(ShippingAddressActivity.class));
		screen = recreate(screen);
		type(address, R.id.editTextFirstname, "8 Hill Road");
		type(address, R.id.editTextAddress2, "Flat 1A");
		type(address, R.id.editTextCity, "Hong Kong");
		address.findViewById(R.id.buttonSave).performClick();
		returnResult(screen, address);
		assertTrue(shown(screen.findViewById(R.id.spinnerAddress), android.R.id.text1).startsWith("8 Hill Road"));

		screen.findViewById(R.id.buttonCancel).performClick();
		Host.settle();
		assertTrue(screen.getSupportFragmentManager().findFragmentById(1) instanceof ProductFragment);
		screen.findViewById(R.id.imageButtonBuyNow).performClick();
		Host.settle();
		assertTrue("buy now again", screen.getSupportFragmentManager().findFragmentById(1) instanceof ProductCheckoutFragment);
	}

	static String shown(android.view.View row, int id) {
		// Reads a text view inside any row or view, which is how a spinner's shown item is read.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aNewCardIsCheckedAndItsPaymentRefusedByBilling() {
		logIn("mia@example.com", "miapass123");
		ProductActivity screen = checkout();
		// Method 2 shows the payment section and charges $50.00.
		choose(screen, R.id.spinnerShippingMethod, 2);
		assertTrue(screen.findViewById(R.id.PaymentContainer).isShown());
		assertEquals("$50.00", text(screen, R.id.textViewShipping));

		screen.findViewById(R.id.buttonAddPaymentAccount).performClick();
		CreditCardInputActivity card = launchStarted(CreditCardInputActivity.class);
		type(card, R.id.editTextName, "Mia Chen");
		type(card, R.id.editTextCardId, "4111111111111112");
		// A number that fails the card check shows an error and keeps the month field disabled
		// until a valid number is typed.
		assertEquals(card.getString(R.string.invalid_card_id), error(card, R.id.editTextCardId));
		assertFalse(card.findViewById(R.id.editTextMonth).isEnabled());
		type(card, R.id.editTextCardId, "5555555555554444");
		assertTrue(card.findViewById(R.id.editTextMonth).isEnabled());
		type(card, R.id.editTextMonth, "12");
		type(card, R.id.EditTextYear, "30");
		type(card, R.id.editTextCVV, "123");
		assertTrue(card.findViewById(R.id.buttonAdd).isEnabled());
		card.findViewById(R.id.buttonAdd).performClick();
		returnResult(screen, card);
		PaymentAccount chosen = (PaymentAccount) ((Spinner) screen.findViewById(R.id.spinnerPaymentAccount)).getSelectedItem();
		assertEquals("Master Card", chosen.getCardType());
		// The card type is read from the number, and the label masks all but the first six and
		// last four digits: 5555555555554444 shows as 555555******4444.
		assertEquals("Master Card 555555******4444", shown(screen.findViewById(R.id.spinnerPaymentAccount), android.R.id.text1));

		screen.findViewById(R.id.buttonAddPaymentAccount).performClick();
		card = launchStarted(CreditCardInputActivity.class);
		assertTrue("the added card opens for editing", card.findViewById(R.id.buttonAdd).isEnabled());
		// Month 13 disables Add, and month 12 with year 20 keeps it disabled because the card is
		// expired.
		type(card, R.id.editTextMonth, "13");
		assertFalse(card.findViewById(R.id.buttonAdd).isEnabled());
		type(card, R.id.editTextMonth, "12");
		type(card, R.id.EditTextYear, "20");
		assertFalse("expired", card.findViewById(R.id.buttonAdd).isEnabled());

		screen.findViewById(R.id.checkBoxTerms).performClick();
		// The returned dialog is not showing, and the payment error text explains why no order was
		// placed.
		assertFalse("no order placed", submit(screen).isShowing());
		assertEquals(screen.getString(R.string.error_checkout_payment_account), text(screen, R.id.textViewPaymentAccountError));
	}
}
