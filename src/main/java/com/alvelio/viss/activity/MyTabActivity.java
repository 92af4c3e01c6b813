/*
 * Builds a tab screen whose tabs each host a child activity, using a layout that a subclass
 * supplies and a tab list that a subclass returns from getMyTabList. onCreate sets up the window,
 * then a LocalActivityManager, then the TabHost, so each later lifecycle callback can forward to
 * the child activities. The pause time goes in leftTime and is kept across recreation. When a
 * resume comes five minutes or more after the last pause, SplashAdActivity starts, and the static
 * isreturn flag it shares with that screen lets one following resume skip the ad. An account
 * observer rebuilds the options menu while the activity lives.
 */
package com.alvelio.viss.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.FacebookManager;
import com.alvelio.viss.helper.NotificationManager;
import com.alvelio.viss.helper.UserMenuHelper;
import com.alvelio.viss.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public abstract class MyTabActivity extends FragmentActivity {
	public TabHost tabHost;
	/**
	 * Layout resource from the subclass constructor; it must contain a TabHost with id
	 * android.R.id.tabhost, since onCreate looks it up by that id.
	 */
	private int tabLayout;
	private LocalActivityManager localActivityManager;
	/**
	 * Maps each tab tag (its 1-based position in the tab list, as a string) to its indicator view,
	 * so the change listener can clear the previous tab's background.
	 */
	private Map<String, TabView> tabViewMap = new HashMap<String, TabView>();
	private String tabViewTagPrev = null;
	private static String TAG_NAME = MyTabActivity.class.getSimpleName();
	private String title = null;
	private String message = null;
	private String url = null;
	/**
	 * Wall-clock milliseconds of the last onPause; 0 until the first pause.
	 */
	private long leftTime = 0;
	private static final String KEY_LEFT_TIME = "left_time";
	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	public static final long DEFAULT_TIME =5*60*1000;
	public static long timeLeave;
	public List<MyTab> myTabList;
	/**
	 * Shared with SplashAdActivity, which sets it to false when its ad is closed or leaves the
	 * app.
	 */
	public static  boolean isreturn = true;
	private UserMenuHelper userHelper = new UserMenuHelper();
	Button back;
	ImageView login;
	TextView righttitle;
	
	protected UserMenuHelper getUserMenuHelper() {
		return userHelper;
	}

	public MyTabActivity(int layout) {
		this.tabLayout = layout;
	}

	/**
	 * Called once, from initTabHost during onCreate; list order sets the tab tags.
	 */
	public abstract List<MyTab> getMyTabList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isTablet = Util.isTabletDevice(this);

		// Disable orientation feature only in phone.
		// Enable orientation feature in phablet.
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		

		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(tabLayout);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// singleMode false lets several child activities stay alive at once; dispatchCreate hands
		// them the saved state.
		localActivityManager = new LocalActivityManager(this, false);
		localActivityManager.dispatchCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Keeps the real leave time across recreation, so a rotation does not count as a fresh
			// return.
			leftTime = savedInstanceState.getLong(KEY_LEFT_TIME);
		}
		initTabHost();
		initMenu();

		FacebookManager.getInstance().openCachedSession(this);
		// Removed again in onDestroy.
		AccountManager.getInstance().addObserver(accountObserver);
		

	}
	
	private void initMenu() {
		userHelper.onActivityCreated(this);
	}
	

	/**
	 * Only account creation or removal refreshes the menu; invalidateOptionsMenu exists only from
	 * Honeycomb on, so older devices skip it.
	 */
	AccountManager.AccountStateObserver accountObserver = new AccountManager.AccountStateObserver() {
		@Override
		@SuppressLint("NewApi")
		public void onAccountStateChange(JSONObject user) {
			switch (AccountManager.getInstance().getState()) {
			case AccountStateCreated:
			case AccountStateRemoved:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					invalidateOptionsMenu();
				}
				break;
			}

		}

	};

	private void initTabHost() {
		// Setup with the activity manager is needed before adding tabs whose content is an Intent.
		tabHost.setup(localActivityManager);
		int index = 0;
		String defaultTag = null;
		myTabList = getMyTabList();

		for (MyTab myTab : myTabList) {
			// Counts every MyTab, hidden ones too, so tags can skip: a list of shown, hidden,
			// shown tabs gives tags "1" and "3".
			index++;

			if (myTab.showTabWidget) {
				String tag = Integer.toString(index);
				TabView view = new TabView(this, myTab.icon, myTab.label);
				view.setPadding(10, 10, 10, 10);
				TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(view)
						.setContent(new Intent(this, myTab.activity));
				tabViewMap.put(tag, view);

				if (tabSpec != null) {
					tabHost.addTab(tabSpec);
				}

				// Remembers the first shown tab's tag.
				if (defaultTag == null) {
					defaultTag = tag;
				}
			}

		}

		listener = new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				Log.d(TAG_NAME, "change tab: id=" + tabId + ", prevId="
						+ tabViewTagPrev);
				// The tag is parsed as an int, which works because every tag here comes from
				// Integer.toString; all tags take the default branch.
				switch (Integer.parseInt(tabId)) {
				default:
					if (tabViewTagPrev != null) {
						TabView tvPrev = tabViewMap.get(tabViewTagPrev);
						if (tvPrev != null) {
							tvPrev.setBackgroundDrawable(null);
						}
					}

					tabViewTagPrev = tabId;
					break;
				}
			}
		};
		tabHost.setOnTabChangedListener(listener);
		// Called by hand with "1" to start the previous-tag state; if no tab is shown,
		// tabViewTagPrev stays "1".
		listener.onTabChanged("1");

		if (defaultTag != null) {
			// Overrides that start with the first shown tag, e.g. "3" when tabs 1 and 2 are
			// hidden.
			tabViewTagPrev = defaultTag;
		}

		int numberOfTabs = tabHost.getTabWidget().getChildCount();
		for (int t = 0; t < numberOfTabs; t++) {
			tabHost.getTabWidget().getChildAt(t)
					.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
							}
							// Returning false leaves each touch to the tab widget's own handling,
							// so tab switching still works.
							return false;
						}

					});
		}
	}

	public TabHost.OnTabChangeListener listener;

	/**
	 * showTabWidget starts false, so tabs built with the three- or two-argument constructor are
	 * skipped by initTabHost; the two-argument form also leaves label at 0.
	 */
	public class MyTab {
		private int icon;
		private int label;
		private boolean showTabWidget = false;
		private Class<? extends Activity> activity;
		
		public MyTab(int icon, int label, Class<? extends Activity> activity, boolean showTabWidget){
			this.icon = icon;
			this.label = label;
			this.activity = activity;
			this.showTabWidget = showTabWidget;
		}

		public MyTab(int icon, int label, Class<? extends Activity> activity) {
			this.icon = icon;
			this.label = label;
			this.activity = activity;
		}
		
		

		public MyTab(int icon, Class<? extends Activity> activity) {
			this.icon = icon;
			this.activity = activity;
		}
	}

	/**
	 * Tab indicator laid out vertically, with icon and label weighted 1.5 and 3.0 along that axis.
	 */
	private class TabView extends LinearLayout {
		private ImageView imageView;
		private TextView textView;

		public TabView(Context context, int icon) {
			super(context);
			this.setOrientation(VERTICAL);
			setGravity(Gravity.CENTER);

			imageView = new ImageView(context);

			imageView.setImageDrawable(getResources().getDrawable(icon));
			imageView.setBackgroundColor(Color.TRANSPARENT);
			addView(imageView);
		}

		public TabView(Context context, int icon, int label) {
			super(context);
			this.setOrientation(VERTICAL);
			setGravity(Gravity.CENTER);

			imageView = new ImageView(context);

			LayoutParams imageParam = new LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1.5F);
			imageView.setLayoutParams(imageParam);
			imageView.setImageResource(icon);
			imageView.setBackgroundColor(Color.TRANSPARENT);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setAdjustViewBounds(true);

			textView = new TextView(context);
			LayoutParams labelParam = new LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, 3.0F);
			textView.setLayoutParams(labelParam);
			textView.setText(label);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setGravity(Gravity.CENTER);
			
			// The label color comes from a color state list, so it follows view state such as
			// selection; if parsing throws, the label keeps its default color.
			XmlResourceParser color = getResources().getXml(R.color.navigationbar_tab_label_colorlist);
			try {
				ColorStateList cl = ColorStateList.createFromXml(getResources(), color);
				textView.setTextColor(cl);
			} catch (XmlPullParserException e) {
			} catch (IOException e) {}

			addView(imageView);
			addView(textView);
		}
	}

	@Override
	protected void onPause() {
		// isFinishing tells the child activities whether they are pausing for good.
		localActivityManager.dispatchPause(isFinishing());
		leftTime = System.currentTimeMillis();
		super.onPause();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(KEY_LEFT_TIME, leftTime);
	}

	@Override
	protected void onResume() {
		localActivityManager.dispatchResume();
		long resumeTime = System.currentTimeMillis();
		// leftTime starts at 0, so the first resume after creation always exceeds five minutes and
		// shows the ad while isreturn is true. A screen recreated from saved state, e.g. on
		// rotation, keeps the time it was left.
		if(isreturn && resumeTime - leftTime >= DEFAULT_TIME){
			Intent intent = new Intent();
			intent.setClass(MyTabActivity.this, SplashAdActivity.class);
			startActivity(intent);
			isreturn = false;
		}
		// Starting the ad sets the flag to false and this resets it at once, so false survives to
		// here only when SplashAdActivity set it; that resume then skips the ad a single time and
		// restores true.
		if (!isreturn) {
			isreturn = true;
		}
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes notifications each time the screen becomes visible.
		NotificationManager.getInstance().update();
	}

	@Override
	protected void onStop() {
		super.onStop();
		localActivityManager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		localActivityManager.dispatchDestroy(isFinishing());
		// Unregisters the observer added in onCreate, so the account manager drops its reference
		// to this destroyed activity.
		AccountManager.getInstance().deleteObserver(accountObserver);
	}
	

}
