package com.alvelio.viss.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.alvelio.viss.AppData;
import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.UploadService;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.FacebookManager;
import com.alvelio.viss.activity.BaseActivity;
import com.alvelio.viss.activity.FindFriendActivity;
import com.alvelio.viss.feed.productfilter.ProductFilterActivity;
import com.alvelio.viss.fragment.FindFriendsFragment;
import com.alvelio.viss.fragment.SelectTagFragment;
import com.alvelio.viss.gcm.GcmService;
import com.alvelio.viss.helper.NavigateMenuHelper;
import com.alvelio.viss.model.Channel;
import com.alvelio.viss.model.Feed;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.model.User;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.view.EmptyView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedActivity extends BaseActivity implements
		// This listen when the user choose a type of item on the feed
		SelectTagFragment.OnTagTypeSelectListener,
		// This is to listen when an item
		// on the feed is being clicked
		FeedListFragment.OnFeedItemClickListener,
		// This is make this activity provide EmptyView view when
		// the feed is empty
		EmptyView.EmptyViewAdapter {

	/**
	 * Action strings are prefixed with the package name, e.g. "com.alvelio.viss.feed.finish".
	 */
	public static final String ACTION_FINISH = FeedActivity.class.getPackage()
			.getName() + ".finish";
	public static final String ACTION_SHOW_CATEGORY = FeedActivity.class.getPackage()
			.getName() + ".showCategory";
	/**
	 * the key to extract the extra parameters from a bundle if this activity is
	 * started by setting this action as parameter
	 */
	public static final String ACTION_SHOW_FEATURED = FeedActivity.class.getPackage()
			.getName() + ".showFeatured";
	/**
	 * the key to extract the extra parameters from a bundle if this activity is
	 * started by setting this action as parameter
	 */
	public static final String ACTION_SHOW_MERCHANT = FeedActivity.class.getPackage()
			.getName() + ".showMerchantWithLookOrProduct";
	
	public static final String ACTION_DID_UPLOAD = FeedActivity.class.getPackage()
			.getName() + ".action_did_upload";
	
	public static final String ACTION_SHOW_FEED = FeedActivity.class.getPackage()
			.getName() + ".action_feed";
	
	public static final String EXTRA_SCOPE = FeedActivity.class.getPackage().getName() + ".scope";
	
	public static final String EXTRA_ITEM_TYPE = FeedActivity.class.getPackage().getName() + ".item_type";
	
	public static final String EXTRA_CHANNEL = FeedActivity.class.getPackage().getName() + ".channel";
	
	/**
	 * Uses ':' rather than '.', giving "com.alvelio.viss.feed:merchant".
	 */
	public static final String EXTRA_MERCHANT = FeedActivity.class.getPackage().getName() + ":merchant";
	

	/**
	 * Static flag: set in onCreate and cleared in onDestroy of an instance.
	 */
	private static boolean hasInstance = false;

	public static boolean hasInstance() {
		return hasInstance;
	}
	
	/**
	 * the transaction tag of the {@link FeedFragmentItem}
	 */
	public static final String FRAGMENT_TRANSACTION_FEED = "feed";
	/**
	 * String array: element 0 is the channel, merchant or category key, and the optional element 1
	 * selects look or product.
	 */
	public static final String EXTRA_KEYS = "keys";
	
	static final String FOSSIL_ID = AppData.isProductionBuild() ? "50e62b20066bec8639000020" : "51f747aae45c623c08000001";


	/**
	 * In some scenario, a custom action is not handled immediately when it
	 * arrives. So if the action arrives when there is not an instance is
	 * available, we need to save the intent later
	 */
	private Intent startActionIntent = null;
	
	/**
	 * encapsulation of all the UI components relative to the {@link FeedFragmentItem}
	 */
	FeedHelper feedHelper = new FeedHelper();
	
	FeedListFragmentHelper fragmentHelper = null;
	
	FeedCommandChangeObserver commandObserver = new FeedCommandChangeObserver();
	
	
	
	private boolean started = false;
	public boolean isStarted(){
		return started;
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate so the menu selection is cleared before the base activity
		// builds its menus.
		NavigateMenuHelper.resetSelection();
		
		super.onCreate(savedInstanceState);

		Crashlytics.start(this);
		
		fragmentHelper = new ScopeFeedListFragmentHelper();
		/*
		 * When this method is called for the first time of this process,
		 * saveInstanceState will be null, then we need to setup some necessary
		 * background services
		 */
		if (savedInstanceState == null) {


			// Only on a fresh start: stale product filters are dropped and the push service is
			// started once.
			ProductFilterActivity.removeFilterPref(this);
			
			Intent gcmIntent = new Intent(this, GcmService.class);
			startService(gcmIntent);
			
			/*
			 * Feed fragment is MUST BE created with the activity. This fragment
			 * contains the feed and once it has been created, the helper that
			 * deal with it needs to be set by using
			 * FeedListFragment.setHelper(FeedListFragmentHelper)
			 */
			FeedListFragment feedFrag = new FeedListFragment();
			fragmentHelper = new ScopeFeedListFragmentHelper();
			feedFrag.setHelper(fragmentHelper);
			feedFrag.getCommandChangeObservable().addObserver(commandObserver);
			
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.add(R.id.Fragment, feedFrag);
			transaction.commit();
		
			/*
			 * hide the default scope menu
			 */
			findViewById(R.id.MenuToolbar).setVisibility(View.GONE);
			getMenuToolbarHelper().setTitle(null);
		}
		
		/*
		 * ======================================================
		 * The following codes needs to always be executed no matter
		 * this onCreate is invoked for the first time or not
		 * ======================================================
		 */
		
		receiver = new AccountManager.AccountStateObserver() {
			@Override
			public void onAccountStateChange(JSONObject info) {
				if (AccountManager.getInstance().getState() == AccountManager.AccountState.AccountStateRemoved) {
					showFeedFragment(null);
				}
			}
		};
		AccountManager.getInstance().addObserver(receiver);
		
		// Only a fragment restored from saved state can be found here; the commit() above has not
		// run yet, so a new fragment got the observer above.
		if(getFeedListFragment() != null){
			getFeedListFragment().getCommandChangeObservable().addObserver(commandObserver);
		}
		
		feedHelper.setAdapter(new MyFeedHelperAdapter());
		feedHelper.onActivityCreate(this);
		
		
		//make the SHOP menu show text only
		getMenuToolbarHelper().setShowIcon(false);
		
		hasInstance = true;
		
		// After recreation the fragment comes back without a helper, so a scope helper is attached
		// again.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.Fragment);
		if(fragment instanceof FeedListFragment){
			fragmentHelper = new ScopeFeedListFragmentHelper();
			((FeedListFragment)fragment).setHelper(fragmentHelper);
		}
		
		// A relaunch from recent apps would replay an old action, so that intent is not queued.
		if(getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0){
			startActionIntent = getIntent();
		}
		
	}

	private boolean isUploadFinished = false;

	protected void onStart() {
		super.onStart();
		started = true;
		Analytics.startSession(this);
		
		FacebookManager.getInstance().openCachedSession(this);

		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.Fragment);
		if (fragment instanceof FeedListFragment) {
			// setup the observer so that this activity is notified when a user
			// clicks on an item on the feed
			((FeedListFragment) fragment).setOnFeedItemClickListener(this);
			// set EmptyView adapter so that this activity can provide an
			// EmptyView view to the fragment
			((FeedListFragment) fragment).setEmptyViewAdapter(this);
		}
		
		if(startActionIntent != null){
			// Clearing the action after it is handled stops a later recreation from handling it
			// again.
			if(onStartedHandleIntent(startActionIntent)){
				startActionIntent.setAction(null);
				setIntent(startActionIntent);
			}
			startActionIntent = null;
		}
		
	}

	protected void onStop() {
		super.onStop();
		started = false;
		Analytics.endSession(this);
	}

	private boolean onStartedHandleIntent(Intent intent){
		return handleCustomIntent(intent, true);
	}
	
	/**
	 * Returns true for the category, featured and merchant actions; ACTION_SHOW_FEED returns
	 * false, so onStart keeps its action.
	 */
	private boolean handleCustomIntent(Intent intent, boolean menuAnimation){
		String action = intent.getAction();
		boolean handled = false;
		
		if(ACTION_SHOW_CATEGORY.equals(action) 
				|| ACTION_SHOW_FEATURED.equals(action)
				|| ACTION_SHOW_MERCHANT.equals(action)
				){
			
			
			String[] keys = intent.getExtras().getStringArray(EXTRA_KEYS);
			// EXTRA_KEYS must hold at least one element.
			final String key = keys[0];
			
			if(ACTION_SHOW_FEATURED.equals(action)){
				
				getNavigateMenuHelper().changeChannelAnimated(key, null, menuAnimation, new NavigateMenuHelper.OnChannelChangeListener(){
					@Override
					public void onChannelChanged(Channel channel, User merchant) {
						onChannelChange(channel.getName(), new Feed.ChannelFeedLoadCommand(channel, null));
					}
				});
			}else if(ACTION_SHOW_MERCHANT.equals(action)){
				
				
				// Only a second element other than "product" (any case) gives true: {"id","look"}
				// is true, {"id"} or {"id","Product"} is false.
				final boolean lookOrProduct = (keys.length > 1) && !keys[1].equalsIgnoreCase("product");
				
				getNavigateMenuHelper().changeChannelAnimated(null, key, menuAnimation, new NavigateMenuHelper.OnChannelChangeListener(){
					@Override
					public void onChannelChanged(Channel channel, User merchant) {
						onChannelChange(merchant.getMerchantChannel().getName(), new Feed.MerchantFeedLoadCommand(merchant, lookOrProduct, null));
					}
				});
				
			}else{
				//the action is ACTION_SHOW_CATEGORY here
				
				showScopeFeed(null, key);
			}
			
			handled = true;
		}else if(ACTION_SHOW_FEED.equals(action)){
			
			if(intent.hasExtra(EXTRA_CHANNEL)){
				JSONObject jsonObject = null;
				// Malformed JSON is printed and ignored; the feed stays as it is.
				try {
					jsonObject = new JSONObject(intent.getStringExtra(EXTRA_CHANNEL));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(jsonObject != null){
					Channel channel = new Channel(jsonObject);
					getNavigateMenuHelper().setChannel(channel, null, this);
				}
				
				
			}else if(intent.hasExtra(EXTRA_MERCHANT)){
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(intent.getStringExtra(EXTRA_MERCHANT));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(jsonObject != null){
					User merchant = new User(jsonObject);
					getNavigateMenuHelper().setChannel(null, merchant, this);
				}
			}else{
				String scope = intent.getStringExtra(EXTRA_SCOPE);
				String type = intent.getStringExtra(EXTRA_ITEM_TYPE);
				showScopeFeed(type, scope);
			}
			
			handled = false;
		}
		return handled;
	}
	
	public boolean handledBackPressed() {
		boolean handled = super.handledBackPressed();

		// Finishes only when the base class did not consume back, no SelectTagFragment is shown
		// over the feed, and the main fragment is a feed. The result stays false even after
		// finish().
		if (!handled
				&& !(getSupportFragmentManager().findFragmentById(
						R.id.FragmentContainer) instanceof SelectTagFragment)) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(
					R.id.Fragment);
			if (fragment != null && fragment instanceof FeedFragmentItem) {
				finish();
			}
		}

		return handled;
	}

	protected void onResumeFragments() {
		super.onResumeFragments();

		// The upload result is applied here, not in onNewIntent, so menus and the feed are touched
		// only once fragments have resumed.
		if (isUploadFinished) {
			onPostUploadDidFinished();
		}
	}

	private void onPostUploadDidFinished() {

		// Reset first so that a later resume does not reload again.
		isUploadFinished = false;

		if (getNavigateMenuHelper().isMenuShown()) {
			getNavigateMenuHelper().hideChannelMenu(null);
		}

		if (getFavoriteMenuHelper().isMenuShown()) {
			getFavoriteMenuHelper().hideMenu(null);
		}

		showScopeFeed("all", "all");
	}
	
	
	protected void onDestroy() {
		super.onDestroy();
		// Observers are removed so the singleton and the fragment do not keep calling into this
		// destroyed activity.
		AccountManager.getInstance().deleteObserver(receiver);
		
		if(getFeedListFragment() != null){
			getFeedListFragment().getCommandChangeObservable().deleteObserver(commandObserver);
		}
		
		feedHelper.onDestroy();
		feedHelper = null;
		
		Analytics.onMainActivityDestroy();
		hasInstance = false;
		
	}
	private AccountManager.AccountStateObserver receiver;


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent() then returns this intent, which onStart may clear after handling.
		setIntent(intent);

		String action = intent.getAction();
		if (ACTION_FINISH.equals(action)) {
			finish();

		} else if (ACTION_DID_UPLOAD.equals(action)) {

			UploadService.clearUploadedCount();
			// mark the upload is finished
			isUploadFinished = true;
		} else if (ACTION_SHOW_CATEGORY.equals(action) 
				|| ACTION_SHOW_FEATURED.equals(action)
				|| ACTION_SHOW_MERCHANT.equalsIgnoreCase(action)
				|| ACTION_SHOW_FEED.equals(action)
				) {
			// Actions that need the feed fragment wait until onStart if the activity is stopped;
			// only the latest one is kept.
			if(isStarted()){//this needs to be executed after onStart()
				// As in onStart, a handled action is cleared so a recreation does not replay it.
				if(onStartedHandleIntent(intent)){
					intent.setAction(null);
				}
				startActionIntent = null;
			}else{
				startActionIntent = intent;
			}
		}

	}

	@Override
	public void onClick(Feed feed, int index, boolean isChannel) {
		// Bounds check: an index at or past feed.length() is ignored.
		if (feed != null && feed.length() > index) {
			Post item = feed.getPost(index);
			if (item != null) {
				// Posts typed "user" open the profile; other posts open the post viewer.
				boolean isUserFeed = "user".equals(item.getJSONObject()
						.optString("type"));
				if (!isUserFeed) {
					// Saved under this class name, the same key passed to showPost, so the viewer
					// can find the feed.
					Feed.save(FeedActivity.class.getName(), feed);
					RouteHelper.getInstance().showPost(this,
							FeedActivity.class.getName(), index);
				} else {
					RouteHelper.getInstance().showProfile(this, item.getId());
				}
			}
		}
	}
	
	@Override
	public void showFeedFragment(Runnable run) {
		if (run != null) {
			run.run();
		}
	}

	/*
	 * This method is used to change the helper for a Feed Fragment
	 */
	private void changeFragmentHelper(Feed.FeedLoadCommand command){
		
		FeedListFragment fragment = (FeedListFragment) getFeedFragmentItem();
		if(command.getClass() == Feed.MerchantFeedLoadCommand.class){
			if(!(fragmentHelper instanceof MerchantFeedListFragmentHelper)){
				
				fragmentHelper = new MerchantFeedListFragmentHelper();
				fragment.setHelper(fragmentHelper);
			}
			fragment.setCommand(command);
		}else if(command.getClass() == Feed.ChannelFeedLoadCommand.class) {
			if(!(fragmentHelper instanceof ChannelFeedListFragmentHelper)){
				fragmentHelper = new ChannelFeedListFragmentHelper();
				fragment.setHelper(fragmentHelper);
			}
			fragment.setCommand(command);
		}else if(!(fragmentHelper instanceof ScopeFeedListFragmentHelper)){
			fragmentHelper = new ScopeFeedListFragmentHelper();
			fragment.setHelper(fragmentHelper);
		}
	}
	
	/*
	 * 
	 * This method will create a FeedLoadCommand for the given channel or
	 * merchant depending on the type of the parameter {@code merchant}
	 * if {@code merchant} is NULL then the {@code channel} will be used
	 * if {@code channel} is NULL then the default scope will be used
	 */
	private void changeFragmentHelper(Channel channel, User merchant, boolean lookOrProduct){
		Feed.FeedLoadCommand command;
		if(merchant != null){
			command = new Feed.MerchantFeedLoadCommand(merchant, lookOrProduct, null);
		}else if(channel != null){
			command = new Feed.ChannelFeedLoadCommand(channel, null);
		}else{
			command = new Feed.ScopeFeedLoadCommand(null, null, null);
		}
		changeFragmentHelper(command);
	}
	
	/*
	 * This method is used to NOTIFY the FeedListFragment that the scope has been changed
	 */
	private void showScopeFeed(String type, String scope){
		//before changing scope, change the helper if necessary
		changeFragmentHelper(null, null, false);
		
		//if the scope is provided, set the scope is given
		if(scope != null){
			
			FeedListFragment frag = (FeedListFragment) getFeedFragmentItem();
			frag.setScope(scope);
			
		}
		//then change its item type to the given item type
		changeItemType(type);
		
		//reload the feed
		loadFeed();
	}
	
	@Override
	public void onChannelChanged(Channel channel, User merchant) {
		//update the title
		getMenuToolbarHelper().setTitle(merchant == null ? channel.getName() : merchant.getMerchantChannel().getName());
		
		//now needs to change the fragmentHelper to correspond to the channel
		changeFragmentHelper(channel, merchant, true);
		
		
		FeedListFragment fragment = (FeedListFragment) getFeedFragmentItem();
		
		fragment.loadNewFeed(channel);
	}
	
	/*
	 * Switches the feed to the given command and reloads it with the
	 * command's channel (if any)
	 */
	private void onChannelChange(String title, Feed.FeedLoadCommand command){
		getMenuToolbarHelper().setTitle(title);
		changeFragmentHelper(command);
		
		FeedListFragment fragment = (FeedListFragment) getFeedFragmentItem();
		Channel channel = null;
		if(command.getClass() == Feed.MerchantFeedLoadCommand.class){
			channel = ((Feed.MerchantFeedLoadCommand) command).getChannel();
		}else if(command.getClass() == Feed.ChannelFeedLoadCommand.class){
			channel = ((Feed.ChannelFeedLoadCommand) command).getChannel();
		}
		fragment.loadNewFeed(channel);
	}

	private class MyFeedHelperAdapter implements FeedHelper.FeedHelperAdapter {
		@Override
		public void onRefreshButtonClick() {
			getFeedFragmentItem().onFeedRefresh();
		}

		@Override
		public void onTypeButtonClick() {
			Fragment fragment = getSupportFragmentManager().findFragmentById(
					R.id.Fragment);
			if (!(fragment instanceof SelectTagFragment)) {

				fragment = new SelectTagFragment();
				((SelectTagFragment) fragment)
						.setOnTagTypeSelectListener(FeedActivity.this);
				Bundle bundle = new Bundle();
				// "show_all" makes the tag picker include the all-types choice.
				bundle.putBoolean("show_all", true);
				((SelectTagFragment) fragment).setArguments(bundle);
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.FragmentContainer, fragment)
						.addToBackStack(null).commit();

			}

		}
		

		@Override
		public void onFilterButtonClick(View v) {
			FeedListFragment feedListFragment = getFeedListFragment();
			String merchant_id = "";
			if(feedListFragment != null){
				// The product filter reads the merchant id from the fragment's current command,
				// which is cast here to a merchant command.
				Feed.MerchantFeedLoadCommand merchantFeedLoadCommand = (Feed.MerchantFeedLoadCommand) feedListFragment.currentCommand;
				merchant_id = merchantFeedLoadCommand.getMerchant().getMerchantId();			
			}
			
			// The filter screen opens only for the single merchant id in FOSSIL_ID; any other id
			// shows a toast.
			if(merchant_id.equalsIgnoreCase(FOSSIL_ID)){
				Intent intent = new Intent(v.getContext(), ProductFilterActivity.class);
				intent.putExtra(ProductFilterActivity.EXTRA_PREF_KEY, merchant_id);
				startActivity(intent);
			}else{
				Toast.makeText(v.getContext(), R.string.filter_unavailable, Toast.LENGTH_LONG).show();
			}
			Analytics.logEvent("Feed Product Filter Clicked");
		}
	}
	
	private FeedFragmentItem getFeedFragmentItem(){
		return (FeedFragmentItem) getSupportFragmentManager().findFragmentById(R.id.Fragment);
	}
	
	private FeedListFragment getFeedListFragment(){
		return (FeedListFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment);
	}
	
	private void changeItemType(String newType){
		if(newType != null){
			feedHelper.setItemType(this, newType);
			
			if(getFeedListFragment() != null){
				getFeedListFragment().setItemType(newType);
			}
			
		}
	}
	
	private void loadFeed(){
		getFeedFragmentItem().loadNewFeed(null);
	}
	
	@Override
	public boolean onTagTypeSelect(String newType) {
		
		// Removes the SelectTagFragment, which was added to the back stack, before the feed
		// reloads with the new type.
		getSupportFragmentManager().popBackStackImmediate();
		changeItemType(newType);
		loadFeed();
		
		return true;
	}
	
	@Override
	public void onFindFriendButtonClick(View view) {
		Intent intent = new Intent(this, FindFriendActivity.class);
		intent.putExtra("mode", FindFriendsFragment.Mode.Normal);
		startActivity(intent);
	}
	
	/**
	 * Updates the toolbar, type button and filter button each time the fragment's command changes.
	 * The check uses the exact class of the command.
	 */
	private class FeedCommandChangeObserver implements Observer{
		@Override
		public void update(Observable observable, Object data) {
			if(getFeedListFragment() != null){
				if(getFeedListFragment().currentCommand.getClass() == Feed.MerchantFeedLoadCommand.class){
					feedHelper.setItemTypeButtonEnabled(false);
					getMenuToolbarHelper().setTitle(null);
					// For merchants, the filter button is shown only when the feed is not in
					// look-or-product mode.
					feedHelper.setFilterButtonVisible(!((Feed.MerchantFeedLoadCommand) getFeedListFragment().currentCommand).isLookOrProduct());
				}else if(getFeedListFragment().currentCommand.getClass() == Feed.ChannelFeedLoadCommand.class){
					feedHelper.setItemTypeButtonEnabled(false);
					feedHelper.setFilterButtonVisible(false);
				}else if(getFeedListFragment().currentCommand.getClass() == Feed.ScopeFeedLoadCommand.class){
					getMenuToolbarHelper().setTitle(null);
					// -1 clears the channel selection in the navigation menu.
					getNavigateMenuHelper().setSelectedItem(-1);
					feedHelper.setItemTypeButtonEnabled(true);
					feedHelper.setFilterButtonVisible(false);
				}
			}
		}
	}
}
