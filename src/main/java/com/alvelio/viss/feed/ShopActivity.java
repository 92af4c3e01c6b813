/*
 * Hosts the shop feed: a FeedListFragment in R.id.Fragment whose list source is switched between
 * scope, channel and merchant feeds. Deep-link and menu intents come in through onCreate or
 * onNewIntent; they are held in startActionIntent until the activity is started, then dispatched
 * by handleCustomIntent. Each feed switch goes through changeFragmentHelper, which swaps the
 * fragment's helper to match the command class. When the fragment reports a new command,
 * FeedCommandChangeObserver updates the toolbar title and the type and filter buttons. The account
 * observer, the command observer and feedHelper are set up in onCreate and torn down in onDestroy.
 */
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

/**
 * Acts as the tag picker's listener, the feed item click listener and the empty-view adapter for
 * the hosted fragment.
 */
public class ShopActivity extends BaseActivity implements SelectTagFragment.OnTagTypeSelectListener, FeedListFragment.OnFeedItemClickListener, EmptyView.EmptyViewAdapter {
	
    // Intent actions
    public static final String ACTION_FINISH = ShopActivity.class.getPackage().getName() + ".finish";
    /**
     * Every action string is prefixed with this class's package name, so it only matches intents
     * built from these constants.
     */
    public static final String ACTION_SHOW_CATEGORY  = ShopActivity.class.getPackage().getName() + ".showCategory";
    public static final String ACTION_SHOW_FEATURED = ShopActivity.class.getPackage().getName() + ".showFeatured";
    public static final String ACTION_SHOW_MERCHANT = ShopActivity.class.getPackage().getName() + ".showMerchantWithLookOrProduct";
    public static final String ACTION_DID_UPLOAD = ShopActivity.class.getPackage().getName() + ".action_did_upload";
    public static final String ACTION_SHOW_FEED = ShopActivity.class.getPackage().getName() + ".action_feed";

    // Bundle extra keys
    public static final String EXTRA_KEYS   = "keys";
    public static final String EXTRA_SCOPE     = ShopActivity.class.getPackage().getName() + ".scope";
    public static final String EXTRA_ITEM_TYPE      = ShopActivity.class.getPackage().getName() + ".item_type";
    public static final String EXTRA_CHANNEL = ShopActivity.class.getPackage().getName() + ".channel";
    public static final String EXTRA_MERCHANT = ShopActivity.class.getPackage().getName() + ":merchant";

    // Fragment transcation tags
    public static final String FRAGMENT_TRANSACTION_FEED  = "feed";
    
    /**
     * Set to true at the end of onCreate and back to false in onDestroy; it is static, so it can
     * be read without a reference to the activity.
     */
    private static boolean hasInstance = false;
    public static boolean hasInstance() { return hasInstance; }
    
    /**
     * Chosen once, when the class loads, from AppData.isProductionBuild(). onFilterButtonClick
     * opens the product filter only for a merchant whose id equals this value, ignoring case.
     */
    final static String FOSSIL_ID = (AppData.isProductionBuild()) ? "50e62b20066bec8639000020" : "51f747aae45c623c08000001";

    /**
     * Kept as a field so that onDestroy can remove the same instance from AccountManager.
     */
    private AccountManager.AccountStateObserver receiver;
    
    /**
     * Holds an intent from onCreate or onNewIntent until onStart can handle it. It is set back to
     * null once handled.
     */
    private Intent startActionIntent = null;
    
    FeedHelper feedHelper = new FeedHelper();
    /**
     * Tracks the helper currently set on the fragment; changeFragmentHelper compares its class to
     * decide whether to replace it.
     */
    FeedListFragmentHelper fragmentHelper = null;
    
    /**
     * One instance is added to the fragment's command-change observable and removed from it in
     * onDestroy.
     */
    FeedCommandChangeObserver commandObserver = new FeedCommandChangeObserver();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	NavigateMenuHelper.resetSelection();
    	
        super.onCreate(savedInstanceState);
        
        Crashlytics.start(this);
        
        //default
    	fragmentHelper = new ScopeFeedListFragmentHelper();
      
        // The fresh-launch path: it clears any saved product filter, starts GcmService and adds a
        // new feed fragment. A recreated activity skips all of this and reuses the fragment that
        // was restored.
        if (savedInstanceState == null) {
            ProductFilterActivity.removeFilterPref(this);
            
            Intent intent = new Intent(this, GcmService.class);
            startService(intent);
            
            FeedListFragment frag = new FeedListFragment();
            fragmentHelper = new ScopeFeedListFragmentHelper();
            ((ScopeFeedListFragmentHelper) fragmentHelper).DEFAULT_SCOPE = ScopeFeedListFragmentHelper.SCOPES[2];
            frag.setHelper(fragmentHelper);
            frag.getCommandChangeObservable().addObserver(commandObserver);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.Fragment, frag);
            transaction.commit();
            // Hides the menu toolbar and clears its title for the first feed.
            findViewById(R.id.MenuToolbar).setVisibility(View.GONE);
            getMenuToolbarHelper().setTitle(null);
        }

        receiver = new AccountManager.AccountStateObserver() {
            @Override
            public void onAccountStateChange(JSONObject info) {
                // Only account removal triggers anything; other state changes are ignored.
                if (AccountManager.getInstance().getState() == AccountManager.AccountState.AccountStateRemoved) {
                	showFeedFragment(null);
                }
            }
        };
        // Paired with deleteObserver in onDestroy.
        AccountManager.getInstance().addObserver(receiver);
        
        // A fragment restored from saved state; a new one got the observer above.
        if (getFeedListFragment() != null)
        	 getFeedListFragment().getCommandChangeObservable().addObserver(commandObserver);
        // MyFeedHelperAdapter routes the refresh, type and filter buttons of feedHelper back into
        // this activity.
        feedHelper.setAdapter(new MyFeedHelperAdapter());
        feedHelper.onActivityCreate(this);
        getMenuToolbarHelper().setShowIcon(false);
        hasInstance = true;
        
        // commit() is asynchronous, so on a fresh launch the fragment added above may not be found
        // here yet. A restored fragment gets the same "shop" default scope as a new one.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.Fragment);
        if (fragment instanceof FeedListFragment) {
        	// Replaces the field as well as the fragment's helper, so changeFragmentHelper
        	// compares against the helper the fragment really holds.
        	fragmentHelper = new ScopeFeedListFragmentHelper();
        	((ScopeFeedListFragmentHelper) fragmentHelper).DEFAULT_SCOPE = ScopeFeedListFragmentHelper.SCOPES[2];
        	((FeedListFragment) fragment).setHelper(fragmentHelper);
        }
        
        // At first, register the intent as the start action intent. Then try to handle it in onStart()
        if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
        	// An intent relaunched from the recents list is not queued, so an old deep link is not
        	// replayed.
        	startActionIntent = getIntent();
        }
    }

    /**
     * True between onStart and onStop. onNewIntent reads it to decide whether to handle an action
     * now or leave it for onStart.
     */
    private boolean started = false;
    public boolean isStarted() {
    	return started;
    }
    protected void onStart() {
        super.onStart();
        started = true;
        Analytics.startSession(this);
        FacebookManager.getInstance().openCachedSession(this);
        
        // The listeners are set again on every start, so a fragment restored by the fragment
        // manager gets them too.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.Fragment);
        if (fragment instanceof FeedListFragment) {
        	((FeedListFragment) fragment).setOnFeedItemClickListener(this);
        	((FeedListFragment) fragment).setEmptyViewAdapter(this);
        }
        
        if (startActionIntent != null){
        	// Only category, featured and merchant actions return true. An ACTION_SHOW_FEED intent
        	// is dispatched but keeps its action.
        	if (onStartedHandleIntent(startActionIntent)) {
        		startActionIntent.setAction(null);
            	setIntent(startActionIntent);
        	}
        	
        	// The pending intent is cleared whether or not it was handled, so it runs at most
        	// once.
        	startActionIntent = null;
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        Analytics.endSession(this);
    }
    
    /**
     * Intents dispatched from onStart and onNewIntent always animate the channel menu.
     */
    private boolean onStartedHandleIntent(Intent intent){
    	return handleCustomIntent(intent, true);
    }
    
    /**
	 * @param menuAnimation animate the slide up menu if passed TRUE
	 * @return TRUE when the intent is a category, featured or merchant action.
	 */
	private boolean handleCustomIntent(Intent intent, boolean menuAnimation) {
		boolean action_handled = false;
		String action = intent.getAction();
		if (ACTION_SHOW_CATEGORY.equals(action) || ACTION_SHOW_FEATURED.equals(action)
				|| ACTION_SHOW_MERCHANT.equals(action)) {
			// get the parameters
			String[] extra_values = intent.getExtras().getStringArray(EXTRA_KEYS);
			// Requires an extras bundle with a non-empty EXTRA_KEYS array. The first key is the
			// channel for featured, the scope for category and the merchant for merchant.
			String extra_value = extra_values[0];
			
			action_handled = true;
			if (ACTION_SHOW_FEATURED.equals(action)) {
				NavigateMenuHelper nav = getNavigateMenuHelper();
				nav.changeChannelAnimated(extra_value, null, menuAnimation, new NavigateMenuHelper.OnChannelChangeListener() {
	                @Override
	                public void onChannelChanged(Channel channel, User merchant) {
	                	ShopActivity.this.onChannelChange(channel.getName(), new Feed.ChannelFeedLoadCommand(channel, null));
	                }
	            });
				
			} else if (ACTION_SHOW_CATEGORY.equals(action)) {
				showScopeFeed(null, extra_value);
				
			} else if (ACTION_SHOW_MERCHANT.equals(action)) {
				// True only when a second key exists and is not "product" in any case. For
				// example, {"m1","look"} gives true, while {"m1","Product"} and {"m1"} give false.
				boolean lookOrProduct = extra_values.length > 1 && !extra_values[1].equalsIgnoreCase("product");
				NavigateMenuHelper nh = getNavigateMenuHelper();
				nh.changeChannelAnimated(null, extra_value, menuAnimation, new NavigateMenuHelper.OnChannelChangeListener() {
	                @Override
	                public void onChannelChanged(Channel channel, User merchant) {
	                	// For a merchant, the title comes from the merchant's own channel, not
	                	// from the channel argument.
	                	ShopActivity.this.onChannelChange(merchant.getMerchantChannel().getName(), new Feed.MerchantFeedLoadCommand(merchant, lookOrProduct, null));
	                }
	            });
			}
		
		} else if (ACTION_SHOW_FEED.equals(action)) {
			// A channel extra takes precedence over a merchant extra. If neither is present, the
			// scope and item-type extras are used.
			if (intent.hasExtra(EXTRA_CHANNEL)) {
    			//channel deep link
    			String json_value = intent.getStringExtra(EXTRA_CHANNEL);
    			JSONObject json = null;
    			try {
					json = new JSONObject(json_value);
				} catch (JSONException e) {
					// Bad JSON is only printed; json stays null and the deep link is ignored.
					e.printStackTrace();
				}
    			if (json != null) {
    				Channel channel = new Channel(json);
    				NavigateMenuHelper navigateMenuHelper = getNavigateMenuHelper();
    				// Passes this activity as the listener.
    				navigateMenuHelper.setChannel(channel, null, this);
    			}
    		} else if (intent.hasExtra(EXTRA_MERCHANT)) {
    			//merchant deep link
    			String json_value = intent.getStringExtra(EXTRA_MERCHANT);
    			JSONObject json = null;
    			try {
					json = new JSONObject(json_value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			if (json != null) {
    				User merchant = new User(json);
    				NavigateMenuHelper navigateMenuHelper = getNavigateMenuHelper();
    				navigateMenuHelper.setChannel(null, merchant, this);
    			}
    		} else {
    			//categories, tags deep link
    			String extra_scope = intent.getStringExtra(EXTRA_SCOPE);
    			String extra_itemType = intent.getStringExtra(EXTRA_ITEM_TYPE);
    			
    			// Missing extras arrive as null, and showScopeFeed then keeps the current scope or
    			// item type.
    			showScopeFeed(extra_itemType, extra_scope);
    		}
		}
		
		// Returns false for ACTION_SHOW_FEED and for any action that is not recognised, even
		// though a feed action was acted on.
		return action_handled;
	}
	
	@Override
	public boolean handledBackPressed() {
		boolean handled = super.handledBackPressed();
		
		// When the base class did not consume back and no tag picker is open, back closes the
		// activity while the feed is shown. The method still returns the base result, false, in
		// that case.
		if (!handled && !(getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof SelectTagFragment)) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.Fragment);
			if (fragment != null && fragment instanceof FeedFragmentItem) {
				finish();  
			}
		}
		
		return handled;
	}
	
	/**
	 * Set in onNewIntent for ACTION_DID_UPLOAD and consumed in onResumeFragments, so the feed
	 * changes wait until fragments are resumed.
	 */
	private boolean isUploadFinished = false;
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		
		if (isUploadFinished) {
			onPostUploadDidFinished();
		}
	}
	
	private void onPostUploadDidFinished() {
		// Reset first, so one upload notice leads to exactly one feed change.
		isUploadFinished = false; // reset
		
		if (getNavigateMenuHelper().isMenuShown()) {
        	getNavigateMenuHelper().hideChannelMenu(null);
		}
		if (getFavoriteMenuHelper().isMenuShown()) {
			getFavoriteMenuHelper().hideMenu(null);
		}
		// Closes any open menus and reloads the feed with item type "all" and scope "all".
		showScopeFeed("all", "all");
    }
	
    protected void onDestroy() { 
        super.onDestroy();

        // Undoes the observer registrations made in onCreate; the command observer can only be
        // removed while the fragment is still attached.
        AccountManager.getInstance().deleteObserver(receiver);
        if (getFeedListFragment() != null)
        	getFeedListFragment().getCommandChangeObservable().deleteObserver(commandObserver);
        feedHelper.onDestroy();
        feedHelper = null;
        Analytics.onMainActivityDestroy();
        hasInstance = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return the latest intent.
        setIntent(intent);

        String action = intent.getAction();

        // Actions other than finish, upload and the four feed actions are ignored.
        if (ACTION_FINISH.equals(action)) {
            finish();
        }else if(ACTION_DID_UPLOAD.equals(action)){
            UploadService.clearUploadedCount();
        	isUploadFinished = true;
            
        }else if (ACTION_SHOW_CATEGORY.equals(action) || ACTION_SHOW_FEATURED.equals(action) 
        		|| ACTION_SHOW_MERCHANT.equalsIgnoreCase(action)
        		|| ACTION_SHOW_FEED.equals(action)) {
        	// If the activity is not yet started, the intent is stored for onStart and replaces
        	// any earlier pending one.
        	if (isStarted()) {
        		// As in onStart(), a handled action is cleared so a recreation does not replay it.
        		if (onStartedHandleIntent(intent)) {
        			intent.setAction(null);
        		}
        		startActionIntent = null;
        	} else { // not started yet, handled later in onStart()
        		startActionIntent = intent;
        	}
        }
    }

	@Override
	public void onClick(Feed feed, int position, boolean isChannel) {
		Post post = feed.getPost(position);
		// A post whose JSON "type" is "user" opens that profile; any other post opens the post
		// viewer.
		boolean isUserFeed = "user".equals(post.getJSONObject().optString("type"));
		
		if(!isUserFeed){
			// The feed is saved under this class's name, and showPost gets the same key with the
			// position, so both must use the same name.
			Feed.save(ShopActivity.class.getName(), feed);
			RouteHelper.getInstance().showPost(this, ShopActivity.class.getName(), position);
		} else {
			RouteHelper.getInstance().showProfile(this, post.getId());
		}
	}
	


    @Override
    public void showFeedFragment(Runnable callback) {
        // Only runs the callback; it changes no fragment.
        if (callback != null) {
            callback.run();
        }
    }
    
    /**
     * Matches command classes exactly, so a subclass of one of these commands falls to the scope
     * branch. The helper is replaced only when its type differs. A scope command never reaches
     * setCommand, so the fragment keeps its previous command.
     */
    private void changeFragmentHelper(Feed.FeedLoadCommand command) {
		FeedListFragment fragment = (FeedListFragment) getFeedFragmentItem();
		
		// Example: if a merchant command arrives while a channel helper is set, a new
		// MerchantFeedListFragmentHelper is set first, then the command.
		if (command.getClass() == Feed.MerchantFeedLoadCommand.class) {
    		if (!(fragmentHelper instanceof MerchantFeedListFragmentHelper)) {
    			fragmentHelper = new MerchantFeedListFragmentHelper();
    			fragment.setHelper(fragmentHelper);
    		}
    		fragment.setCommand(command);
    		
    	} else if (command.getClass() == Feed.ChannelFeedLoadCommand.class) {
    		if (!(fragmentHelper instanceof ChannelFeedListFragmentHelper)) {
    			fragmentHelper = new ChannelFeedListFragmentHelper();
    			fragment.setHelper(fragmentHelper);
    		}
    		fragment.setCommand(command);
    	} else {
    		if (!(fragmentHelper instanceof ScopeFeedListFragmentHelper)) {
    			fragmentHelper = new ScopeFeedListFragmentHelper();
    			fragment.setHelper(fragmentHelper);
    		}
    	}
	}
    
    /**
     * A merchant wins over a channel. With neither, a scope command with all-null arguments is
     * built, which only switches the helper.
     */
    private void changeFragmentHelper(Channel channel, User merchant, boolean lookOrProduct) {
    	Feed.FeedLoadCommand command;
		
    	if (merchant != null) {
			command = new Feed.MerchantFeedLoadCommand(merchant, lookOrProduct, null);
    		
    	} else if (channel  != null) {
			command = new Feed.ChannelFeedLoadCommand(channel, null);
    		
    	} else {
			command = new Feed.ScopeFeedLoadCommand(null, null, null);
    	}
    	
    	changeFragmentHelper(command);
    }
    
    private void showScopeFeed(String itemType, String scope)
    {
    	// Always switches to the scope helper before setting the scope and type.
    	changeFragmentHelper(null, null, false);
    	
    	if (scope != null) {
    		FeedListFragment frag = (FeedListFragment) getFeedFragmentItem();
    		frag.setScope(scope);
    	}
    	changeItemType(itemType);
    	// The feed reloads even when both arguments are null.
    	loadFeed();
    }
	
    @Override
    public void onChannelChanged(Channel channel, User merchant) {
    	// When merchant is null, channel must be non-null, or the title lookup fails.
    	getMenuToolbarHelper().setTitle(merchant == null ? channel.getName():merchant.getMerchantChannel().getName());
		// Channel changes from the menu always build merchant commands with lookOrProduct true.
		changeFragmentHelper(channel, merchant, true);
        FeedListFragment fragment = (FeedListFragment) getFeedFragmentItem();
        fragment.loadNewFeed(channel);
    }
    
    private void onChannelChange(String title, Feed.FeedLoadCommand command) {
    	getMenuToolbarHelper().setTitle(title);
		changeFragmentHelper(command);
    	FeedListFragment fragment = (FeedListFragment) getFeedFragmentItem();
    	// Scope commands carry no channel, so loadNewFeed receives null for them.
    	Channel channel = null;
    	if (command.getClass() == Feed.MerchantFeedLoadCommand.class) {
    		channel = ((Feed.MerchantFeedLoadCommand) command).getChannel();
    	} else if (command.getClass() == Feed.ChannelFeedLoadCommand.class) { 
    		channel = ((Feed.ChannelFeedLoadCommand) command).getChannel();
    	}
    	fragment.loadNewFeed(channel);
	}
    
    private FeedFragmentItem getFeedFragmentItem() {
    	// Returns null when no fragment is attached; the cast fails if the fragment there is not a
    	// FeedFragmentItem.
    	return (FeedFragmentItem) getSupportFragmentManager().findFragmentById(R.id.Fragment);
    }
    
    private FeedListFragment getFeedListFragment() {
    	// Looks up the same fragment as getFeedFragmentItem, but cast to the concrete list class
    	// that exposes setItemType and currentCommand.
    	return (FeedListFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment);
    }
    
    private void changeItemType(String value) {
        // Null means the current item type is kept; otherwise feedHelper and the fragment both get
        // the new value.
        if (value != null) {
        	feedHelper.setItemType(this, value);
            
        	if (getFeedListFragment() != null)
            	getFeedListFragment().setItemType(value);
        }
    }
    
    private void loadFeed() {
    	 FeedFragmentItem fragment = getFeedFragmentItem();
         // Reloads with no channel, so the fragment's current helper, scope and type decide what
         // is fetched.
         fragment.loadNewFeed(null);
    }

    @Override
    public boolean onTagTypeSelect(String value) {
        // Removes the tag picker right away, before the new type is applied and the feed reloads.
        getSupportFragmentManager().popBackStackImmediate();
        changeItemType(value);
        loadFeed();
        return true;
    }

	@Override
	public void onFindFriendButtonClick(View v) {
		Intent intent = new Intent(this, FindFriendActivity.class);
		intent.putExtra("mode", FindFriendsFragment.Mode.Normal);
		startActivity(intent);
	}

	private class MyFeedHelperAdapter implements FeedHelper.FeedHelperAdapter {
		@Override
		public void onRefreshButtonClick() {
			getFeedFragmentItem().onFeedRefresh();
		}

		@Override
		public void onTypeButtonClick() {
			// The picker is added to R.id.FragmentContainer with "show_all" set, and it goes on
			// the back stack so back or onTagTypeSelect removes it.
			if (!(getSupportFragmentManager().findFragmentById(R.id.Fragment) instanceof SelectTagFragment)) {
	            SelectTagFragment selectTagFragment = new SelectTagFragment();
	            selectTagFragment.setOnTagTypeSelectListener(ShopActivity.this);
	            Bundle bundle = new Bundle();
	            bundle.putBoolean("show_all", true);

	            selectTagFragment.setArguments(bundle);
	            getSupportFragmentManager().beginTransaction().add(R.id.FragmentContainer, selectTagFragment).addToBackStack(null).commit();
        	}
		}

        @Override
        public void onFilterButtonClick(View v) {
            // Stays empty when no fragment is attached, and in that case the toast is shown.
            String merchantId = "";
			if (getFeedListFragment() != null){
				merchantId = ((Feed.MerchantFeedLoadCommand)getFeedListFragment().currentCommand).getMerchant().getMerchantId();
			}

            // Only the merchant matching FOSSIL_ID opens the product filter, with its id as the
            // preference key. The click is logged in every case.
            if(merchantId.equalsIgnoreCase(FOSSIL_ID))
            {
                Intent intent = new Intent(v.getContext(), ProductFilterActivity.class);
                intent.putExtra(ProductFilterActivity.EXTRA_PREF_KEY, merchantId);
                startActivity(intent);
            }else{
            	Toast.makeText(v.getContext(), R.string.filter_unavailable, Toast.LENGTH_LONG).show();
            }
            Analytics.logEvent("Feed Product Filter Clicked");
        }
	}
	
	/**
	 * Runs whenever the fragment reports a new command and sets the toolbar to match that command
	 * class.
	 */
	private class FeedCommandChangeObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			if (getFeedListFragment() != null) {
				if (getFeedListFragment().currentCommand.getClass() == Feed.MerchantFeedLoadCommand.class) {
					feedHelper.setItemTypeButtonEnabled(false);
					getMenuToolbarHelper().setTitle(null);
					// The filter button is shown only for merchant feeds built with lookOrProduct
					// false, such as a merchant intent whose second key is "product".
					feedHelper.setFilterButtonVisible(!((Feed.MerchantFeedLoadCommand) getFeedListFragment().currentCommand).isLookOrProduct());
				} else if (getFeedListFragment().currentCommand.getClass() == Feed.ChannelFeedLoadCommand.class) {
					// A channel feed disables the type button and hides the filter, but leaves the
					// title set by onChannelChange or onChannelChanged.
					feedHelper.setItemTypeButtonEnabled(false);
					feedHelper.setFilterButtonVisible(false);
				} else if (getFeedListFragment().currentCommand.getClass() == Feed.ScopeFeedLoadCommand.class) {
					getMenuToolbarHelper().setTitle(null);
					// A scope feed clears the title and the channel-menu selection, and re-enables
					// the type picker.
					getNavigateMenuHelper().setSelectedItem(-1);
					feedHelper.setItemTypeButtonEnabled(true);
					feedHelper.setFilterButtonVisible(false);
				}
			}
		}
	}
}
