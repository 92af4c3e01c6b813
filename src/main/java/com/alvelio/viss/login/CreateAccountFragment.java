/*
 * Runs in three steps. onCreate parses the profile argument, finds the sign-up source, prepares
 * the progress dialog and subscribes to AccountManager state changes. onCreateView fills the form
 * from that profile, and the button checks the fields before calling AccountManager.register. The
 * reply comes back only through the observer, which finishes the login on success or hides the
 * progress on failure. onDestroy removes the observer again.
 */
package com.alvelio.viss.login;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.AccountManager.AccountStateObserver;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up form shown after a login found no account. The "profile" argument is the JSON text the
 * login sent: {"email","password"} for an email login, or {"<source>":{user info}} for a social
 * one. The form is filled from it, and submitting registers the account with AccountManager; once
 * the account is created the login activity finishes.
 */
public class CreateAccountFragment extends Fragment {
	private static final String SOURCE_EMAIL = "email";
	// the same rule as the login form's password
	private static final Pattern passwordPattern = Pattern.compile("\\w{8,}");

	private EditText emailEt;
	private EditText passwordEt;
	private EditText firstNameEt;
	private EditText lastNameEt;

	private JSONObject profile = new JSONObject();
	/**
	 * Stays "email" unless the profile holds a nested object; the form and the request branch on
	 * it.
	 */
	private String source = SOURCE_EMAIL;
	/**
	 * Stays empty for an email login, so the name fields start blank.
	 */
	private JSONObject userInfo = new JSONObject();

	private ProgressDialog progress;
	private AccountStateObserver observer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null && args.getString("profile") != null) {
			try {
				profile = new JSONObject(args.getString("profile"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// a social profile holds one object, keyed by the platform name
		for (Iterator<String> iterator = profile.keys(); iterator.hasNext();) {
			String key = iterator.next();
			// For {"facebook":{...}} source becomes "facebook"; if several keys hold objects, the
			// last one the iterator yields wins.
			if (profile.opt(key) instanceof JSONObject) {
				source = key;
				userInfo = profile.optJSONObject(key);
			}
		}

		progress = new ProgressDialog(getActivity());
		progress.setMessage(getString(R.string.loading_message));
		// A touch outside the dialog does not close it while the request runs.
		progress.setCanceledOnTouchOutside(false);

		observer = new AccountStateObserver() {
			@Override
			public void onAccountStateChange(JSONObject json) {
				// The observer can fire after the fragment is detached, when getActivity() would
				// be null.
				if (isAdded() == false) {
					return;
				}
				switch (AccountManager.getInstance().getState()) {
				// The cast requires the host activity to be LoginActivity.
				case AccountStateCreated:
					((LoginActivity) getActivity()).onLoginFinish();
					break;
				case AccountStateCreationFailed:
					// AccountService has already shown the failure toast
					progress.dismiss();
					break;
				default:
				}
			}
		};
		// Paired with deleteObserver in onDestroy; otherwise the manager would keep calling a
		// destroyed fragment.
		AccountManager.getInstance().addObserver(observer);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_account_fragment, container, false);
		emailEt = (EditText) view.findViewById(R.id.editTextEmail);
		passwordEt = (EditText) view.findViewById(R.id.editTextPassword);
		firstNameEt = (EditText) view.findViewById(R.id.editTextFirstName);
		lastNameEt = (EditText) view.findViewById(R.id.editTextLastName);

		if (SOURCE_EMAIL.equals(source)) {
			emailEt.setText(profile.optString("email"));
			passwordEt.setText(profile.optString("password"));
		} else {
			// a social account signs in through its platform and needs no password
			emailEt.setText(userInfo.optString("email"));
			passwordEt.setVisibility(View.GONE);
		}
		// A profile with only "name" puts the whole name in the first-name field and leaves the
		// last name empty for the user.
		firstNameEt.setText(userInfo.optString("first_name", userInfo.optString("name")));
		lastNameEt.setText(userInfo.optString("last_name"));

		Button createButton = (Button) view.findViewById(R.id.buttonCreateAccount);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCreateAccountClicked();
			}
		});
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed here too, since the login activity finishing on success destroys the fragment
		// while the dialog shows.
		if (progress != null) {
			progress.dismiss();
		}
		AccountManager.getInstance().deleteObserver(observer);
	}

	private void onCreateAccountClicked() {
		String email = emailEt.getText().toString().trim();
		String password = passwordEt.getText().toString();
		String firstName = firstNameEt.getText().toString().trim();
		String lastName = lastNameEt.getText().toString().trim();

		// Every check runs so each bad field gets its error; they go from last name up to email,
		// so the last failing one, nearest the email field, ends with focus.
		boolean valid = true;
		if (lastName.length() == 0) {
			lastNameEt.setError(getString(R.string.error_required));
			lastNameEt.requestFocus();
			valid = false;
		}
		if (firstName.length() == 0) {
			firstNameEt.setError(getString(R.string.error_required));
			firstNameEt.requestFocus();
			valid = false;
		}
		// Social sign-ups hide the password field and skip this check; \w{8,} takes "abc12345" but
		// rejects seven characters or any space or punctuation.
		if (SOURCE_EMAIL.equals(source) && !passwordPattern.matcher(password).matches()) {
			passwordEt.setError(getString(R.string.error_invalid_password));
			passwordEt.requestFocus();
			valid = false;
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emailEt.setError(getString(R.string.error_invalid_email_address));
			emailEt.requestFocus();
			valid = false;
		}
		if (!valid) {
			return;
		}

		JSONObject fields = new JSONObject();
		try {
			fields.put("email", email);
			fields.put("first_name", firstName);
			fields.put("last_name", lastName);
			if (SOURCE_EMAIL.equals(source)) {
				// Only an email account sends a password.
				fields.put("password", password);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		progress.show();
		// Returns at once; the outcome arrives in the observer, which closes the dialog on
		// failure.
		AccountManager.getInstance().register(source, getActivity(), fields, userInfo);
	}
}
