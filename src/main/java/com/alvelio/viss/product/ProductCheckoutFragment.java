/*
 * Runs a single-product checkout screen. It parses the product from a JSON string argument,
 * collects contact details, a shipping method, a shipping address and a payment account, shows
 * subtotal, shipping and total, and hands an Order to a host-supplied ProductCheckoutAdapter.
 * Saved addresses and payment accounts are fetched asynchronously, either at creation when an
 * account exists or when an observer sees the account state become created. Those callbacks append
 * into lists that are shared with the spinner adapters, which are attached in onActivityCreated.
 * Fields are validated as they change and all together on checkout, and server failures come back
 * through onCheckoutFailed keyed by error code.
 */
package com.alvelio.viss.product;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.UserProfile;
import com.alvelio.viss.commons.DeviceUtil;
import com.alvelio.viss.commons.InputValidator;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.product.model.Address;
import com.alvelio.viss.product.model.Order;
import com.alvelio.viss.product.model.PaymentAccount;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.product.view.ProductInfoView;
import com.alvelio.viss.util.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the listener for its own buttons, for inventory choices in the product info view
 * and for the terms checkbox. The host must call setAdapter first, because onClick ignores every
 * click while the adapter is null.
 */
public class ProductCheckoutFragment extends Fragment implements View.OnClickListener, ProductInfoView.OnInventorySelectListener, CompoundButton.OnCheckedChangeListener {
	public static final String ARGUMENT_PRODUCT = "product";
	// Order error codes.
	private static final int OrderErrorOther = -1;
	/**
	 * These negative codes are matched against JSONResult.getErrorCode in onCheckoutFailed. Any
	 * code not listed here gets the generic try-again dialog.
	 */
	private static final int OrderErrorInventory = -2;
	private static final int OrderErrorPaymentAccount = -3;
	private static final int OrderErrorUserInfo = -4;
	private static final int OrderErrorPayment = -5;
	private static final int OrderErrorEmail = -6;


	/**
	 * onAddAddress and onAddPaymentAccount receive the item previously added through this screen,
	 * or null the first time, so the host can open it for editing. onCheckoutSubmit receives a
	 * non-null account only when the selected account is the locally added one.
	 */
	public interface ProductCheckoutAdapter {

		void onCheckoutCancel();
		void onAddAddress(Address address);
		void onAddPaymentAccount(PaymentAccount account);
		void onCheckoutSubmit(Order order, PaymentAccount account);
	}
	/**
	 * The same list object is handed to addressAdapter, so appending here and calling
	 * notifyDataSetChanged is how the spinner learns of new entries.
	 */
	private List<Address> addresses = new ArrayList<Address>();
	/**
	 * Shared with accountAdapter in the same way the address list is shared with addressAdapter.
	 */
	private List<PaymentAccount> accounts = new ArrayList<PaymentAccount>();
	private ProductCheckoutAdapter adapter;
	/**
	 * Registered at the end of onCreate and removed in onDestroyView.
	 */
	private AccountManager.AccountStateObserver observer;

	private Product product;
	/**
	 * Holds the one address added through addAddress, so a later add replaces it in the list
	 * instead of appending a second entry.
	 */
	private Address addedAddress;
	/**
	 * Holds the one account added through addPaymentAccount. onClick compares the selection
	 * against it by identity to decide whether to submit the whole account or only its id.
	 */
	private PaymentAccount addedAccount;

	private EditText emailEt, phoneEt, firstNameEt, lastNameEt;
	private TextView addressErrTv, accountErrTv, termsErrTv;
	private Spinner shippingMethodSpinner, addressSpinner, paymentAccountSpinner;
	private ShippingMethodArrayAdapter shippingMethodAdapter;
	private ShippingAddressArrayAdapter addressAdapter;
	private PaymentAccountArrayAdapter accountAdapter;
	private CheckBox termsCb;
	private TextView subtotalTv, shippingTv, totalTv;
	/**
	 * Shared by the address and payment spinners. The shipping spinner uses it only until
	 * onActivityCreated installs its own listener.
	 */
	private OnCheckoutItemSelectedListener itemSelectListener = new OnCheckoutItemSelectedListener();

	private Button loginBtn, cancelBtn, checkoutBtn, addAddressBtn, addPaymentAccountBtn;
	private ProductInfoView productInfoView;
	/**
	 * Index into product.getInventories(). It is updated by onInventorySelect, and getOrder reads
	 * the "id" of that entry.
	 */
	private int selectedInventory = 0;	// Product selected sku on a product.

	public void setAdapter(ProductCheckoutAdapter adapter) {
		this.adapter = adapter;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		JSONObject obj = null;
		// getArguments() must be non-null here; the fragment expects to be created with a bundle
		// holding ARGUMENT_PRODUCT.
		String jsonStr = getArguments().getString(ARGUMENT_PRODUCT);
		if(jsonStr != null) {
			try {
				obj = new JSONObject(jsonStr);
				// A parse failure is only logged, which leaves product null and leads to the
				// finish path below.
				product = new Product(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// finish does not stop this fragment's lifecycle, so without a product it requests nothing
		// here and builds no views below.
		if(product==null) {
			getActivity().finish();
			return;
		}

		// Without an account nothing is fetched yet; the observer below starts both requests once
		// the account is created.
		if(AccountManager.getInstance().hasAccount()) {
			requestAddresses();
			requestPaymentAccounts();
		}

		observer = new AccountManager.AccountStateObserver() {
			@Override
			public void onAccountStateChange(JSONObject user) {
				// Only AccountStateCreated is acted on; every other state change is ignored.
				switch (AccountManager.getInstance().getState()) {
					case AccountStateCreated:
						// The guard matters because the callback touches loginBtn and getView(),
						// which exist only while the fragment is attached with its view built.
						if(isAdded()) {
							loginBtn.setVisibility(View.GONE);
							getView().findViewById(R.id.textViewLogin).setVisibility(View.GONE);
							loadAccountInfo();
							requestAddresses();
							requestPaymentAccounts();
						}
						break;
				}
			}
		};
		AccountManager.getInstance().addObserver(observer);
    }

	private void requestAddresses() {
		Address.requestMyAddress(new Address.AddressListCallback() {
			@Override
			public void onComplete(List<Address> addressList, JSONResult result, JSONRequest req) {
				// A null or empty result leaves the list and the spinner untouched, so a spinner
				// hidden for lack of entries stays hidden.
				if(addressList == null || addressList.size() == 0) {
					return;
				}
				// The list is filled even when the fragment is not added. The adapter is later
				// built over this same list, so the entries still reach the spinner.
				addresses.addAll(addressList);
				if(isAdded()) {
					addressSpinner.setVisibility(View.VISIBLE);
					// Selection is reset to the first entry before notifying, so the closed
					// spinner shows a saved address.
					addressSpinner.setSelection(0);
					addressAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void requestPaymentAccounts() {
		PaymentAccount.requestMyCreditCard(new PaymentAccount.PaymentAccountListCallback() {
			@Override
			public void onComplete(List<PaymentAccount> accountList, JSONResult result, JSONRequest req) {
				if(accountList == null || accountList.size() == 0) {
					return;
				}
				// Same handling as for addresses: data is kept even when the view is not there
				// yet, and the spinner is shown and reset to the first entry when it is.
				accounts.addAll(accountList);
				if(isAdded()) {
					paymentAccountSpinner.setVisibility(View.VISIBLE);
					paymentAccountSpinner.setSelection(0);
					accountAdapter.notifyDataSetChanged();
				}
			}
		});
	}

    @SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Returning null matches onCreate, which finished the activity without a product;
    	// onActivityCreated checks product for the same reason.
    	if(product == null) return null;
    	View rootView = inflater.inflate(R.layout.product_checkout_fragment, null);

    	checkoutBtn = (Button) rootView.findViewById(R.id.buttonCheckout);
    	checkoutBtn.setOnClickListener(this);

    	cancelBtn = (Button) rootView.findViewById(R.id.buttonCancel);
    	cancelBtn.setOnClickListener(this);


    	productInfoView = (ProductInfoView) rootView.findViewById(R.id.orderInfoView);
    	productInfoView.setProduct(product);
    	// The info view's own price is hidden because the subtotal, shipping and total rows below
    	// show the price instead.
    	productInfoView.findViewById(R.id.textViewPrice).setVisibility(View.INVISIBLE);
    	// Registers this fragment to receive onInventorySelect when the user picks a different
    	// SKU.
    	productInfoView.setAdapter(this);

		loginBtn = (Button) rootView.findViewById(R.id.buttonLogin);
    	loginBtn.setVisibility(AccountManager.getInstance().hasAccount() ? View.GONE : View.VISIBLE);
    	loginBtn.setOnClickListener(this);
		// The login prompt text always takes the same visibility as the login button.
		rootView.findViewById(R.id.textViewLogin).setVisibility(loginBtn.getVisibility());

    	addAddressBtn = (Button) rootView.findViewById(R.id.buttonAddAddress);
    	addAddressBtn.setOnClickListener(this);

    	addPaymentAccountBtn = (Button) rootView.findViewById(R.id.buttonAddPaymentAccount);
    	addPaymentAccountBtn.setOnClickListener(this);

    	firstNameEt = (EditText) rootView.findViewById(R.id.editTextFirstName);
    	lastNameEt = (EditText) rootView.findViewById(R.id.editTextLastName);
    	emailEt = (EditText) rootView.findViewById(R.id.editTextEmail);
    	phoneEt = (EditText) rootView.findViewById(R.id.editTextPhone);
    	shippingMethodSpinner = (Spinner) rootView.findViewById(R.id.spinnerShippingMethod);
    	shippingMethodSpinner.setOnItemSelectedListener(itemSelectListener);
    	addressSpinner = (Spinner) rootView.findViewById(R.id.spinnerAddress);
    	// The spinners start visible only if a fetch already filled their lists before the view
    	// was built; otherwise the fetch callbacks reveal them later.
    	addressSpinner.setVisibility(addresses.size() == 0 ? View.GONE : View.VISIBLE);
    	addressSpinner.setOnItemSelectedListener(itemSelectListener);
    	paymentAccountSpinner = (Spinner) rootView.findViewById(R.id.spinnerPaymentAccount);
    	paymentAccountSpinner.setVisibility(accounts.size() == 0 ? View.GONE : View.VISIBLE);
    	paymentAccountSpinner.setOnItemSelectedListener(itemSelectListener);
    	termsCb = (CheckBox) rootView.findViewById(R.id.checkBoxTerms);
		termsCb.setOnCheckedChangeListener(this);

        // The terms label is a formatted string resource with an HTML anchor spliced in; the
        // anchor's link carries the product id, and its text is the payments-terms string.
        termsCb.setText(Html.fromHtml(getResources().getString(R.string.agree_payments_terms, String.format("<a href=\"http://shop.example/payments?pid=%s\">%s</a>", product.getId(), getResources().getString(R.string.payments_terms)))));
        // Without LinkMovementMethod the anchor would render but taps on it would not open the
        // link.
        termsCb.setMovementMethod(LinkMovementMethod.getInstance());

        totalTv = (TextView) rootView.findViewById(R.id.textViewTotal);
        subtotalTv = (TextView) rootView.findViewById(R.id.textViewSubtotal);
        shippingTv = (TextView) rootView.findViewById(R.id.textViewShipping);

        addressErrTv = (TextView) rootView.findViewById(R.id.textViewShippingAddressError);
        accountErrTv = (TextView) rootView.findViewById(R.id.textViewPaymentAccountError);
        termsErrTv = (TextView) rootView.findViewById(R.id.TextViewTermsError);

    	// Prefills the contact fields from the profile; the observer does the same when a login
    	// completes later.
    	if(AccountManager.getInstance().hasAccount()) {
    		loadAccountInfo();
    	}
    	return rootView;
    }

	/**
	 * Requires the four EditTexts to be bound, so it is only called from onCreateView or after an
	 * isAdded check.
	 */
	private void loadAccountInfo() {
		UserProfile profile = AccountManager.getInstance().getUserProfile();
    	firstNameEt.setText(profile.getFirstname());
    	lastNameEt.setText(profile.getLastname());
    	emailEt.setText(profile.getEmail());
    	phoneEt.setText(profile.getPhone());
	}

    /**
     * Amounts are integer cents split into dollars and a zero-padded remainder. For example, price
     * 1999 with a shipping fee of 500 shows $19.99, $5.00 and $24.99. A price of 0 skips every
     * update, so the three rows keep their layout text.
     */
    private void updatePrice() {
    	int price = product.getPriceInCent();
		if(price != 0){
    		subtotalTv.setText(String.format("$%d.%02d", price/100, price%100));
    		// The fee is looked up at [selected index]/fee/cents in the product's shipping method
    		// array, defaulting to 0 when absent. getOrder repeats the same lookup, so the
    		// displayed total matches the ordered price.
    		int shipping = JPath.parse(product.getShippingMethod()
    				, String.format("[%d]/fee/cents", shippingMethodSpinner.getSelectedItemPosition()), 0);
    		shippingTv.setText(String.format("$%d.%02d", shipping/100, shipping%100));
    		int total = price + shipping;
    		totalTv.setText(String.format("$%d.%02d", total/100, total%100));
    	}
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	if(product == null) return;
    	// Adapters are created once per fragment instance. If the view is rebuilt, the existing
    	// adapters and their shared lists are reattached to the new spinners.
    	if(shippingMethodAdapter == null) {
    		shippingMethodAdapter = new ShippingMethodArrayAdapter(getActivity(), product.getShippingMethodList());
    		shippingMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		shippingMethodAdapter.notifyDataSetChanged();
    	}
    	// A spinner holds a single item-selected listener. This one replaces itemSelectListener,
    	// which was set on this spinner in onCreateView, so it updates the price itself.
    	shippingMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				updatePrice();
				JSONArray arr = product.getShippingMethod();
				JSONObject methodObj = arr.optJSONObject(position);
				onShippingMethodSelected(methodObj);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

    	});
    	shippingMethodSpinner.setAdapter(shippingMethodAdapter);

    	if(addressAdapter == null) {
    		// Built over the shared addresses list, so items added before or after this point
    		// appear after notifyDataSetChanged.
    		addressAdapter = new ShippingAddressArrayAdapter(getActivity(), addresses);
    	}
    	addressSpinner.setAdapter(addressAdapter);

    	if(accountAdapter == null) {
    		accountAdapter = new PaymentAccountArrayAdapter(getActivity(), accounts);
    	}
    	paymentAccountSpinner.setAdapter(accountAdapter);
    	// Prices the initial selection; later changes reprice through the spinner listener.
    	updatePrice();
    }

    /**
     * Both visibilities are read from the spinner's current selection through the helper methods,
     * not from the passed method object.
     */
    private void onShippingMethodSelected(JSONObject method) {
    	getView().findViewById(R.id.ShippingAddressContainer)
    		.setVisibility(isShippingAddressRequired() ? View.VISIBLE : View.GONE);
    	getView().findViewById(R.id.PaymentContainer)
			.setVisibility(isPaymentRequired() ? View.VISIBLE : View.GONE);
    }

    private JSONArray getPaymentMethods() {
    	// Payment methods depend on the shipping method, so the list is looked up by the selected
    	// shipping index.
    	return product.getPaymentMethods(shippingMethodSpinner.getSelectedItemPosition());
    }

	private boolean isPaymentRequired() {
		// Payment is skipped only when the first listed method is "cod", in any letter case. For
		// example, ["COD","card"] needs no account, but ["card","cod"] does. An empty list yields
		// "", so an account is required.
		return !"cod".equalsIgnoreCase(JPath.parse(getPaymentMethods(), "[0]", ""));
	}

    private boolean isShippingAddressRequired() {
    	JSONObject method = product.getShippingMethod().optJSONObject(shippingMethodSpinner.getSelectedItemPosition());
    	// optBoolean returns false when the key is missing, so an address is required only when
    	// the method says so explicitly.
    	return method.optBoolean("requires_shipping");
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
    	// Observer removal is tied to the view, not to the fragment's creation. The observer
    	// callback also checks isAdded before touching views.
    	AccountManager.getInstance().deleteObserver(observer);
	}

    /**
     * Picks the check by comparing the view's identity against the known fields; any other view
     * returns true with no effect. A passing check clears that field's error, so calling this
     * again after the user corrects a field removes the message.
     */
    private boolean validateInput(View view) {
    	boolean result = true;
    	if(view == firstNameEt) {
    		String name = firstNameEt.getText().toString();
    		// Names need at least two characters: "Al" passes, "A" fails.
    		if(name==null || name.length()<2) {
    			firstNameEt.setError(getString(R.string.invalid_first_name));
    			result = false;
    		} else {
    			firstNameEt.setError(null);
    		}
    	} else if(view == lastNameEt) {
    		String name = lastNameEt.getText().toString();
    		if(name==null || name.length()<2) {
    			lastNameEt.setError(getString(R.string.invalid_last_name));
    			result = false;
    		} else{
    			lastNameEt.setError(null);
    		}
    	} else if(view == emailEt) {
    		String email = emailEt.getText().toString();
    		if(!InputValidator.isEmailValid(email)) {
    			emailEt.setError(getString(R.string.invalid_email));
    			result = false;
    		} else{
    			emailEt.setError(null);
    		}
    	} else if(view == phoneEt) {
    		String phone = phoneEt.getText().toString();
    		// A phone also needs at least two characters, since a length of 0 or 1 fails.
    		if(phone==null || phone.length()<=1) {
    			phoneEt.setError(getString(R.string.invalid_phone));
    			result = false;
    		} else{
    			phoneEt.setError(null);
    		}
    	} else if(view == addressSpinner) {
    		// The spinner checks pass as long as any entry exists; they do not look at which entry
    		// is selected.
    		if(addresses.size() == 0) {
    			addressErrTv.setText(R.string.error_empty_address);
    			// setError("") shows the error icon on the label, while setText carries the actual
    			// message.
    			addressErrTv.setError("");
    			result = false;
    		} else {
    			addressErrTv.setText("");
    			addressErrTv.setError(null);
    		}
    	} else if(view == paymentAccountSpinner) {
    		if(accounts.size() == 0) {
    			accountErrTv.setText(R.string.error_empty_accounts);
    			accountErrTv.setError("");
    			result = false;
    		} else {
    			accountErrTv.setText("");
    			accountErrTv.setError(null);
    		}
    	} else if(view == termsCb) {
    		if(!termsCb.isChecked()) {
    			termsErrTv.setText(R.string.error_agree_payment_terms);
    			termsErrTv.setError("");
        		result = false;
    		} else {
    			termsErrTv.setText("");
    			termsErrTv.setError(null);
    		}
    	}
    	return result;
    }

    /**
     * Every failing field requests focus and the last request wins. Checking from the bottom field
     * up therefore leaves focus on the topmost invalid one; for example, a bad email and a bad
     * first name end with focus on first name.
     */
    private boolean validateInputs() {
    	boolean result = true;
    	// Bottom up validation. Focus on first invalid input.
    	if(!validateInput(emailEt)) {
    		result = false;
    		emailEt.requestFocus();
    	}
    	if(!validateInput(phoneEt)) {
    		result = false;
    		phoneEt.requestFocus();
    	}
    	if(!validateInput(lastNameEt)) {
    		result = false;
    		lastNameEt.requestFocus();
    	}
    	if(!validateInput(firstNameEt)) {
    		result = false;
    		firstNameEt.requestFocus();
    	}
    	ScrollView sv = (ScrollView)getView().findViewById(R.id.scrollView);
    	if(isShippingAddressRequired() && !validateInput(addressSpinner)) {
    		// Scrolling happens only if nothing above has failed yet, so the earliest failing
    		// section decides where the view scrolls.
    		if(result) {
    			// Scrolls to the spinner's bottom plus its own height plus 100 pixels, which
    			// places the error label below it in view.
    			sv.scrollTo(0, addressSpinner.getBottom() + addressSpinner.getHeight() + 100);
    		}
    		result = false;
    	}
    	// The account check applies only when isPaymentRequired, which depends on the selected
    	// shipping method.
    	if(isPaymentRequired() && !validateInput(paymentAccountSpinner)) {
    		if(result) {
    			sv.scrollTo(0, paymentAccountSpinner.getBottom() + paymentAccountSpinner.getHeight() + 100);
    		}
    		result = false;
    	}

    	// The terms checkbox is checked on every submit, whatever shipping method is chosen.
    	if(!validateInput(termsCb)) {
    		if(result) {
    			sv.fullScroll(View.FOCUS_DOWN);
    		}
    		result = false;
    	}
    	return result;
    }

    @Override
	public void onClick(View v) {
		if(adapter != null) {
			if(v == cancelBtn) {
				DeviceUtil.hideKeyboard(v, getActivity(), null);
				adapter.onCheckoutCancel();
                Analytics.logEvent("Checkout_Cancel");
			} else if(v == checkoutBtn) {
				DeviceUtil.hideKeyboard(v, getActivity(), null);
				// Validation must pass before getOrder runs, because getOrder reads spinner
				// selections that validation confirms exist.
				if(validateInputs()) {
					Order order = getOrder();
					PaymentAccount account = null;
					if(isPaymentRequired()) {
						// The account index comes straight from the spinner, which is backed by
						// the same accounts list.
						account = accounts.get(paymentAccountSpinner.getSelectedItemPosition());
						// A saved account is referenced by its id on the order, and null is passed
						// as the account. Only the locally added account, matched by identity, is
						// passed whole so the host can create it along with the order.
						if(account != addedAccount) {
							order.setPaymentAccountId(account.getAccountId());
							account = null;
						}
					}
					adapter.onCheckoutSubmit(order, account);
                    Analytics.logEvent("Checkout_Submit");
				}
			}else if(v == addAddressBtn) {
				// Uses the fragment's root view rather than the button to dismiss the keyboard.
				DeviceUtil.hideKeyboard(getView(), getActivity(), null);
				adapter.onAddAddress(addedAddress);
			}else if(v == addPaymentAccountBtn) {
				DeviceUtil.hideKeyboard(getView(), getActivity(), null);
				adapter.onAddPaymentAccount(addedAccount);
			}else if(v == loginBtn) {
				DeviceUtil.hideKeyboard(getView(), v.getContext(), null);
				// Once login succeeds, the account observer hides the login prompt and fetches
				// saved data.
				RouteHelper.getInstance().showLogin(v.getContext(), true);
                Analytics.logEvent("Checkout_Login_Click");
			}
		}
	}

	/**
	 * Builds the order from the current screen state and assumes validateInputs passed; the
	 * address and payment steps depend on the same shipping-driven checks.
	 */
	private Order getOrder() {
		Order order = new Order(new JSONObject());
    	// The inventory id is the "id" of the inventory entry at selectedInventory, which is 0
    	// unless the user picked another SKU.
    	order.setInventoryId(product.getInventories().optJSONObject(selectedInventory).optInt("id"));
    	order.setFirstname(firstNameEt.getText().toString());
    	order.setLastname(lastNameEt.getText().toString());
    	order.setEmail(emailEt.getText().toString());
    	order.setPhone(phoneEt.getText().toString());
    	if(AccountManager.getInstance().hasAccount()) {
    		// The customer id is attached only for a logged-in user; otherwise the order carries
    		// just the typed contact details.
    		order.setCustomerId(AccountManager.getInstance().getUserProfile().getId());
    	}
    	int shippingIndex = shippingMethodSpinner.getSelectedItemPosition();
    	// optString returns "" if the method has no "_id".
    	order.setShippingMethodId(product.getShippingMethod().optJSONObject(shippingIndex).optString("_id"));
    	if(isShippingAddressRequired()) {
	    	// The address comes from the adapter at the spinner's position; the adapter and the
	    	// spinner share the addresses list.
	    	order.setAddress(addressAdapter.getItem(addressSpinner.getSelectedItemPosition()));
    	}
    	order.setInventoryId(product.getInventories().optJSONObject(selectedInventory).optInt("id"));
    	order.setCurrency(product.getCurrency());
    	// Only the first payment method is recorded, the same entry isPaymentRequired inspects.
    	if(getPaymentMethods().length() != 0){
            order.setPaymentMethod(getPaymentMethods().optString(0));
        }
    	int shipping = JPath.parse(product.getShippingMethod()
				, String.format("[%d]/fee/cents", shippingMethodSpinner.getSelectedItemPosition()), 0);
    	// The price is product cents plus the selected shipping fee, e.g. 1999 + 500 = 2499. The
    	// quantity is always one.
    	order.setPriceInCent(product.getPriceInCent() + shipping);
    	order.setQuantity(1);
		return order;
	}

	/**
	 * Needs the view and adapters, so it is called only after onActivityCreated. For example, with
	 * saved [A, B], adding C gives [A, B, C] with C selected; adding D then removes C, giving [A,
	 * B, D] with D selected.
	 */
	public void addAddress(Address address) {

		if(addedAddress != null) {
			addresses.remove(addedAddress);
		}
		addedAddress = address;
		addresses.add(address);
		addressAdapter.notifyDataSetChanged();
		// The index is looked up after adding, and passing true animates the spinner to the new
		// entry.
		addressSpinner.setSelection(addresses.indexOf(address), true);
		addressSpinner.setVisibility(View.VISIBLE);
		// The button label switches to its edit text, and the earlier empty-list error is cleared
		// because the list now has an entry.
		addAddressBtn.setText(R.string.edit_added_address);
		addressErrTv.setText("");
		addressErrTv.setError(null);
	}

	/**
	 * Mirrors addAddress for payment accounts: replaces the previously added account, selects the
	 * new one, and clears the empty-account error.
	 */
	public void addPaymentAccount(PaymentAccount account) {
		if(addedAccount != null) {
			accounts.remove(addedAccount);
		}
		addedAccount = account;
		accounts.add(account);
		accountAdapter.notifyDataSetChanged();
		paymentAccountSpinner.setSelection(accounts.indexOf(account), true);
		paymentAccountSpinner.setVisibility(View.VISIBLE);
		addPaymentAccountBtn.setText(R.string.edit_added_account);
		accountErrTv.setText("");
		accountErrTv.setError(null);
	}

    @Override
    public void onInventorySelect(int inventoryIndex) {
    	// Only the index is stored; it is resolved against product.getInventories() when getOrder
    	// builds the order.
    	this.selectedInventory = inventoryIndex;
    }

    /**
     * Requires the view to exist, since it reads the scroll view and fields. Inventory and contact
     * errors show a dialog; payment errors mark the account section inline; email errors go on the
     * email field.
     */
    public void onCheckoutFailed(JSONResult result) {
		ScrollView sv = (ScrollView)getView().findViewById(R.id.scrollView);
		switch (result.getErrorCode()) {
			case OrderErrorInventory: {
				AlertDialog d = new AlertDialog.Builder(getActivity())
						.setPositiveButton(R.string.ok, null)
						.setTitle(R.string.order_failed)
						.setMessage(R.string.error_checkout_inventory).create();
				d.show();
				// Scrolls to the top, where the product info and its SKU choice sit.
				sv.fullScroll(View.FOCUS_UP);
				break;
			}

			case OrderErrorUserInfo:{
				AlertDialog d = new AlertDialog.Builder(getActivity())
						.setPositiveButton(R.string.ok, null)
						.setTitle(R.string.order_failed)
						.setMessage(R.string.error_checkout_contact_info).create();
				d.show();
				firstNameEt.requestFocus();
			}
			// This break sits after the case's braces but still ends the case, so control does not
			// fall into the payment handling.
			break;

			case OrderErrorPayment:
			// Both payment codes share one inline message under the account spinner.
			case OrderErrorPaymentAccount: {
				sv.scrollTo(0, paymentAccountSpinner.getBottom());
				accountErrTv.setError("");
				accountErrTv.setText(R.string.error_checkout_payment_account);
				break;
			}

			case OrderErrorEmail: {
				emailEt.requestFocus();
				emailEt.setError(getActivity().getString(R.string.error_email_in_used));
				break;
			}

			case OrderErrorOther: {
				AlertDialog d = new AlertDialog.Builder(getActivity())
						.setPositiveButton(R.string.ok, null)
						.setTitle(R.string.order_failed)
						.setMessage(result.getErrorMessage()).create();
				d.show();
				break;
			}

			default: {
				AlertDialog d = new AlertDialog.Builder(getActivity())
						.setPositiveButton(R.string.ok, null)
						.setTitle(R.string.order_failed)
						.setMessage(R.string.please_try_again_later).create();
				d.show();
				break;
			}
		}
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView == termsCb) {
			validateInput(termsCb);
		}
	}

    /**
     * Resource id 0 is passed because both view methods inflate their own layouts. The open list
     * shows name and description, and the closed spinner shows only the name.
     */
    private class ShippingMethodArrayAdapter extends ArrayAdapter<JSONObject> {
        public ShippingMethodArrayAdapter(Context context, List<JSONObject> objects) {
                super(context, 0, objects);
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            if(convertView==null) {
            	// Multi-line display is enabled only on newly inflated rows; recycled rows already
            	// have it set.
            	convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null);
            	((CheckedTextView)convertView.findViewById(android.R.id.text1)).setSingleLine(false);
            }
            CheckedTextView tv = (CheckedTextView)convertView.findViewById(android.R.id.text1);
            JSONObject shipping = getItem(position);
            StringBuilder sb = new StringBuilder(shipping.optString("name"));
            // The description goes on a second line only when it is non-empty.
            if(shipping.optString("description").length() != 0) {
            	sb.append('\n');
            	sb.append(shipping.optString("description"));
            }
            tv.setText(sb.toString());
            return convertView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView==null) {
            	convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            // The closed view reads the spinner's selected item rather than the passed position,
            // so it always shows the current choice.
            tv.setText(((JSONObject) shippingMethodSpinner.getSelectedItem()).optString("name"));
            return convertView;
        }

    }

    /**
     * Each row reads "<card type> <masked number>", both in the open list and in the closed
     * spinner.
     */
    private class PaymentAccountArrayAdapter extends ArrayAdapter<PaymentAccount> {
        public PaymentAccountArrayAdapter(Context context, List<PaymentAccount> objects) {
                super(context, 0, objects);
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            if(convertView==null) {
            	convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null);
            }
            CheckedTextView tv = (CheckedTextView)convertView.findViewById(android.R.id.text1);
            PaymentAccount account = getItem(position);
            tv.setText(String.format("%s %s", account.getCardType(), account.getMaskedAccountNumber()));
            return convertView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView==null) {
            	convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            // As with shipping, the closed view uses the spinner's current selection rather than
            // the row position.
            int selected = paymentAccountSpinner.getSelectedItemPosition();
            PaymentAccount account = getItem(selected);
            tv.setText(String.format("%s %s", account.getCardType(), account.getMaskedAccountNumber()));
            return convertView;
        }

    }

    /**
     * Rows show the address as paragraphed text, and the open list checkmarks the entry matching
     * the spinner's selection.
     */
    private class ShippingAddressArrayAdapter extends ArrayAdapter<Address> {
        public ShippingAddressArrayAdapter(Context context, List<Address> objects) {
                super(context, 0, objects);
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            if(convertView==null) {
            	convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null);
            	CheckedTextView tv = (CheckedTextView)convertView.findViewById(android.R.id.text1);
               	// Set only when the row is first inflated, so multi-line addresses are not cut to
               	// one line.
               	tv.setSingleLine(false);
            }
            CheckedTextView tv = (CheckedTextView)convertView.findViewById(android.R.id.text1);
            Address address = getItem(position);
            tv.setText(address.getParagraphedText());
            tv.setChecked(position == addressSpinner.getSelectedItemPosition());
            return convertView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView==null) {
            	convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            // The closed view always shows the selected address, whatever position is requested.
            int selected = addressSpinner.getSelectedItemPosition();
            Address address = getItem(selected);
            tv.setText(address.getParagraphedText());
            return convertView;
        }

    }

	/**
	 * While this listener is still attached to the shipping spinner, a selection there also
	 * reprices the order.
	 */
	private class OnCheckoutItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if(parent == shippingMethodSpinner) {
				updatePrice();
			}
			validateInput(view);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

    }

}
