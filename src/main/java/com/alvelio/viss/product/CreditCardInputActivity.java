/*
 * Collects a card holder name, card number, two-digit expiry month and year, and CVV. When the
 * input passes validation, it returns the card as PaymentAccount JSON in EXTRA_NEW_ACCOUNT with
 * RESULT_OK. Account JSON passed in EXTRA_EDIT_ACCOUNT pre-fills the form. Every text change runs
 * afterTextChanged. That method checks the focused field, and onEditTextChanged then enables and
 * focuses the next field in the chain name, card, month, year, CVV, or disables later fields when
 * one becomes incomplete. Card numbers are checked by parsing them with BankCard.
 */
package com.alvelio.viss.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.googlecode.creditcard.BankCard;
import com.alvelio.viss.R;
import com.alvelio.viss.commons.DeviceUtil;
import com.alvelio.viss.product.model.PaymentAccount;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardInputActivity extends Activity implements View.OnClickListener, TextWatcher {
	/**
	 * Result extra key holding the entered account as a JSON string.
	 */
	public static final String EXTRA_NEW_ACCOUNT = "new_account";
	/**
	 * Input extra key holding an existing account as a JSON string to pre-fill.
	 */
	public static final String EXTRA_EDIT_ACCOUNT = "edit_account";

	EditText nameEt;
	EditText cardIdEt;
	EditText monthEt;
	EditText yearEt;
	EditText cvvEt;
	CheckBox saveCb;
	Button addBtn;
	PaymentAccount account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra(EXTRA_EDIT_ACCOUNT)) {
			String accountStr = getIntent().getStringExtra(EXTRA_EDIT_ACCOUNT);
			try {
				account = new PaymentAccount(new JSONObject(accountStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setContentView(R.layout.credit_card_input_activity);
		nameEt = (EditText) findViewById(R.id.editTextName);
		nameEt.addTextChangedListener(this);
		cardIdEt = (EditText) findViewById(R.id.editTextCardId);
		cardIdEt.addTextChangedListener(this);
		monthEt = (EditText) findViewById(R.id.editTextMonth);
		monthEt.addTextChangedListener(this);
		yearEt = (EditText) findViewById(R.id.EditTextYear);
		yearEt.addTextChangedListener(this);
		cvvEt = (EditText) findViewById(R.id.editTextCVV);
		cvvEt.addTextChangedListener(this);
		saveCb = (CheckBox) findViewById(R.id.checkBoxTerms);
		addBtn = (Button) findViewById(R.id.buttonAdd);
		addBtn.setOnClickListener(this);
		if (account != null) {
			// The text listeners are already attached, so each setText below also runs
			// afterTextChanged.
			nameEt.setText(account.getCardHolder());
			cardIdEt.setText(account.getAccountNumber());
			cardIdEt.setEnabled(true);
			monthEt.setText(account.getExpiryMonth());
			monthEt.setEnabled(true);
			// Keeps characters 2 and 3 of the stored year, the two digits that getAccount prefixes
			// with "20" again on save.
			yearEt.setText(account.getExpiryYear().substring(2, 4));
			yearEt.setEnabled(true);
			cvvEt.setText(account.getSecurityCode());
			cvvEt.setEnabled(true);
			// Runs with errors and focus so that any invalid pre-filled field is marked at once.
			addBtn.setEnabled(validateAllInputs(true, true));
            saveCb.setChecked(account.getJSONObject().optBoolean("save_payment_method"));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == addBtn) {
			// Validation runs again with errors shown, so a failing field is marked and focused
			// instead of the form closing.
			if (validateAllInputs(true, true)) {
				DeviceUtil.hideKeyboard(v, v.getContext(), null);
				Intent data = new Intent();
				// The result is built fresh from the fields, so keys of an edited account that
				// getAccount does not set are not carried over.
				data.putExtra(EXTRA_NEW_ACCOUNT, getAccount().getJSONObject().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	private PaymentAccount getAccount() {
		PaymentAccount acct = new PaymentAccount(new JSONObject());
        try {
            acct.getJSONObject().put("save_payment_method", saveCb.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        acct.setAccountNumber(cardIdEt.getText().toString());
		acct.setCardHolder(nameEt.getText().toString());
		// getCardType maps Mastercard to "Master Card", Visa to "VISA" and Amex to "AE"; any other
		// network gives null.
		acct.setCardType(getCardType());
		acct.setExpiryMonth(monthEt.getText().toString());
		// The two entered digits become a four-digit year starting with "20".
		acct.setExpiryYear("20" + yearEt.getText().toString());
		acct.setSecurityCode(cvvEt.getText().toString());
		return acct;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Checks CVV, year, month, card number and name in that order; a complete year or month must
	 * also pass validateInput. With autoFocus each failure requests focus, so the last failing
	 * field in this order ends up focused.
	 */
	private boolean validateAllInputs(boolean setError, boolean autoFocus) {
		boolean result = true;
		String s = null;
		s = cvvEt.getText().toString();
		if (s == null || s.length() < 3) {
			if (setError) {
				cvvEt.setError(getString(R.string.invalid_cvv));
			}
			if (autoFocus) {
				cvvEt.requestFocus();
			}
			result = false;
		}
		s = yearEt.getText().toString();
		if (s == null || s.length() < 2 || !validateInput(yearEt)) {
			if (setError) {
				yearEt.setError(getString(R.string.invalid_year));
			}
			if (autoFocus) {
				yearEt.requestFocus();
			}
			result = false;
		}
		s = monthEt.getText().toString();
		if (s == null || s.length() < 2 || !validateInput(monthEt)) {
			if (setError) {
				monthEt.setError(getString(R.string.invalid_month));
			}
			if (autoFocus) {
				monthEt.requestFocus();
			}
			result = false;
		}
		s = cardIdEt.getText().toString();
		// A number shorter than 16 characters or one that BankCard rejects fails here.
		if (s == null || s.length() < 16 || !isCardIdValid()) {
			if (setError) {
				cardIdEt.setError(getString(R.string.invalid_card_id));
			}
			if (autoFocus) {
				cardIdEt.requestFocus();
			}
			result = false;
		}
		else if (s != null && s.length() == 16 && !isCardTypeSupported()) {
			if (setError) {
				cardIdEt.setError(getString(R.string.card_type_not_supported));
			}
			if (autoFocus) {
				cardIdEt.requestFocus();
			}
			result = false;
		}
		s = nameEt.getText().toString();
		if (s == null || s.length() < 3) {
			if (setError) {
				nameEt.setError(getString(R.string.invalid_name));
			}
			if (autoFocus) {
				nameEt.requestFocus();
			}
			result = false;
		}
		return result;
	}

	private boolean isInputCompleted(View v) {
		boolean result = true;
		String s;
		if (v == cvvEt) {
			s = cvvEt.getText().toString();
			// A field counts as complete at exact lengths: CVV 3, year 2, month 2 and card 16,
			// while the name needs at least 3. Any other view is never complete.
			if (s == null || s.length() != 3) {
				result = false;
			}
		} else if (v == yearEt) {
			s = yearEt.getText().toString();
			if (s == null || s.length() != 2) {
				result = false;
			}
		} else if (v == monthEt) {
			s = monthEt.getText().toString();
			if (s == null || s.length() != 2) {
				result = false;
			}
		} else if (v == cardIdEt) {
			s = cardIdEt.getText().toString();
			if (s == null || s.length() != 16) {
				result = false;
			}
		} else if (v == nameEt) {
			s = nameEt.getText().toString();
			if (s == null || s.length() < 3) {
				result = false;
			}
		}else
		{
			result = false;
		}
		return result;
	}

	/**
	 * The year is prefixed with "20" and compared with the current calendar year, so the current
	 * year passes. The month must lie from 1 to 12.
	 */
	private boolean validateInput(View v) {
		boolean result = true;
		String s;
		if (v == yearEt) {
			s = yearEt.getText().toString();
			try {
				// Non-digit input makes parseInt throw, and that failure is reported as an invalid
				// year.
				int intYear = Integer.parseInt("20" + s);
				int currentYear = Calendar.getInstance().get(Calendar.YEAR);
				if (intYear < currentYear) {
					yearEt.setError(getString(R.string.invalid_year));
					result = false;
				}
			} catch (NumberFormatException e) {
				yearEt.setError(getString(R.string.invalid_year));
				result = false;
			}

		} else if (v == monthEt) {
			s = monthEt.getText().toString();
			try {
				int intMonth = Integer.parseInt(s);
				// For example, "00" and "13" are rejected, while "07" passes.
				if (intMonth < 1 || intMonth > 12) {
					monthEt.setError(getString(R.string.invalid_month));
					result = false;
				}
			} catch (NumberFormatException e) {
				monthEt.setError(getString(R.string.invalid_month));
				result = false;
			}

		} else if (v == cardIdEt) {
			if (!isCardIdValid()) {
				cardIdEt.setError(getString(R.string.invalid_card_id));
				result = false;
			}
			else if (!isCardTypeSupported())
			{
				cardIdEt.setError(getString(R.string.card_type_not_supported));
				result = false;
			}
		}
		return result;
	}

	private void onEditTextChanged(View v, boolean isCompleted, boolean isValid) {
		// A valid complete field enables and focuses the next one. An incomplete field disables
		// every field after it, so clearing the card number disables month, year and CVV. A
		// complete name enables the card field without moving focus.
		if (v == cvvEt) {
			if (isCompleted && isValid) {
				cvvEt.clearFocus();
			}
		} else if (v == yearEt) {
			if (isCompleted) {
				if (isValid) {
					cvvEt.requestFocus();
					cvvEt.setEnabled(true);
				}
			} else {
				cvvEt.setEnabled(false);
			}
		} else if (v == monthEt) {
			if (isCompleted) {
				if (isValid) {
					yearEt.setEnabled(true);
					yearEt.requestFocus();
				}
			} else {
				yearEt.setEnabled(false);
				cvvEt.setEnabled(false);
			}
		} else if (v == cardIdEt) {
			if (isCompleted) {
				if (isValid) {
					monthEt.setEnabled(true);
					monthEt.requestFocus();
				}
			} else {
				monthEt.setEnabled(false);
				yearEt.setEnabled(false);
				cvvEt.setEnabled(false);
			}
		} else if (v == nameEt) {
			if (isCompleted) {
				if (isValid) {
					cardIdEt.setEnabled(true);
				}
			} else {
				monthEt.setEnabled(false);
				yearEt.setEnabled(false);
				cvvEt.setEnabled(false);
				cardIdEt.setEnabled(false);
			}
		}
	}

	private boolean isCardIdValid() {
		BankCard bc = BankCard.parse(cardIdEt.getText().toString());
		// A number BankCard cannot parse counts as invalid rather than throwing.
		return bc != null && bc.isValid();
	}
	private boolean isCardTypeSupported() {
		BankCard bc = BankCard.parse(cardIdEt.getText().toString());
		return bc.getNetwork()=="mastercard" || bc.getNetwork() =="visa";
	}
	private String getCardType()
	{
		BankCard bc = BankCard.parse(cardIdEt.getText().toString());
		// Networks other than the three named ones give null.
		return bc.getNetwork()=="mastercard" ?"Master Card" : (bc.getNetwork() =="visa"? "VISA" : (bc.getNetwork() =="amex"?"AE":null));
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The edited field is taken to be the focused one; with nothing focused, only the add
		// button state is updated.
		View v = getCurrentFocus();
		if (v != null) {
			boolean isCompleted = isInputCompleted(v);
			boolean isValid = false;
			if (isCompleted) {
				isValid = validateInput(v);
			}
			onEditTextChanged(v, isCompleted, isValid);
		}
		// Passes false for setError and autoFocus, so typing does not move focus. validateInput
		// still sets its own errors on a complete year or month.
		addBtn.setEnabled(validateAllInputs(false, false));
	}
}
