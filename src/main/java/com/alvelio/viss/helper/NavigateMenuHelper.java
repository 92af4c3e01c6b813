/*
 * Drives a slide-out navigation menu: the content container slides right by the menu's width to
 * reveal a list of featured merchants and channels, above which sit fixed rows for the buttons and
 * the account panel. The channel and merchant lists, their banner bitmaps and the highlighted
 * position live in static fields shared by every helper instance. Finished downloads fill bitmap
 * slots, and three observables tell each registered helper to refresh its adapter. The host calls
 * onActivityCreate first, which builds views, registers observers and creates the shared
 * downloaders, then onStart to request the lists, and onDestroy to unregister and release the
 * views. Picking a row slides the menu closed and then reports the channel and merchant to the
 * listener set with setAdapter.
 */
package com.alvelio.viss.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.AccountManager.AccountStateObserver;
import com.alvelio.viss.account.UserProfile;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.commons.DisplayUtil;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader.ImageDownloaderAdapter;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.model.Channel;
import com.alvelio.viss.model.Channel.ChannelListCallback;
import com.alvelio.viss.model.User;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Subclasses supply only getSupportFragmentManager. The helper observes the shared observables,
 * handles the menu's buttons, and handles touches on the mask view.
 */
public abstract class NavigateMenuHelper implements Observer, OnClickListener,
		OnTouchListener {

	/**
	 * Milliseconds for both slide animations; onChannelSelected also uses it as the start delay of
	 * the closing slide.
	 */
	private static final long DURATION_CHANNEL_MENU = 300;
	private ListViewAdapter listAdapter;
	private NavigateMenuHelperAdapter adapter;
	/**
	 * The animator running a slide, or null when idle. It is set on start and cleared on end or
	 * cancel only if it is still the same animator, so an older slide finishing does not wipe a
	 * newer slide's reference.
	 */
	private Animator menuAnimator = null;
	/**
	 * Overlay shown over the content while the menu is open; touching it closes the menu.
	 */
	private View feedMaskView;
	ListView list;
	protected View fragmentContainer;
	private ViewGroup menuContainer;
	/**
	 * Adapter position of the highlighted row, or -1 for none; static, so every helper and every
	 * recreated activity share one selection.
	 */
	static int selectedItem = -1;

	/**
	 * Lists shared by all helper instances. Each image list is rebuilt with one slot per entry,
	 * null until its banner arrives, so an index into channels matches the same index into
	 * channelImages.
	 */
	private static List<Channel> channels = new ArrayList<Channel>();
	private static ArrayList<Bitmap> channelImages = new ArrayList<Bitmap>();
	private static ImageDownloader downloader;
	private static List<User> merchants = new ArrayList<User>();
	private static ArrayList<Bitmap> merchantImages = new ArrayList<Bitmap>();
	private static ImageDownloader merchantDownloader;
	/**
	 * Three separate observables let the list refresh on a new channel list, a new merchant list,
	 * or any single banner arriving.
	 */
	private static SimpleObservable channelObservable = new SimpleObservable();
	private static SimpleObservable merchantObservable = new SimpleObservable();
	private static SimpleObservable imageObservable = new SimpleObservable();

	/** Marks a change on each notify, so notifyObservers() needs no setChanged(). */
	private static class SimpleObservable extends Observable {

		@Override
		public boolean hasChanged() {
			return true;
		}

		@Override
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}
	}

	/**
	 * Must run before onStart, because the banner loaders use the downloaders created at its end.
	 * Order inside also matters: createViews assigns list and the panel views that onViewCreated
	 * and the list setup then use.
	 */
	public void onActivityCreate(Activity activity) {
		listAdapter = new ListViewAdapter();
		feedMaskView = activity.findViewById(R.id.viewFeedMask);
		fragmentContainer = activity.findViewById(R.id.FragmentContainer);
		menuContainer = (ViewGroup) activity.findViewById(R.id.NavigateMenu);
		// The menu stays hidden until showMenu makes it visible, so it takes no space or touches
		// while closed.
		menuContainer.setVisibility(View.GONE);
		createViews(activity);
		onViewCreated(activity);

		// The static observables keep a reference to each registered helper until onDestroy
		// removes it.
		channelObservable.addObserver(this);
		merchantObservable.addObserver(this);
		imageObservable.addObserver(this);
		list.setDividerHeight(0);
		menuContainer.setBackgroundColor(Color.BLACK);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(listAdapter);

		// Created once with the first activity's context and reused by every later helper.
		if (downloader == null) {
			downloader = new ImageDownloader(activity);
		}
		if (merchantDownloader == null) {
			merchantDownloader = new ImageDownloader(activity);
		}
	}

	/**
	 * Fills the user panel at once if already logged in, and registers for later account changes
	 * so the panel and the user or login row stay current.
	 */
	private void onViewCreated(Activity activity) {
		if (AccountManager.getInstance().hasAccount()) {
			loadAccountInfo(activity);
		}
		AccountManager.getInstance().addObserver(observer);
	}

	/**
	 * Undoes onActivityCreate: unregisters from the account manager and the three static
	 * observables, then releases the views.
	 */
	public void onDestroy() {
		listAdapter = null;
		AccountManager.getInstance().deleteObserver(observer);
		channelObservable.deleteObserver(this);
		merchantObservable.deleteObserver(this);
		imageObservable.deleteObserver(this);
		destroyViews();
	}

	/**
	 * Requests both lists. Each callback stores its list in the shared statics, so every
	 * registered helper refreshes, not only this one; a null list is ignored and the previous one
	 * kept.
	 */
	public void onStart() {
		Channel.requestChannels(new ChannelListCallback() {

			@Override
			public void onComplete(List<Channel> list, JSONResult result,
					JSONRequest request) {
				setChannelList(list);
			}
		});
		User.requestFeaturedMerchant(new User.UserListCallback() {

			@Override
			public void onComplete(List<User> list, JSONResult result,
					JSONRequest request) {
				setMerchantList(list);
			}

		});
	}

	/**
	 * Opens the menu by sliding the content container right by the menu's width, then runs
	 * runnable once the slide ends.
	 */
	public void showMenu(final Runnable runnable) {

		// Made visible first so it can be measured; if it has not been laid out yet its width is
		// still 0, and the width from its layout params is used instead.
		menuContainer.setVisibility(View.VISIBLE);
		int width = menuContainer.getWidth();
		if (menuContainer.getWidth() == 0) {
			width = menuContainer.getLayoutParams().width;
		}
		ObjectAnimator animator = ObjectAnimator.ofFloat(fragmentContainer,
				"translationX", width);
		AnimatorSet set = new AnimatorSet();
		set.play(animator);
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				menuAnimator = animation;
				// From now on a touch on the mask closes the menu.
				feedMaskView.setOnTouchListener(NavigateMenuHelper.this);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Before Honeycomb the shift is made real in layout: the container gets a left
				// margin of the menu width and a matching negative right margin, and translationX
				// is reset to 0, so isMenuShown can read the margin.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					RelativeLayout.LayoutParams params = (LayoutParams) fragmentContainer
							.getLayoutParams();
					params.leftMargin = menuContainer.getWidth();
					params.rightMargin = -params.leftMargin;
					fragmentContainer.setLayoutParams(params);
					ObjectAnimator.ofFloat(fragmentContainer, "translationX",
							0).setDuration(0).start();
				}
				if (menuAnimator == animation) {
					menuAnimator = null;
				}
				if (runnable != null) {
					runnable.run();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				if (menuAnimator == animation) {
					menuAnimator = null;
				}
			}
		});

		animator.setDuration(DURATION_CHANNEL_MENU);
		set.start();
		feedMaskView.setVisibility(View.VISIBLE);
		Analytics.logEvent("Navigate_Menu_View", null, true);
	}

	/**
	 * Closes the menu with no start delay.
	 */
	public void hideChannelMenu(final Runnable onAnimationEndcallback) {
		hideChannelMenu(onAnimationEndcallback, 0);
	}

	/**
	 * Slides the content back over the menu after waiting delayMS, runs the callback when the
	 * slide ends, and only then hides the menu container.
	 */
	public void hideChannelMenu(final Runnable onAnimationEndcallback,
			int delayMS) {
		// The target depends on where the container sits. From Honeycomb on, only translationX
		// moved it, so the target is 0. Before that, the margin holds the shift, so it slides to
		// minus the menu width (a 240 px menu gives -240); the end handler then clears the margins
		// and resets translation to 0.
		int tranX = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			tranX = menuContainer.getWidth();
			if (tranX == 0) {
				tranX = menuContainer.getLayoutParams().width;
			}
		}
		ObjectAnimator animator = ObjectAnimator.ofFloat(fragmentContainer,
				"translationX", -tranX);
		animator.setDuration(DURATION_CHANNEL_MENU);
		animator.setStartDelay(delayMS);
		AnimatorSet set = new AnimatorSet();
		set.play(animator);
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				menuAnimator = animation;
				// The mask goes away as soon as closing starts, so touches reach the content
				// during the slide.
				feedMaskView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					RelativeLayout.LayoutParams params = (LayoutParams) fragmentContainer
							.getLayoutParams();
					params.leftMargin = 0;
					params.rightMargin = 0;
					ObjectAnimator.ofFloat(fragmentContainer, "translationX",
							0).setDuration(0).start();
				}
				if (menuAnimator == animation) {
					menuAnimator = null;
				}
				if (onAnimationEndcallback != null) {
					onAnimationEndcallback.run();
				}
				// Hidden after the callback runs, so the callback still sees the menu container
				// visible.
				menuContainer.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				if (menuAnimator == animation) {
					menuAnimator = null;
				}
			}

		});
		set.start();
		Analytics.endTimedEvent("Navigate_Menu_Show");

	}

	/**
	 * From Honeycomb on, any positive translationX counts as shown, including partway through
	 * either slide. Before that, the margin changes only when a slide ends, so while one runs the
	 * answer is flipped. Opening from closed gives margin 0 with an animator, hence true; closing
	 * from open gives a positive margin with an animator, hence false.
	 */
	public boolean isMenuShown() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return isChannelMenuShownHoneyComb();
		}
		RelativeLayout.LayoutParams params = (LayoutParams) fragmentContainer
				.getLayoutParams();
		boolean visible = params.leftMargin > 0;
		if (menuAnimator != null) {
			visible = !visible;
		}
		return visible;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean isChannelMenuShownHoneyComb() {
		return fragmentContainer.getTranslationX() > 0;
	}

	/**
	 * Attached to the mask only once the menu opens. A press closes the menu and consumes the
	 * event, while other actions pass through.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hideChannelMenu(null);
			return true;
		}
		return false;
	}

	/**
	 * Told which channel and optional merchant the user picked; merchant is null for a plain
	 * channel.
	 */
	public static interface OnChannelChangeListener {
		void onChannelChanged(Channel channel, User merchant);
	}

	/**
	 * Closes the menu after a delay of DURATION_CHANNEL_MENU ms and then notifies the listener.
	 * With neither a channel nor a merchant the menu still closes but nothing is notified.
	 */
	private void onChannelSelected(final Channel channel,
			final User merchant,
			final OnChannelChangeListener adapter) {
		Runnable callback = null;
		if (channel != null || merchant != null) {
			callback = new Runnable() {

				@Override
				public void run() {
					if (adapter != null) {
						adapter.onChannelChanged(channel, merchant);
					}
				}
			};
		}

		hideChannelMenu(callback, (int) DURATION_CHANNEL_MENU);
	}

	/**
	 * Closes the menu, then opens the detail activity with the show_profile action using the
	 * menu's context.
	 */
	public void onProfileSelect() {
		hideChannelMenu(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(menuContainer.getContext(),
						DetailActivity.class);
				intent.setAction("show_profile");
				menuContainer.getContext().startActivity(intent);
			}
		});
	}

	/**
	 * Selects a row by channel key, or by merchant id when merchantId is non-null, both compared
	 * ignoring case, then closes the menu and notifies listener. With menuAnimation the menu opens
	 * first and the list scrolls to the row before selecting; without it the selection happens at
	 * once. If no row matches, nothing is selected and the listener is not called.
	 */
	public void changeChannelAnimated(final String key,
			final String merchantId, boolean menuAnimation,
			final OnChannelChangeListener listener) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				int pos = -1;
				Object item = null;
				// The loop leaves item holding the matched row when it breaks, and item is only
				// used when pos was set.
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					item = listAdapter.getItem(i);
					if (merchantId == null) {
						if (listAdapter.getItemViewType(i) != ListViewAdapter.ItemViewTypeChannel
								|| !(item instanceof Channel) || !key
								.equalsIgnoreCase(((Channel) item).getKey())) {
							continue;
						}
						pos = i;
						break;
					} else {
						if (listAdapter.getItemViewType(i) != ListViewAdapter.ItemViewTypeMerchant
								|| !(item instanceof User) || !merchantId
								.equalsIgnoreCase(((User) item)
										.getMerchantId())) {
							continue;
						}
						pos = i;
						break;
					}
				}
				if (pos != -1) {
					final int position = pos;
					// Exactly one of these is non-null, matching the row type found.
					final Channel selectedChannel = (item instanceof Channel) ? (Channel) item
							: null;
					final User selectedMerchant = (item instanceof User) ? (User) item
							: null;
					Runnable scrollRunnable = new Runnable() {

						@Override
						public void run() {
							// Passing no listener here only moves the highlight; onChannelSelected
							// does the notifying after the closing slide.
							setChannel(selectedChannel, selectedMerchant, null);
							onChannelSelected(selectedChannel, selectedMerchant,
									listener);
						}
					};
					if (menuAnimation) {
						scrollListViewTo(list, position, scrollRunnable);
					} else {
						scrollRunnable.run();
					}
				}
			}
		};

		if (menuAnimation) {
			showMenu(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * set channel by selecting a list item
	 */
	public void setChannel(Channel channel, User merchant,
			OnChannelChangeListener adapter) {
		// Finds the row for merchant by merchant id, or for channel by key when merchant is null,
		// case-insensitively; channel must then be non-null. The listener is called and the row
		// highlighted only when a match exists.
		int position = -1;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			if (merchant == null) {
				if (listAdapter.getItemViewType(i) != ListViewAdapter.ItemViewTypeChannel) {
					continue;
				}
				Channel item = (Channel) listAdapter.getItem(i);
				if (item != null
						&& item instanceof Channel
						&& channel.getKey().equalsIgnoreCase(
								item.getKey())) {
					position = i;
					break;
				}
			} else {
				if (listAdapter.getItemViewType(i) != ListViewAdapter.ItemViewTypeMerchant) {
					continue;
				}
				User item = (User) listAdapter.getItem(i);
				if (item != null
						&& item instanceof User
						&& merchant.getMerchantId().equalsIgnoreCase(
								item.getMerchantId())) {
					position = i;
					break;
				}
			}
		}
		if (position != -1) {
			if (adapter != null) {
				adapter.onChannelChanged(channel, merchant);
			}
			setSelectedItem(position);
		}
	}

	/**
	 * Scrolls lv smoothly toward position and runs callback from the first onScroll event, then
	 * removes the listener so the callback runs once per call. It replaces any scroll listener lv
	 * already had.
	 */
	private static void scrollListViewTo(final AbsListView lv,
			final int position, final Runnable callback) {
		lv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (callback != null) {
					callback.run();
				}
				lv.setOnScrollListener(null);
			}
		});
		lv.smoothScrollToPosition(position);

	}

	/**
	 * Null-safe, so it may be called before onActivityCreate or after onDestroy.
	 */
	public void setChannelMenuVisible(boolean visible) {
		if (menuContainer != null) {
			menuContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Host callbacks: the channel change from a row click, plus the search button.
	 */
	public static interface NavigateMenuHelperAdapter extends
			OnChannelChangeListener {
		void onSearchButtonClick();
	}

	public void setAdapter(NavigateMenuHelperAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Replacing the list notifies every helper at once, before any banner arrives, so rows first
	 * show with the default height and no image.
	 */
	private final static void setChannelList(List<Channel> list) {
		if (list != null) {
			channels = list;
			channelObservable.notifyObservers();
			loadChannelBannerImages();
		}
	}

	/**
	 * Cancels pending downloads from an earlier list first, then adds a null slot per channel and
	 * starts one download per non-empty banner URL. Each finished download writes its own slot by
	 * the captured index and notifies imageObservable; a null bitmap leaves the slot null and
	 * sends nothing.
	 */
	private static void loadChannelBannerImages() {
		channelImages.clear();
		downloader.cancelAllDownload();
		for (int i = 0; i < channels.size(); ++i) {
			channelImages.add(null);
			final int index = i;
			String bannerURL = channels.get(i).getBannerURL();
			if (!"".equalsIgnoreCase(bannerURL)) {
				downloader
						.download(bannerURL,
								new ImageDownloaderAdapter() {

									@Override
									public void onImageDownloaded(
											Bitmap bitmap) {
										if (bitmap != null) {
											channelImages.set(
													index,
													bitmap);
											imageObservable
													.notifyObservers();
										}
									}

								});
			}
		}
	}

	/**
	 * Same flow as setChannelList, for featured merchants.
	 */
	private final static void setMerchantList(List<User> list) {
		if (list != null) {
			merchants = list;
			merchantObservable.notifyObservers();
			loadMerchantBannerImages();
		}
	}

	/**
	 * Mirrors loadChannelBannerImages, taking each banner from the merchant's own channel.
	 */
	private static void loadMerchantBannerImages() {
		merchantImages.clear();
		merchantDownloader.cancelAllDownload();
		for (int i = 0; i < merchants.size(); ++i) {
			merchantImages.add(null);
			final int index = i;
			String bannerURL = merchants.get(i).getMerchantChannel()
					.getBannerURL();
			if (!"".equalsIgnoreCase(bannerURL)) {
				merchantDownloader
						.download(bannerURL,
								new ImageDownloaderAdapter() {

									@Override
									public void onImageDownloaded(
											Bitmap bitmap) {
										if (bitmap != null) {
											merchantImages.set(
													index,
													bitmap);
											imageObservable
													.notifyObservers();
										}
									}

								});
			}
		}
	}

	/**
	 * Row views built once by createViews and handed out by the adapter for the fixed rows, plus
	 * the widgets inside them.
	 */
	View buttonPanel;
	ImageButton shareIb;
	ImageButton discoverIb;
	ImageButton shopIb;
	View loginPanel;
	ImageButton loginBtn;
	View userPanel;
	ImageButton searchIb;
	TextView nameTv;
	TextView badgeTv;
	ImageView coverIv;
	ImageView profileIv;

	public ListView getListView() {
		return list;
	}

	/**
	 * Inflates the menu layout into menuContainer, then detaches the button, user and login panels
	 * and wraps each in its own FrameLayout so the adapter can return them as list rows. A view
	 * that already has a parent cannot be added to another, hence the removeView calls.
	 */
	private void createViews(Activity activity) {
		activity.getLayoutInflater().inflate(R.layout.navigate_menu,
				menuContainer);

		list = (ListView) activity.findViewById(R.id.listViewNavigate);

		View buttonView = activity.findViewById(R.id.ButtonPanel);
		((ViewGroup) buttonView.getParent()).removeView(buttonView);
		FrameLayout buttonContainer = new FrameLayout(activity);
		buttonContainer.addView(buttonView);
		buttonPanel = buttonContainer;
		shareIb = (ImageButton) buttonView
				.findViewById(R.id.ImageButtonShare);
		shareIb.setOnClickListener(this);
		discoverIb = (ImageButton) buttonView
				.findViewById(R.id.ImageButtonDiscover);
		discoverIb.setOnClickListener(this);
		shopIb = (ImageButton) buttonView.findViewById(R.id.ImageButtonShop);
		shopIb.setOnClickListener(this);

		View userView = activity.findViewById(R.id.UserPanel);
		((ViewGroup) userView.getParent()).removeView(userView);
		FrameLayout userContainer = new FrameLayout(activity);
		userContainer.addView(userView);
		userPanel = userContainer;
		nameTv = (TextView) userView.findViewById(R.id.textViewName);
		badgeTv = (TextView) userView.findViewById(R.id.textViewBadge);
		coverIv = (ImageView) userView.findViewById(R.id.imageViewCover);
		profileIv = (ImageView) userView.findViewById(R.id.imageViewProfile);

		View loginView = activity.findViewById(R.id.LoginPanel);
		((ViewGroup) loginView.getParent()).removeView(loginView);
		FrameLayout loginContainer = new FrameLayout(activity);
		loginContainer.addView(loginView);
		loginPanel = loginContainer;
		loginBtn = (ImageButton) loginView.findViewById(R.id.imageButtonLogin);
		loginBtn.setOnClickListener(this);

		// The search button stays in the inflated layout rather than moving into a row.
		searchIb = (ImageButton) activity
				.findViewById(R.id.imageButtonSearch);

		searchIb.setOnClickListener(this);
	}

	/**
	 * Clears listeners, drawables and bitmaps and drops every view reference, so this helper no
	 * longer holds the activity's views.
	 */
	private void destroyViews() {
		list.setAdapter(null);
		list.setOnItemClickListener(null);
		list = null;

		feedMaskView.setOnTouchListener(null);
		feedMaskView = null;
		fragmentContainer = null;

		menuContainer.removeAllViews();
		menuContainer = null;

		buttonPanel = null;
		userPanel = null;
		loginPanel = null;

		shareIb.setImageDrawable(null);
		shareIb.setOnClickListener(null);
		shareIb = null;

		discoverIb.setImageDrawable(null);
		discoverIb.setOnClickListener(null);
		discoverIb = null;

		shopIb.setImageDrawable(null);
		shopIb.setOnClickListener(null);
		shopIb = null;

		loginBtn.setImageDrawable(null);
		loginBtn.setOnClickListener(null);
		loginBtn = null;

		searchIb.setImageDrawable(null);
		searchIb.setOnClickListener(null);
		searchIb = null;

		nameTv = null;
		badgeTv.setCompoundDrawables(null, null, null, null);
		badgeTv = null;

		coverIv.setImageBitmap(null);
		coverIv = null;

		profileIv.setImageBitmap(null);
		profileIv = null;
	}

	/**
	 * Fills the user panel from the current profile and starts the profile and cover downloads
	 * with a new downloader on each call.
	 */
	private void loadAccountInfo(Context context) {
		UserProfile profile = AccountManager.getInstance().getUserProfile();
		nameTv.setText(profile.getName());
		badgeTv.setText(Util.getBadgeTitleResource(profile.getBadge()));
		badgeTv.setCompoundDrawablesWithIntrinsicBounds(
				Util.getBadgeImageResource(context, profile.getBadge(), null),
				0, 0, 0);

		ImageDownloader download = new ImageDownloader(context);
		download.download(profile.getProfileURL(), new ImageDownloaderAdapter() {
			@Override
			public void onImageDownloaded(Bitmap bitmap) {
				// The views may have been released by destroyViews before a download finishes.
				if (profileIv != null && bitmap != null) {
					profileIv.setImageBitmap(bitmap);
				}
			}
		});
		download.download(profile.getCoverURL(), new ImageDownloaderAdapter() {
			@Override
			public void onImageDownloaded(Bitmap bitmap) {
				if (coverIv != null && bitmap != null) {
					coverIv.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * Every button closes the menu. Discover and shop open their feed only after the slide ends,
	 * while share and login route right away. Share, discover and shop also clear the highlight.
	 */
	@Override
	public void onClick(final View v) {
		if (v == shareIb) {
			setSelectedItem(-1);
			hideChannelMenu(null);
			// Sharing needs an account, so users without one are sent to login.
			if (AccountManager.getInstance().hasAccount()) {
				RouteHelper.getInstance().showPhotoActivity(
						v.getContext());
			} else {
				RouteHelper.getInstance().showLogin(v.getContext());
			}
			Analytics.logEvent("Navigate_Menu_Share_Click");
		} else if (v == discoverIb) {
			setSelectedItem(-1);
			hideChannelMenu(new Runnable() {
				@Override
				public void run() {
					v.getContext().startActivity(
							RouteHelper.getFeedIntent(v.getContext(),
									"all", "all"));
				}
			});
			Analytics.logEvent("Navigate_Menu_Discover_Click");
		} else if (v == shopIb) {
			setSelectedItem(-1);
			hideChannelMenu(new Runnable() {
				@Override
				public void run() {
					v.getContext().startActivity(
							RouteHelper.getFeedIntent(v.getContext(),
									"shop", "all"));
				}
			});
			Analytics.logEvent("Navigate_Menu_Shop_Click");
		} else if (v == searchIb) {
			hideChannelMenu(null);
			if (adapter != null) {
				adapter.onSearchButtonClick();
			}
			Analytics.logEvent("Navigate_Menu_Search_Click");
		} else if (v == loginBtn) {
			hideChannelMenu(null);
			RouteHelper.getInstance().showLogin(v.getContext());
			Analytics.logEvent("Navigate_Menu_Login_Click");
		}
	}

	/**
	 * Redraws the list only when the value changes, since getView applies the highlight.
	 */
	public void setSelectedItem(int index) {
		if (selectedItem != index) {
			selectedItem = index;
			listAdapter.notifyDataSetChanged();
		}
	}

	public int getSelectedItemPosition() {
		return selectedItem;
	}

	/**
	 * Lays rows out in sections ordered by the type constants below, each sized by getCount(int).
	 * With an account, 3 merchants and 5 channels: button 0, user 1, featured title 2, merchants 3
	 * to 5, channels 6 to 10, 11 rows in all. The channel title section always has 0 rows.
	 */
	private class ListViewAdapter extends BaseAdapter implements
			OnItemClickListener {
		static final int ItemViewTypeButton = 0;
		static final int ItemViewTypeUser = 1;
		static final int ItemViewTypeLogin = 2;
		static final int ItemViewTypeMerchantTitle = 3;
		static final int ItemViewTypeMerchant = 4;
		static final int ItemViewTypeChannelTitle = 5;
		static final int ItemViewTypeChannel = 6;

		@Override
		public int getViewTypeCount() {
			return 7;
		}

		@Override
		public int getCount() {
			int cnt = 0;
			for (int i = 0; i < getViewTypeCount(); ++i) {
				cnt += getCount(i);
			}

			return cnt;

		}

		private int getCount(int type) {
			switch (type) {
			case ItemViewTypeButton:
				return 1;
			case ItemViewTypeUser:
				// User and login rows swap with the account state, so exactly one of the two
				// shows.
				return AccountManager.getInstance().hasAccount() ? 1 : 0;
			case ItemViewTypeLogin:
				return AccountManager.getInstance().hasAccount() ? 0 : 1;
			case ItemViewTypeMerchantTitle:
				return 1;
			case ItemViewTypeMerchant:
				return merchants.size();
			case ItemViewTypeChannelTitle:
				return 0;
			case ItemViewTypeChannel:
				return channels.size();
			default:
				return 0;
			}
		}

		/**
		 * Walks the sections, subtracting each size until position falls inside one. For position
		 * 7 in the example above: 7-1=6, 6-1=5, login 0, 5-1=4, 4-3=1, channel title 0, then 1<5
		 * gives ItemViewTypeChannel. Positions past the end give getViewTypeCount().
		 */
		@Override
		public int getItemViewType(int position) {
			int viewTypeCnt = getViewTypeCount();
			for (int i = 0; i < viewTypeCnt; ++i) {
				if (position - getCount(i) < 0) {
					return i;
				} else {
					position -= getCount(i);
				}
			}

			return viewTypeCnt;

		}

		/**
		 * Returns the title's string resource id as an Integer for the title row, the merchant or
		 * channel for those rows, and null for the fixed panels.
		 */
		@Override
		public Object getItem(int position) {
			int row = getRowInViewType(position);
			switch (getItemViewType(position)) {
			case ItemViewTypeMerchantTitle:
				return R.string.channel_title_featured;
			case ItemViewTypeMerchant:
				return merchants.get(row);
			case ItemViewTypeChannel:
				return channels.get(row);
			default:
				return null;
			}
		}

		/**
		 * Same walk as getItemViewType, but returns the offset within the section; position 7
		 * gives 1, the second channel.
		 */
		public int getRowInViewType(int position) {
			int i = 0;
			for (; i < getViewTypeCount(); ++i) {
				if (position - getCount(i) < 0) {
					return position;
				} else {
					position -= getCount(i);
				}
			}

			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Fixed rows reuse the single prebuilt panels, title rows build a TextView, and channel
		 * and merchant rows fill a channel_row layout.
		 */
		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			View view = null;
			int type = getItemViewType(position);
			if (type == ItemViewTypeButton) {
				view = buttonPanel;
			} else if (type == ItemViewTypeUser) {
				view = userPanel;
			} else if (type == ItemViewTypeLogin) {
				view = loginPanel;
			}
			else if (type == ItemViewTypeChannelTitle || type == ItemViewTypeMerchantTitle) {
				if (convertview == null) {
					TextView textView = new TextView(parent.getContext());
					textView.setTextAppearance(parent.getContext(), android.R.attr.textAppearanceLarge);
					textView.setTextColor(parent.getContext().getResources().getColor(R.color.channel_header_text));
					// getItem gives the title's string resource id, which is looked up here and
					// shown upper-cased.
					textView.setText(parent.getContext().getString(((Integer)getItem(position)).intValue()).toUpperCase());
					textView.setBackgroundResource(R.drawable.nav__menu_grouptitle);
					textView.setGravity(Gravity.CENTER_VERTICAL);
					textView.setPadding(
							DisplayUtil.dipToPx(parent.getContext(), 10), 0, 0,
							0);
					convertview = textView;
				}
				view = convertview;
			}
			else if (type == ItemViewTypeChannel || type == ItemViewTypeMerchant) {
				View v = convertview;
				if (v == null || v.getClass() != ViewGroup.class) {
					LayoutInflater inflater = (LayoutInflater) parent
							.getContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.channel_row, null);
				}

				TextView channelTextView = (TextView) v
						.findViewById(R.id.textViewItemType);
				channelTextView.setTextColor(parent.getContext().getResources()
						.getColor(R.color.channel_text));
				String name;
				if (type == ItemViewTypeChannel) {
					Channel channel = (Channel) getItem(position);
					name = channel.getName();
				} else {
					User merchant = (User) getItem(position);
					name = merchant.getName();
				}
				channelTextView.setText(name);
				// While a row is highlighted the other rows fade to 0.2 alpha; with none
				// highlighted every row is fully opaque. A duration of 0 applies it at once.
				ObjectAnimator
						.ofFloat(v,
								"alpha",
								(selectedItem == -1 || selectedItem == position) ? 1
										: 0.2f).setDuration(0).start();

				ImageView imageView = (ImageView) v
						.findViewById(R.id.imageViewBackground);

				// A row index past the end of the image list gives no image.
				int row = getRowInViewType(position);
				Bitmap image = null;
				if (type == ItemViewTypeChannel) {
					if (row < channelImages.size()) {
						image = channelImages.get(row);
					}
				} else {
					if (row < merchantImages.size()) {
						image = merchantImages.get(row);
					}
				}
				imageView.setImageBitmap(image);
				ViewGroup.LayoutParams params = imageView.getLayoutParams();
				// Scaled to the list width, keeping the banner's aspect ratio: a 600x200 bitmap in
				// a 480 px list gives 200/600*480 = 160 px. Without a bitmap the default row
				// height is used.
				if (image != null) {
					params.height = (int) ((float) image.getHeight()
							/ image.getWidth() * parent.getWidth());
				} else {
					params.height = (int) parent.getContext().getResources()
							.getDimension(R.dimen.nav_menu_channel_height);
				}

				view = v;
			}

			return view;

		}

		/**
		 * Only user, channel and merchant rows react to clicks. The button and login panels handle
		 * clicks on their own buttons, and title rows are inert.
		 */
		@Override
		public boolean isEnabled(int position) {
			int viewType = getItemViewType(position);
			return viewType == ItemViewTypeUser
					|| viewType == ItemViewTypeChannel
					|| viewType == ItemViewTypeMerchant;
		}

		/**
		 * A merchant row selects that merchant's channel along with the merchant. The closing
		 * slide starts before the highlight is set, and the analytics record carries the channel
		 * key plus, for merchants, the merchant id.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int type = listAdapter.getItemViewType(position);
			if (type == ItemViewTypeChannel || type == ItemViewTypeMerchant) {
				Channel channel;
				User merchant = null;
				Map<String, Object> params = new HashMap<String, Object>();
				String event;
				if (type == ItemViewTypeChannel) {
					channel = (Channel) listAdapter.getItem(position);
					event = "Navigate_Menu_Channel_Click";
				} else {
					merchant = (User) listAdapter.getItem(position);
					channel = merchant.getMerchantChannel();
					event = "Navigate_Menu_Merchant_Click";
					params.put("Merchant", merchant.getMerchantId());
				}
				onChannelSelected(channel, merchant, adapter);
				setSelectedItem(position);
				params.put("Channel", channel.getKey());
				Analytics.logEvent(event, false, params);
			} else if (type == ItemViewTypeUser) {
				onProfileSelect();
				setSelectedItem(-1);
				Analytics.logEvent("Navigate_Menu_User_Click");
			}
		}
	}

	/**
	 * Called by the three static observables, possibly for a change another helper's request
	 * caused; any of them redraws the list.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable == channelObservable || observable == imageObservable
				|| observable == merchantObservable) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A new account loads the panel and then redraws so the user row replaces the login row.
	 * Removal only redraws, and an update only reloads the panel, since the row counts stay the
	 * same.
	 */
	AccountStateObserver observer = new AccountStateObserver() {

		@Override
		public void onAccountStateChange(JSONObject object) {
			switch (AccountManager.getInstance().getState()) {
			case AccountStateCreated:
				if (menuContainer != null) {
					loadAccountInfo(menuContainer.getContext());
				}
				// falls through to refresh the list
			case AccountStateRemoved:
				// Skipped once destroyViews has released the list.
				if (list == null) {
					break;
				}
				listAdapter.notifyDataSetChanged();
				break;
			case AccountStateUpdated:
				loadAccountInfo(menuContainer.getContext());
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		adapter = null;
	}

	public abstract FragmentManager getSupportFragmentManager();

	/**
	 * Clears the shared highlight without notifying any adapter; visible rows show the change on
	 * their next redraw.
	 */
	public static void resetSelection() {
		selectedItem = -1;
	}
}
