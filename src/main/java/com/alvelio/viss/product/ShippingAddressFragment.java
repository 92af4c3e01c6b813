/*
 * Address form that collects two address lines, a post code, a city and a country, and hands the
 * result to a ShippingAddressAdapter. onCreateView finds the inputs; onActivityCreated then builds
 * the country list, preselects a country and copies any edit address into the fields. Each edit to
 * the first address line, the second line or the city revalidates the focused field and shows Save
 * only when all three are non-empty. Save builds a fresh Address from the form, so fields of an
 * edit address that the form does not show are not carried over.
 */
package com.alvelio.viss.product;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.commons.DeviceUtil;
import com.alvelio.viss.product.model.Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

public class ShippingAddressFragment extends Fragment implements View.OnClickListener, TextWatcher {

	public interface ShippingAddressAdapter {
		void onAddressSave(Address address);

		void onAddressCancel();
	}

	Button cancelBtn, saveBtn;
	Spinner countrySpinner;
	EditText addressEt1, addressEt2, cityEt;
	EditText postCodeEt;
	CountryArrayAdapter countryAdapter;
	/**
	 * Receives save and cancel; taps do nothing while it is null.
	 */
	ShippingAddressAdapter adapter;
	/**
	 * Set before the view is created and used only to prefill the fields.
	 */
	Address address;

	public void setAdapter(ShippingAddressAdapter adapter) {
		this.adapter = adapter;
	}

	public void setEditAddress(Address address) {
		this.address = address;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so layout params on the XML root are not applied.
		View view = inflater.inflate(R.layout.shipping_address_fragment, null);
		cancelBtn = (Button) view.findViewById(R.id.buttonCancel);
		cancelBtn.setOnClickListener(this);
		saveBtn = (Button) view.findViewById(R.id.buttonSave);
		saveBtn.setOnClickListener(this);
		addressEt1 = (EditText) view.findViewById(R.id.editTextFirstname);
		addressEt1.addTextChangedListener(this);
		addressEt2 = (EditText) view.findViewById(R.id.editTextAddress2);
		addressEt2.addTextChangedListener(this);
		postCodeEt = (EditText) view.findViewById(R.id.editTextPostCode);
		cityEt = (EditText) view.findViewById(R.id.editTextCity);
		cityEt.addTextChangedListener(this);
		countrySpinner = (Spinner) view.findViewById(R.id.spinnerCountry);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {

		// Set only when the list is built here; when countryAdapter already exists it stays null
		// and the spinner keeps its current position.
		Locale selection = null;
		if (countryAdapter == null) {
			// attempt a country preset
			String countryCode;
			// Without an edit address the device's country is preselected; e.g. a device set to
			// en_GB selects the kept locale whose country is "GB".
			if (address == null)
				countryCode = getResources().getConfiguration().locale.getCountry();
			else
				countryCode = address.getCountryCode();

			Locale[] locales = Locale.getAvailableLocales();
			ArrayList<Locale> localeList = new ArrayList<Locale>();
			ArrayList<String> countries = new ArrayList<String>();

			// remove duplicates
			for (Locale locale : locales) {
				// Locales with no country have a blank display name and are skipped. Of several
				// locales naming the same country, the first one seen is kept, and only kept
				// locales can become the selection.
				String country = locale.getDisplayCountry();
				if (country.trim().length() > 0 && !countries.contains(country)) {
					localeList.add(locale);
					countries.add(country);
					if (locale.getCountry().equals(countryCode))
						selection = locale;
				}
			}

			// sort the countries alphabetically
			Collections.sort(localeList, new Comparator<Locale>() {
				@Override
				public int compare(Locale lhs, Locale rhs) {
					// String.compareTo orders by character code, so a name starting with an
					// accented letter sorts after every plain A–Z name.
					return lhs.getDisplayCountry().compareTo(rhs.getDisplayCountry());
				}
			});

			countryAdapter = new CountryArrayAdapter(getActivity(), localeList);
		}
		countrySpinner.setAdapter(countryAdapter);
		if (selection != null) {
			countrySpinner.setSelection(countryAdapter.getPosition(selection));
		}

		if (address != null) {
			addressEt1.setText(address.getAddress1());
			addressEt2.setText(address.getAddress2());
			postCodeEt.setText(address.getPostCode());
			cityEt.setText(address.getCity());
			// Save is shown only when the prefilled address passes; without an edit address, Save
			// keeps its layout visibility until the first edit.
			saveBtn.setVisibility((validateInputs(false, false)) ? View.VISIBLE : View.INVISIBLE);
		}

		super.onActivityCreated(savedInstanceState);
	}

	private Address getAddress() {
		Address address = new Address(new JSONObject());
		address.setAddress1(addressEt1.getText().toString());
		address.setAddress2(addressEt2.getText().toString());
		address.setPostCode(postCodeEt.getText().toString());
		address.setCity(cityEt.getText().toString());
		// Stores the country's display name in the device's language together with the locale's
		// ISO country code.
		Locale locale = countryAdapter.getItem(countrySpinner.getSelectedItemPosition());
		address.setCountry(locale.getDisplayCountry());
		address.setCountryCode(locale.getCountry());
		return address;
	}

	@Override
	public void onClick(View v) {
		if (adapter != null) {
			if (v == saveBtn) {
				// Full validation marks the first failing field with an error and moves focus to
				// it; && stops there, so later fields are not marked.
				if (validateInputs(true, true)) {
					DeviceUtil.hideKeyboard(v, v.getContext(), null);
					adapter.onAddressSave(getAddress());
				}
			} else if (v == cancelBtn) {
				DeviceUtil.hideKeyboard(v, v.getContext(), null);
				adapter.onAddressCancel();
			}
		}
	}

	/**
	 * Only the two address lines and the city are checked; any other view, the post code included,
	 * counts as valid. Any non-empty text passes, even spaces alone.
	 */
	private boolean validateInput(View inputView, boolean showError, boolean focus) {
		boolean valid = true;
		if (inputView == cityEt) {
			String city = cityEt.getText().toString();
			if (city == null || city.length() == 0) {
				valid = false;
				if (showError)
					cityEt.setError(getString(R.string.error_required));
				if (focus)
					cityEt.requestFocus();
			} else
				cityEt.setError(null);
		} else if (inputView == addressEt2) {
			String address2 = addressEt2.getText().toString();
			if (address2 == null || address2.length() == 0) {
				valid = false;
				if (showError)
					addressEt2.setError(getString(R.string.error_required));
				if (focus)
					addressEt2.requestFocus();
			} else
				addressEt2.setError(null);
		} else if (inputView == addressEt1) {
			String address1 = addressEt1.getText().toString();
			if (address1 == null || address1.length() == 0) {
				valid = false;
				if (showError)
					addressEt1.setError(getString(R.string.error_required));
				if (focus)
					addressEt1.requestFocus();
			} else
				addressEt1.setError(null);
		}
		return valid;
	}

	/**
	 * The order first line, second line, city decides which field gets the error and focus.
	 */
	private boolean validateInputs(boolean showError, boolean focus) {
		return (validateInput(addressEt1, showError, focus) && validateInput(addressEt2, showError,
				focus) && validateInput(cityEt, showError, focus));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only the focused field, the one being edited, has its error updated; other fields keep
		// their marks.
		View view = getView().findFocus();
		if (view != null) {
			validateInput(view, true, false);
		}
		saveBtn.setVisibility((validateInputs(false, false)) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Displays each Locale by its country name rather than by toString, in both the closed spinner
	 * and the dropdown.
	 */
	private class CountryArrayAdapter extends ArrayAdapter<Locale> implements
			AdapterView.OnItemSelectedListener {

		public CountryArrayAdapter(Context context, ArrayList<Locale> localeList) {
			super(context, android.R.layout.simple_spinner_item, localeList);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated with no parent and reused through convertView afterwards.
				convertView = getActivity().getLayoutInflater().inflate(
						android.R.layout.simple_spinner_dropdown_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(getItem(position).getDisplayCountry());
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						android.R.layout.simple_spinner_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(getItem(position).getDisplayCountry());
			return convertView;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			countrySpinner.setSelection(position, true);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
