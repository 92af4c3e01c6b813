/*
 * Collects a post caption and the user's save and share choices, and hands them to a
 * CaptionDialogAdapter when the submit button is pressed. The host forwards window-focus changes
 * and back presses. In portrait a focus gain opens the keyboard, and the keyboard result receiver
 * then fits the caption box to the space left. In landscape the share panel is hidden instead.
 * Either path runs the social session checks once, guarded by sessionChecked, which survives
 * recreation. Each check disables its checkbox until an async reply re-enables it, and the account
 * observer re-enables Facebook after a session opens.
 */
package com.alvelio.viss.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.FacebookManager;
import com.alvelio.viss.account.SimplePlatformManager;
import com.alvelio.viss.account.SinaWeiboManager;
import com.alvelio.viss.account.TencentManager;
import com.alvelio.viss.commons.DeviceUtil;
import com.alvelio.viss.commons.DisplayUtil;
import com.alvelio.viss.commons.TextUtil;
import com.alvelio.viss.util.AppPreference;

import org.json.JSONObject;

public class CaptionFragment extends Fragment {

	/**
	 * Bundle keys: the session flag keeps recreated fragments from re-querying the platforms, and
	 * the input height restores the caption box size computed by layoutInputEditText.
	 */
	private static final String KEY_SESSION_CHECKED = "session_checked";
	private static final String KEY_INPUT_HEIGHT = "input_height";

	/**
	 * Receives the caption text and the four checkbox states read at the moment submit is tapped;
	 * only one adapter is held and onDestroy clears it.
	 */
	public interface CaptionDialogAdapter {
		public void onSubmit(String caption, boolean saveGallery,
				boolean shareFacebook, boolean shareSinaWeibo, 
				boolean shareTencent);
	}

	private EditText et;
	private CheckBox saveGalleryCb;
	private CheckBox facebookCb;
	private CheckBox sinaCb;
	private CheckBox tencentCb;
	/**
	 * Kept apart from the view so setGalleryButtonVisible can be called before onCreateView, which
	 * applies the stored value.
	 */
	private boolean galleryVisible = false;

	private CaptionDialogAdapter adapter;



	/**
	 * The Handler binds to the looper of the thread that creates the fragment, so results arrive
	 * there. Shown and unchanged-shown both count as shown, hidden and unchanged-hidden as hidden,
	 * and any other code is ignored.
	 */
	ResultReceiver keyboardResultReceiver = new ResultReceiver(new Handler()) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (resultCode == InputMethodManager.RESULT_SHOWN
					|| resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
				onKeyboardResult(true);
			} else if (resultCode == InputMethodManager.RESULT_HIDDEN
					|| resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
				onKeyboardResult(false);
			}
		}
	};

	/**
	 * Shown: waits 100 ms for the resized layout, then fits the caption box and hides the keyboard
	 * if the box was resized. Hidden: slides the share panel in.
	 */
	private void onKeyboardResult(boolean shown) {
		if (shown) {
			if (isAdded()) {
				getView().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The fragment can be detached during the delay, after which getView and
						// getActivity can no longer be used.
						if (!isAdded()) {
							return;
						}
						if (layoutInputEditText()) {
							DeviceUtil.hideKeyboard(et, getActivity(), null);
						}
						if (!sessionChecked) {
							checkSocialSessions();
						}
					}
				}, 100l);
			}
		} else {
			setSharePanelVisible(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(KEY_SESSION_CHECKED, sessionChecked);
		// Saves whatever height the params hold, either the value layoutInputEditText computed or
		// the layout's own value.
		if (et != null && et.getLayoutParams() != null)
			outState.putInt(KEY_INPUT_HEIGHT, et.getLayoutParams().height);
	}
	
	/**
	 * Becomes true only inside checkSocialSessions when a user profile exists, and is restored in
	 * onCreate.
	 */
	boolean sessionChecked = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			// Marks a recreation so onWindowFocusChanged does not reopen the keyboard on its own.
			hasSavedState = true;
			sessionChecked = savedInstanceState.getBoolean(KEY_SESSION_CHECKED);
		}
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View captionView = inflater.inflate(R.layout.caption_input_view, null);

		et = (EditText) captionView.findViewById(R.id.editTextCaption);
		saveGalleryCb = (CheckBox) captionView
				.findViewById(R.id.checkBoxSaveGallery);
		// Applies a visibility that may have been set before the view existed.
		saveGalleryCb.setVisibility(galleryVisible ? View.VISIBLE : View.GONE);

		captionView.findViewById(R.id.imageButtonTopic).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each of these three buttons inserts its marker at the caret of the
						// caption box.
						TextUtil.insertToEditTextInCurrentPosition(et, "#");
					}
				});
		captionView.findViewById(R.id.imageButtonPerson).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						TextUtil.insertToEditTextInCurrentPosition(et, "@");
					}
				});
		captionView.findViewById(R.id.imageButtonPrice).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						TextUtil.insertToEditTextInCurrentPosition(et, "$");
					}
				});

		facebookCb = (CheckBox) captionView
				.findViewById(R.id.checkBoxShareFacebook);
		facebookCb.setText(getString(R.string.share_to, "Facebook"));
		// The preference listener is attached only when Facebook is linked; unlinked platforms
		// have their checkbox removed from the layout.
		if (AccountManager.getInstance().getUserProfile().hasFacebook()) {
			facebookCb
					.setOnCheckedChangeListener(new FacebookCheckedChangedListener());
		} else {
			facebookCb.setVisibility(View.GONE);
		}

		sinaCb = (CheckBox) captionView.findViewById(R.id.CheckBoxShareSinaWeibo);
		sinaCb.setText(getString(R.string.share_to,
				getString(R.string.sina_weibo)));
		if (AccountManager.getInstance().getUserProfile().hasSinaWeibo()) {
			// Starts unchecked; checkSinaSession enables and checks it only after the platform
			// replies.
			sinaCb.setChecked(false);
		} else {
			sinaCb.setVisibility(View.GONE);
		}

		tencentCb = (CheckBox) captionView.findViewById(R.id.CheckBoxTencent);
		tencentCb.setText(getString(R.string.share_to,
				getString(R.string.tencent)));

		if (AccountManager.getInstance().getUserProfile().hasTencent()) {
			tencentCb.setChecked(false);
		} else {
			tencentCb.setVisibility(View.GONE);
		}

		Button submitBtn = (Button) captionView.findViewById(R.id.buttonSubmit);
		submitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads every checkbox, including hidden ones, and hides the keyboard before
				// handing off; without an adapter the tap does nothing else.
				String caption = et.getText().toString();
				boolean saveGallery = saveGalleryCb.isChecked();

				boolean shareFacebook = facebookCb.isChecked();
				boolean shareSina = sinaCb.isChecked();
				boolean shareTencent = tencentCb.isChecked();

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

				if (adapter != null) {
					adapter.onSubmit(caption, saveGallery, shareFacebook,
							shareSina, shareTencent);
				}
			}
		});

		ImageButton shareIb = (ImageButton) captionView
				.findViewById(R.id.imageButtonShare);
		shareIb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When hideKeyboard returns false, the panel is shown directly instead of waiting
				// for a hidden result from the receiver.
				if (!DeviceUtil.hideKeyboard(et, getActivity(),
						keyboardResultReceiver)) {
					onKeyboardResult(false);
				}
				if (DisplayUtil.getOrientationByScreenAspectRatio(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
					// In landscape the mask covers the screen so that tapping outside the panel
					// closes it.
					maskView.setVisibility(View.VISIBLE);
				}
			}
		});

		sharePanelView = captionView.findViewById(R.id.SharePanel);

		// The container is kept so that before API 11 the panel can be re-added after being
		// removed.
		sharePanelContainer = (ViewGroup) sharePanelView.getParent();

		maskView = captionView.findViewById(R.id.Mask);
		if (maskView != null) {
			// Tapping the mask removes it and slides the panel away.
			maskView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					maskView.setVisibility(View.GONE);
					setSharePanelVisible(false);
				}
			});
		}
		return captionView;
	}

	boolean hasSavedState = false;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Paired with deleteObserver in onDestroy.
		AccountManager.getInstance().addObserver(observer);
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_INPUT_HEIGHT)) {
				// Puts back the height saved in onSaveInstanceState.
				et.getLayoutParams().height = savedInstanceState.getInt(KEY_INPUT_HEIGHT);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Drops focus and closes the keyboard while the caption box is still attached.
		et.clearFocus();
		DeviceUtil.hideKeyboard(et, getActivity(), null);
		super.onDestroyView();
	}

	AccountManager.AccountStateObserver observer = new AccountManager.AccountStateObserver() {

		// Restore the Facebook checkbox once the Facebook session is opened
		@Override
		public void onAccountStateChange(JSONObject user) {
			AccountManager.AccountState state = AccountManager.getInstance()
					.getState();
			// Only the session-opened state matters here. The checkbox takes the stored
			// post-to-Facebook preference (default true) and is re-enabled after
			// checkFacebookPreference disabled it.
			if (state == AccountManager.AccountState.AccountStateFacebookSessionOpened) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				facebookCb.setChecked(prefs.getBoolean(
						getString(R.string.pref_post_to_fb), true));
				facebookCb.setEnabled(true);
			}
		}
	};

	private void checkFacebookPreference() {
		// The box stays unchecked and disabled until the Graph "me" request answers.
		facebookCb.setChecked(false);
		facebookCb.setEnabled(false);
		if (AccountManager.getInstance().getUserProfile().hasFacebook()) {
			if (Session.getActiveSession() != null
					&& Session.getActiveSession().isOpened()) {
				Request.executeMeRequestAsync(
						Session.getActiveSession(),
						new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								// Only an error classified as session expiry takes the invalid
								// path; any other response re-enables the box.
								if (FacebookManager.isSessionExpired(response
										.getError())) {
									onFacebookSessionInvalid();
								} else {
									if (isAdded()) {
										SharedPreferences prefs = PreferenceManager
												.getDefaultSharedPreferences(getActivity());
										facebookCb.setChecked(prefs.getBoolean(
												getString(R.string.pref_post_to_fb),
												true));
										facebookCb.setEnabled(true);
									}
								}
							}
						});
			} else {
				onFacebookSessionInvalid();
			}

		}
	}

	private void onFacebookSessionInvalid() {
		// Prompts only when the app preference allows. Confirming starts a Facebook login, and the
		// observer re-enables the box once AccountManager reports the session opened.
		if (AppPreference.shouldPromptReconnectSocialPlatform(getActivity())) {
			SimplePlatformManager.showSessionExpiredAlert(getActivity(),
					AccountManager.SocialPlatform.SocialPlatformFacebook,
					new Runnable() {

						@Override
						public void run() {
							AccountManager.getInstance().loginByFacebook(
									getActivity());
						}
					});
		}
	}

	private void checkSinaSession() {
		// The reply object is ignored: any callback checks and enables the box, and with no
		// callback it stays disabled.
		sinaCb.setChecked(false);
		sinaCb.setEnabled(false);
		if (AccountManager.getInstance().getUserProfile().hasSinaWeibo()) {
			SinaWeiboManager.getInstance().requestMe(getActivity(),
					new SimplePlatformManager.RequestCallback() {

						@Override
						public void onReturn(JSONObject object) {
							if (isAdded()) {
								sinaCb.setChecked(true);
								sinaCb.setEnabled(true);
							}
						}
					});
		}
	}

	private void checkTencentSession() {
		// Same pattern as the Sina check, using a user-info request instead.
		tencentCb.setChecked(false);
		tencentCb.setEnabled(false);
		if (AccountManager.getInstance().getUserProfile().hasTencent()) {
			TencentManager.getInstance().requestUserInfo(getActivity(),
					new SimplePlatformManager.RequestCallback() {

						@Override
						public void onReturn(JSONObject result) {
							if (isAdded()) {
								tencentCb.setChecked(true);
								tencentCb.setEnabled(true);
							}
						}

					});
		}
	}

	/**
	 * Blocks checking Facebook while the stored preference is off: it unchecks the box and offers
	 * a dialog. The dialog is built once, when onCreateView creates the listener, using the
	 * activity current at that time.
	 */
	private class FacebookCheckedChangedListener implements
			CompoundButton.OnCheckedChangeListener {

		AlertDialog alert = new AlertDialog.Builder(getActivity())
				.setTitle("Post To Facebook is disabled").setMessage("Enable it?")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(getActivity());
						Editor editor = prefs.edit();
						editor.putBoolean(
								getString(R.string.pref_post_to_fb), true);
						editor.commit();

						// Re-checking runs onCheckedChanged again, but the preference is now true,
						// so the dialog does not reappear.
						facebookCb.setChecked(true);
					}
				})
				.setNegativeButton(R.string.no, null)
				.create();

		@Override
		public void onCheckedChanged(CompoundButton btn,
				boolean isChecked) {
			if (isChecked) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				boolean postToFb = prefs.getBoolean(
						getString(R.string.pref_post_to_fb), true);

				if (!postToFb) {
					btn.setChecked(false);
					alert.show();
				}
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the adapter so that no submit reaches a host that is gone.
		adapter = null;
		AccountManager.getInstance().deleteObserver(observer);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resize mode shrinks the fragment's view when the keyboard opens, and layoutInputEditText
		// detects that shrinkage.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	public void setGalleryButtonVisible(boolean visible) {
		galleryVisible = visible;
		if (isAdded()) {
			saveGalleryCb.setVisibility(galleryVisible ? View.VISIBLE
					: View.GONE);
		}
	}

	public void setAdapter(CaptionDialogAdapter captionAdapter) {
		this.adapter = captionAdapter;
	}

	/**
	 * When the window gains focus, shows the soft keyboard in portrait or
	 * hides the share panel in landscape.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		// Portrait leaves the session check to the keyboard receiver. Landscape hides the panel
		// with no animation and checks sessions here.
		if (hasFocus) {
			getView().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (DisplayUtil
							.getOrientationByScreenAspectRatio(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
						if (!hasSavedState)
							DeviceUtil.showKeyboard(getActivity().getCurrentFocus(), getActivity(), 
									keyboardResultReceiver);						
					} else {
						setSharePanelVisible(false, false);
						if (!sessionChecked) {
							checkSocialSessions();
						}			
					}
				}
			}, 100l);
		}
	}

	private void checkSocialSessions() {
		// With no profile the flag stays false, so a later trigger tries again.
		if (AccountManager.getInstance().getUserProfile() != null) {
			sessionChecked = true;
			checkFacebookPreference();
			checkSinaSession();
			checkTencentSession();
		}
	}

	/**
	 * Holds the last requested state, set after the animation starts. The pre-API-11 end listener
	 * reads it, so a show requested mid-hide keeps the panel attached.
	 */
	boolean shareMenuVisible = false;
	private View sharePanelView;
	private ViewGroup sharePanelContainer;
	private View maskView;

	private void setSharePanelVisible(boolean visible) {
		setSharePanelVisible(visible, true);
	}

	private void setSharePanelVisible(boolean visible, boolean animated) {
		// The hidden position is half the panel height down, e.g. a 200 px panel ends at
		// translationY 100. An unmeasured panel (height 0) gets offset 0.
		ObjectAnimator animator = ObjectAnimator.ofFloat(sharePanelView,
				"translationY", visible ? 0 : sharePanelView.getHeight() / 2);

		// Before API 11 the panel is attached while shown and detached once hidden
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (visible && sharePanelView.getParent() == null) {
				sharePanelContainer.addView(sharePanelView,
						sharePanelView.getLayoutParams());
				// A re-attached panel is first jumped to the hidden offset with a zero-length
				// animation so that it slides up from there.
				ObjectAnimator.ofFloat(sharePanelView, "translationY",
						sharePanelView.getHeight() / 2).setDuration(0l)
						.start();
			}
			
			animator.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (!shareMenuVisible && sharePanelView.getParent() != null) {
						sharePanelContainer.removeView(sharePanelView);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

			});
		}
		// A non-animated call still runs the animator, only with zero duration, so the same end
		// logic applies.
		if (!animated)
			animator.setDuration(0l);
		animator.start();
		shareMenuVisible = visible;	
	}

	public boolean onBackPressed() {
		boolean handled = false;
		// Consumes back only in landscape with the panel shown; otherwise returns false so the
		// host handles it.
		if (DisplayUtil.getOrientationByScreenAspectRatio(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
			if (shareMenuVisible) {
				setSharePanelVisible(false);
				maskView.setVisibility(View.GONE);
				handled = true;
			}
		}
		return handled;
	}
	
	private boolean layoutInputEditText() {
		boolean laidOut = true;
		int viewHeight = getView().getHeight();
		int[] locationView = new int[2];
		getView().getLocationInWindow(locationView);
		int offsetY = locationView[1];
		
		// Resizes only when the view is shorter than the display below its top, i.e. the keyboard
		// took space. Example: display 1280 and view top 80 give 1200, and view height 600 is
		// less, so it resizes. With the caption box top at 200 (120 below the view top) and a 60
		// px hash panel, the height becomes 600 − 120 − 60 = 420.
		if (viewHeight < DisplayUtil.getDisplayHeight(getActivity()) - offsetY) {
			int[] location = new int[2];
			et.getLocationInWindow(location);
			int panelHeight = getView().findViewById(R.id.HashButtonPanel).getHeight();
			android.view.ViewGroup.LayoutParams params = et.getLayoutParams();
			params.height = viewHeight - (location[1] - offsetY)
					- panelHeight;
		} else {
			// An unshrunk view leaves the height untouched and reports false, so the caller does
			// not hide the keyboard.
			laidOut = false;
		}
		
		return laidOut;
	}
}
