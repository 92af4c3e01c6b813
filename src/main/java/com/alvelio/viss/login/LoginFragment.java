/*
 * Drives the login screen, where the user signs in through one of three social platforms or with
 * an email and password, switching between a social layout and an email layout. Button handlers
 * start a login on the AccountManager singleton and log an analytics event. Results come back
 * later through an AccountStateObserver that is registered in onCreate and removed in onDestroy.
 * Depending on the state, it finishes login, opens account creation, shows errors or dismisses the
 * shared progress dialog. The layout mode is kept in a field and saved by ordinal across
 * recreation.
 */
package com.alvelio.viss.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.alvelio.viss.AppData;
import com.alvelio.viss.R;
import com.alvelio.viss.SurveyActivity;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.AccountManager.AccountStateObserver;
import com.alvelio.viss.account.AccountManager.SocialPlatform;
import com.alvelio.viss.account.SinaWeiboManager;
import com.alvelio.viss.commons.DeviceUtil;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.ServiceRequest;
import com.alvelio.viss.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host activity is expected to be a LoginActivity, since the observer and survey task cast
 * getActivity() to it.
 */
public class LoginFragment extends Fragment {
    private EditText emailEt;
    private EditText passwordEt;
    
    private View facebookPanel;
    private View emailPanel;
    private Button emailBtn;
    private TextView forgetPwTv;
    
    private SocialPlatform platform;
    private ProgressDialog progress;
    
    /**
     * Requires at least eight word characters (letters, digits, underscore) over the whole input,
     * because matches() is used: "abc12345" passes, "abc123" is too short and "abc 1234" fails on
     * the space.
     */
    private static final Pattern passwordPattern = Pattern.compile("\\w{8,}");
    /**
     * Starts as SOCIAL; onCreate may overwrite it from saved state before onCreateView applies it
     * to the views.
     */
    private LayoutMode layoutMode = LayoutMode.SOCIAL;
    private AccountStateObserver observer;
    
    /**
     * Saved and restored by ordinal, so reordering these constants would change what a saved value
     * restores to.
     */
    private enum LayoutMode {SOCIAL, Email};

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		// One dialog per fragment is shared by every login path. The observer dismisses it on
		// no-account, failure and cancel, and onDestroy dismisses it too.
		progress = new ProgressDialog(getActivity());
        progress.setMessage(getString(R.string.loading_message));
        progress.setCanceledOnTouchOutside(false);
        
        observer = new AccountStateObserver() {
			@Override
			public void onAccountStateChange(JSONObject json) {
				// The callback can arrive after the fragment is detached, when getActivity() and
				// the views are no longer usable, so it returns early.
				if (isAdded() == false) {
					return;
				}
								
				// The outcome is read from the singleton's current state; the json argument only
				// carries extra detail.
				switch (AccountManager.getInstance().getState()) {
				case AccountStateCreated:
					((LoginActivity)getActivity()).onLoginFinish();
					break;
				case AccountStateNoAccount:
					// Clears the typed password before leaving for account creation, passing along
					// the profile string found under the "json" key.
					passwordEt.setText("");
					if (progress != null) {
						progress.dismiss();
					}
					startCreateAccount(json.optString("json"));
					break;
				case AccountStateCreationFailed:
					// Social failures get a generic toast. Email failures parse the "data" field
					// into an object for field-level errors; if parsing throws, data stays null
					// and onEmailLoginFailed changes nothing.
					switch (getLayoutMode()) {
					case SOCIAL:
						Toast.makeText(getActivity(), R.string.error_login_failed, Toast.LENGTH_SHORT).show();
						break;
					case Email:
						JSONObject data = null;
						String dataStr = json.optString("data");
						if (dataStr != null) {
							try {
								data = new JSONObject(dataStr);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						onEmailLoginFailed(data);
						break;
					}
					if (progress != null) {
						progress.dismiss();
					}
					break;
				case AccountStateCanceled:
					if (progress != null) {
						progress.dismiss();
					}
					break;
				default:
				}
			}
        };
        AccountManager.getInstance().addObserver(observer);
		
        // Fires when the back stack empties, for example after Back pops the empty entry pushed by
        // setLayoutMode(Email), and returns the screen to the social layout.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener(){
		    public void onBackStackChanged(){
		        if (getFragmentManager().getBackStackEntryCount() == 0){
		           onBackPressed();
		        }
		    }
		});
        
        if (savedInstanceState != null) {
        	// getInt falls back to 0 when the key is absent, which maps to SOCIAL.
        	layoutMode = LayoutMode.values()[savedInstanceState.getInt("LayoutMode")];
        }
        
        // Any Sina Weibo session is logged out every time this fragment is created.
        SinaWeiboManager.getInstance().logout(getActivity());
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.login_fragment, null);
		
		ImageButton facebookImageBtn = (ImageButton)mainView.findViewById(R.id.imageButtonFacebook);
		facebookImageBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown before the login call; the observer's callbacks dismiss it
				// for the no-account, failure and cancel outcomes.
				if (progress != null) {
		        	progress.show();
		        }
				if (getActivity() != null) {
					onFacebookButtonClick(v);
				}
			}
		});
		
		ImageButton sinaWeiboImageBtn = (ImageButton)mainView.findViewById(R.id.ImageButtonSinaWeibo);		
		sinaWeiboImageBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				if (progress != null) {
		        	progress.show();
		        }
				if (getActivity() != null) {
					onSinaButtonClick(v);
				}
			}
		});
		
		ImageButton tencentImageBtn = (ImageButton)mainView.findViewById(R.id.ImageButtonTencent);
		
		tencentImageBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (progress != null) {
		        	progress.show();
		        }
				if (getActivity() != null) {
					onTencentButtonClick(v);
				}
			}
		});
		
		emailBtn = (Button)mainView.findViewById(R.id.buttonEmail);
		emailBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setLayoutMode(LayoutMode.Email);
				emailEt.requestFocus();
			}
		});
		
		emailPanel = mainView.findViewById(R.id.EmailPanel);
		emailEt = (EditText)emailPanel.findViewById(R.id.editTextEmail);
		passwordEt = (EditText)emailPanel.findViewById(R.id.editTextPassword);
		passwordEt.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Because && binds tighter than ||, this means SEARCH, or DONE, or a key-down of
				// ENTER. A hardware Enter with no IME action therefore also submits, and returning
				// true consumes the event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && event.getAction() == KeyEvent.ACTION_DOWN) &&
						(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					onLoginButtonClicked();
					return true;
				}
				
				return false;
			}
		});
		
		forgetPwTv = (TextView)mainView.findViewById(R.id.textViewForgotPassword);
		// OR-ing adds underlining while keeping the view's existing paint flags.
		forgetPwTv.setPaintFlags(forgetPwTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		forgetPwTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// A mailto URI with ACTION_SENDTO targets email apps, with the support address and
				// a subject prefilled.
				Uri uri = Uri.parse(String.format("mailto:%s", AppData.getSupportEmail()));
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.forget_password));
				if (Util.canHandleIntent(v.getContext(), intent)) {
					startActivity(intent);
				}
				else {
                    // With no app to handle the intent, the address is shown in a dialog instead,
                    // linkified so a tap can still open it.
                    TextView tv = new TextView(v.getContext());
		            SpannableString s = new SpannableString(String.format(getActivity().getString(R.string.email_to), AppData.getSupportEmail()));
		            Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
		            tv.setText(s);
		            tv.setMovementMethod(LinkMovementMethod.getInstance());
                    AlertDialog d = new AlertDialog.Builder(v.getContext())
                    .setIcon(android.R.drawable.ic_dialog_email)
                    .setTitle("Password Recovery")
                    .setMessage(s)
                    .setNegativeButton(R.string.ok, null)
                    .create();
                    d.show();
                    ((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		});
		
		facebookPanel = mainView.findViewById(R.id.FacebookPanel);
		
		Button loginButton = (Button)emailPanel.findViewById(R.id.buttonLogin);
	    loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginButtonClicked();
			}
	    });
	    
	    // Restores email mode by setting views directly. setLayoutMode would be a no-op here
	    // because the field already equals Email, and it would also push a second back stack
	    // entry.
	    if (layoutMode == LayoutMode.Email) {
	    	emailPanel.setVisibility(View.VISIBLE);
	    	forgetPwTv.setVisibility(View.VISIBLE);
	    	facebookPanel.setVisibility(View.GONE);
	    	emailBtn.setVisibility(View.GONE);
	    }
		
		return mainView;
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back by ordinal in onCreate.
		outState.putInt("LayoutMode", getLayoutMode().ordinal());
	}
    
	@Override
    public void onDestroy() {
		super.onDestroy();
        
        if (progress != null) {
        	progress.dismiss();
        }

		// Unregistering stops the singleton from calling into a destroyed fragment.
		AccountManager.getInstance().deleteObserver(observer);
    }
	
	private void onLoginButtonClicked() {
		String email = emailEt.getText().toString();
		String password = passwordEt.getText().toString();
		// Submits only when both fields pass; the validator marks each bad field with an error.
		if (validateEmailAndPassword(emailEt, passwordEt)) {
			onLoginByEmail(email, password);
		}
	}
	
	private void onLoginByEmail(String email, String password) {
		// Progress stays up until the observer reports an outcome.
		progress.show();
		DeviceUtil.hideKeyboard(emailEt, getActivity(), null);
		DeviceUtil.hideKeyboard(passwordEt, getActivity(), null);
		AccountManager.getInstance().loginByEmail(getActivity(), email, password);
		Map<String, String> map = new HashMap<String, String>();
		map.put("Platform", "email");
		Analytics.logEvent("Login", map, false);
	}
	
	/**
	 * Both checks always run so both fields can show errors. The email check runs second, so when
	 * both are invalid the email field ends up focused.
	 */
	private boolean validateEmailAndPassword(TextView emailTv, TextView passwordTv) {
		boolean valid = true;
		
		if (passwordPattern.matcher(passwordTv.getText()).matches() == false) {
			passwordTv.setError(getString(R.string.error_invalid_password));
			valid = false;
			passwordTv.requestFocus();
		}
		if (Patterns.EMAIL_ADDRESS.matcher(emailTv.getText()).matches() == false) {
			emailTv.setError(getString(R.string.error_invalid_email_address));
			valid = false;
			emailTv.requestFocus();
		}
		
		return valid;
	}
	
	private LayoutMode getLayoutMode() {
		return layoutMode;
	}
	
	private void setLayoutMode(LayoutMode mode) {
		// Returns early when the mode is unchanged, so the password is not cleared and no extra
		// back stack entry is pushed.
		if (getLayoutMode() != mode) {
			layoutMode = mode;
			switch (mode) {
			case SOCIAL:
				emailPanel.setVisibility(View.GONE);
		    	forgetPwTv.setVisibility(View.GONE);
				facebookPanel.setVisibility(View.VISIBLE);
				emailBtn.setVisibility(View.VISIBLE);
				break;
			case Email:
				emailPanel.setVisibility(View.VISIBLE);			
		    	forgetPwTv.setVisibility(View.VISIBLE);	    	
		    	facebookPanel.setVisibility(View.GONE);	    	
		    	emailBtn.setVisibility(View.GONE);
		    	// Empty back stack entry so that the back key returns to the social layout
		    	getFragmentManager().beginTransaction().addToBackStack(null).commit();
				break;
			}
			// Clears the password on every real switch, in either direction.
			passwordEt.setText("");
		}
	}

	/**
	 * Switches back to the social layout and returns true only from email mode; otherwise it
	 * returns false so the caller can handle Back itself. Also reached from the back stack
	 * listener once the email entry is popped.
	 */
	public final boolean onBackPressed() {
		boolean handled = false;
		if (getLayoutMode() == LayoutMode.Email) {
			setLayoutMode(LayoutMode.SOCIAL);
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Replaces the container with CreateAccountFragment, carrying the profile string as an
	 * argument, and adds it to the back stack so Back returns here. commitAllowingStateLoss lets
	 * the observer commit even after state is saved, at the cost that the transaction may be lost
	 * on restore.
	 */
	private void startCreateAccount(String jsonStr) {
		CreateAccountFragment createAccountFrag = new CreateAccountFragment();
		Bundle args = new Bundle();
		args.putString("profile", jsonStr);
		createAccountFrag.setArguments(args);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.Fragment, createAccountFrag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
		Toast.makeText(getActivity(), R.string.create_new_account, Toast.LENGTH_LONG).show();
	}
	
	private void checkSurveyExists() {
		SurveyExistsTask surveyExistsTask = new SurveyExistsTask();
		surveyExistsTask.execute();
	}
	
	void onFacebookButtonClick(View v) {
		// Records the chosen platform, then asks AccountManager to run that platform's login; the
		// outcome arrives through the observer.
		platform = SocialPlatform.SocialPlatformFacebook;
		AccountManager.getInstance().loginBySocialPlatform(getActivity(), SocialPlatform.SocialPlatformFacebook);
		Map<String, String> map = new HashMap<String, String>();
		map.put("Platform", "facebook");
		Analytics.logEvent("Login", map, true);
	}
	
	void onSinaButtonClick(View v) {
		platform = SocialPlatform.SocialPlatformSinaWeibo;		
		AccountManager.getInstance().loginBySocialPlatform(getActivity(), SocialPlatform.SocialPlatformSinaWeibo);
		Map<String, String> map = new HashMap<String, String>();
		map.put("Platform", "sina_weibo");
		Analytics.logEvent("Login", map, true);
	}
	
	void onTencentButtonClick(View v) {
		platform = SocialPlatform.SocialPlatformTencent;		
		AccountManager.getInstance().loginBySocialPlatform(getActivity(), SocialPlatform.SocialPlatformTencent);
		Map<String, String> map = new HashMap<String, String>();
		map.put("Platform", "tencent");
		Analytics.logEvent("Login", map, true);
	}
	
	private void onEmailLoginFailed(JSONObject data) {
		if (data != null) {
			passwordEt.setText("");
			// Error code -2 means the email belongs to an account of another sign-in type and is
			// flagged on the email field. Any other value, including a missing key (optInt gives
			// 0), is shown as a wrong password.
			if (data.optInt("error") == -2) {
				emailEt.setError(getString(R.string.error_using_email_to_login_facebook_account));
				emailEt.requestFocus();
			}
			else {
				passwordEt.setError(getString(R.string.error_incorrect_passowrd));
				passwordEt.requestFocus();
			}
		}
	}
	
	/**
	 * surveyExists runs off the main thread. onPostExecute runs on the main thread: true opens
	 * SurveyActivity and finishes the host, false calls onLoginFinish.
	 */
	private class SurveyExistsTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return ServiceRequest.surveyExists();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Intent intent = new Intent(getActivity(), SurveyActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
			else {
				((LoginActivity)getActivity()).onLoginFinish();
			}
		}
	}
}
