/*
 * Drives a slide-out favorites panel. Tapping the favorite button opens it for signed-in users and
 * routes everyone else to login; the panel shows liked posts or the wishlist according to a shared
 * mode flag. showMenu slides the fragment container left by the panel width and arms a touch mask
 * that closes the panel; hideMenu slides the container back, hides the panel and detaches the list
 * adapter. Each adapter fills itself through a load-more helper whose request callback feeds
 * results back into it. Item clicks go to the list, are forwarded to the adapter of the current
 * mode, close the menu and reach an optional FavoriteMenuHelperAdapter listener.
 */
package com.alvelio.viss.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.model.User;
import com.alvelio.viss.product.model.Box;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.product.view.ProductInfoView;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.LoadMoreAdapterViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Slides the fragment container left to reveal a favorites list with two modes, liked posts and
 * wishlist. onActivityCreated must run before showMenu, hideMenu or isMenuShown, and none of them
 * may run after onDestroy.
 */
public class FavoriteMenuHelper implements OnItemClickListener{

	/**
	 * Length in milliseconds of both the open slide and the close slide.
	 */
	private static final long DURATION = 300;
	/**
	 * Optional receiver of chosen items; when null, a clicked item only closes the menu and logs
	 * the event.
	 */
	FavoriteMenuHelperAdapter adapter;
	/**
	 * Overlay that is visible while the menu is open; showMenu gives it a touch listener that
	 * closes the menu, and hideMenu hides it as soon as the close slide starts.
	 */
	private View feedMaskView;
	private View fragmentContainer;
	private ListView list;
	private LikedBaseAdapter likedAdapter;
	private WishlistBaseAdapter wishlistAdapter;
	private View likedSelectedView;
	private View wishlistSelectedView;
	private ViewGroup listContainer;
	/**
	 * Static, so the chosen mode is shared by every instance and carries over to the next helper
	 * after onDestroy.
	 */
	private static boolean likedOrWishlist = true;	//true: liked, false: wishlist
	/**
	 * Created together with its adapter in getCurrentAdapter and cleared in onDestroy; the liked
	 * callback uses it to wrap changes to the adapter.
	 */
	LoadMoreAdapterViewHelper likedLoadMoreHelper;
	LoadMoreAdapterViewHelper wishlistLoadMoreHelper;
	/**
	 * True only between onActivityCreated and onDestroy; request callbacks can arrive later, so
	 * they check it before touching the list.
	 */
	private boolean created = false;
	/**
	 * Receives one page of liked posts. The begin/end update pair wraps the change only while the
	 * helper is live and the liked list is the one shown; in every other case the posts are still
	 * appended to the adapter.
	 */
	Post.PostListCallback likedPostCallback = new Post.PostListCallback() {
		
		@Override
		public void onComplete(List<Post> posts, JSONResult result, JSONRequest photosRequest) {
			if (created && likedOrWishlist)
			{
				likedLoadMoreHelper.beginUpdate(list);
			}
			likedAdapter.onPostLoaded(posts);
			if (created && likedOrWishlist)
			{
				likedLoadMoreHelper.endUpdate(list);
			}
			
			// An empty page makes onPostLoaded set hasMore false, so the count drops by the
			// load-more row, and the list is told to redraw.
			if (posts.size() == 0)
			{
				likedAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Receives the whole wishlist in one response and replaces the adapter's box list; a response
	 * that arrives after onDestroy, or while the liked mode is showing, is dropped.
	 */
	Box.BoxListCallback wishlistBoxCallback = new Box.BoxListCallback() {
		
		@Override
		public void onComplete(List<Box> list, JSONResult result, JSONRequest request) {
			
			if (created && !likedOrWishlist)
			{
				wishlistAdapter.setProducts(list);
				if (!likedOrWishlist)
				{
					wishlistAdapter.notifyDataSetChanged();
				}
			}
			
		}
	};
	/**
	 * Last requests started by the adapters, kept so onDestroy can cancel them.
	 */
	JSONRequest wishlistBoxRequest;
	JSONRequest likedPostRequest;
	/**
	 * Animator of the slide in progress, or null when none runs. Each listener clears it only if
	 * it still points at its own animation, so a newer slide stays recorded; isMenuShown reads it
	 * before Honeycomb.
	 */
	private Animator menuAnimator = null;
	public FavoriteMenuHelper() {
		
		
	}
	
	/**
	 * Binds the activity's views and inflates the panel into the FavoriteMenu container, which
	 * starts hidden. The mode markers take their state from the static flag, so a mode chosen
	 * earlier is restored. No adapter is attached here; showMenu attaches one on each open.
	 */
	public void onActivityCreated(Activity activity) {
		View favoriteIb;
		ImageButton likedIb;
		ImageButton wishlistIb;
		
		favoriteIb = activity.findViewById(R.id.imageButtonFavorite);
		favoriteIb.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Only signed-in users get the menu; everyone else is sent to the login screen.
				if (AccountManager.getInstance().hasAccount())
				{
					showMenu();
				}
				else
				{
					RouteHelper.getInstance().showLogin(v.getContext());
				}
				
			}
		});
		feedMaskView = activity.findViewById(R.id.viewFeedMask);
		fragmentContainer = activity.findViewById(R.id.FragmentContainer);

		listContainer = (ViewGroup) activity.findViewById(R.id.FavoriteMenu);
		listContainer.setVisibility(View.GONE);

		LayoutInflater inflater = activity.getLayoutInflater();
		inflater.inflate(R.layout.favorite_menu_view, listContainer);
		list = (ListView) listContainer.findViewById(R.id.listViewFavorite);
		list.setOnItemClickListener(this);
		// The list shows this view whenever the current adapter has no rows, for example a liked
		// list with no posts and no more pages.
		list.setEmptyView(listContainer.findViewById(android.R.id.empty));
		likedIb = (ImageButton) listContainer.findViewById(R.id.ImageButtonLiked);

		likedIb.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Switching mode swaps the list adapter at once, even while the menu is open, and
				// the choice persists through the static flag.
				setLikedOrWishlist(true);
				onModeChanged();
				Analytics.logEvent("Favorite_Menu_Liked_Click");
			}
		});
		likedSelectedView = listContainer.findViewById(R.id.imageViewLikedSelected);
		likedSelectedView.setVisibility(likedOrWishlist? View.VISIBLE:View.INVISIBLE);
		wishlistIb = (ImageButton) listContainer.findViewById(R.id.imageButtonWishlist);

		wishlistIb.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				setLikedOrWishlist(false);
				onModeChanged();
				Analytics.logEvent("Favorite_Menu_Wishlist_Click");
			}
		});

		wishlistSelectedView = listContainer.findViewById(R.id.ImageViewWishListSelected);
		wishlistSelectedView.setVisibility(likedOrWishlist? View.INVISIBLE: View.VISIBLE);
		created = true;
	}
	
	/**
	 * Cancels outstanding requests and drops the view and adapter references; the static mode flag
	 * and the listener field are left as they are.
	 */
	public void onDestroy() {
		if (likedPostRequest != null) 
		{
			likedPostRequest.cancel();
		}
		
		if (wishlistBoxRequest != null) 
		{
			wishlistBoxRequest.cancel();
		}
		// The list is detached from its adapters before their references are cleared, so it no
		// longer calls back into them.
		list.setOnItemClickListener(null);
		list.setAdapter(null);
		likedLoadMoreHelper = null;
		likedAdapter = null;
		wishlistLoadMoreHelper = null;
		wishlistAdapter = null;
		listContainer.removeAllViews();
		feedMaskView = null;
		fragmentContainer = null;
		list = null;
		likedSelectedView = null;
		wishlistSelectedView = null;
		listContainer = null;
		created = false;
	}
	
	/**
	 * Moves the selection marker to the new mode's button and attaches that mode's adapter,
	 * creating it if needed.
	 */
	private void onModeChanged() {
		
		likedSelectedView.setVisibility(likedOrWishlist ? View.VISIBLE : View.INVISIBLE);
		wishlistSelectedView.setVisibility(likedOrWishlist ? View.INVISIBLE : View.VISIBLE);
		list.setAdapter(getCurrentAdapter());
		
	}
	
	private static void setLikedOrWishlist(boolean likedOrWishlist) {
		
		FavoriteMenuHelper.likedOrWishlist = likedOrWishlist;
	}
	
	/**
	 * Creates each adapter lazily together with its load-more helper. onDestroy resets both pairs
	 * to null.
	 */
	private BaseAdapter getCurrentAdapter() {
		BaseAdapter current;
		if (likedOrWishlist)
		{
			if (likedAdapter == null)
			{
				likedAdapter = new LikedBaseAdapter();
				likedLoadMoreHelper = new LoadMoreAdapterViewHelper(likedAdapter);
			}
			current = likedAdapter;
		}
		else
		{
			if (wishlistAdapter == null)
			{
				wishlistAdapter =new WishlistBaseAdapter();
				wishlistLoadMoreHelper = new LoadMoreAdapterViewHelper(wishlistAdapter);
			}
			current = wishlistAdapter;
		}
		return current;
	}
	
	/**
	 * Shows the panel, attaches the current adapter, and slides the fragment container left by the
	 * panel's width. If the panel has not been measured, its width is 0, so the width from its
	 * layout params is used; a panel declared 240 pixels wide gives a translation of -240. The
	 * mask becomes visible at once, while its close-on-touch listener is set when the animation
	 * starts.
	 */
	public void showMenu(){
		
		ObjectAnimator animator;
		AnimatorSet set;
		int width;
		listContainer.setVisibility(View.VISIBLE);
		// hideMenu detaches the adapter after every close, so this reattaches the current mode's
		// adapter on each open, with its loaded data kept.
		if (list.getAdapter() == null)
		{
			list.setAdapter(getCurrentAdapter());
		}
		width = listContainer.getWidth();
		
		if (width == 0)
			width  = listContainer.getLayoutParams().width;
		animator = ObjectAnimator.ofFloat(fragmentContainer, "translationX", -width);
		
		set = new AnimatorSet();
		set.play(animator);
		set.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				menuAnimator = animation;
				feedMaskView.setOnTouchListener(new FeedMaskTouchListener());
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Before Honeycomb the translation does not move the real layout, so shift it with margins
				if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					RelativeLayout.LayoutParams params = (LayoutParams) fragmentContainer.getLayoutParams();
					params.rightMargin = list.getWidth();
					// A negative left margin equal to the right margin shifts the container left
					// by the list width without changing its width; the translation is then reset
					// to 0 so the shift is not applied twice.
					params.leftMargin = - params.rightMargin;
					fragmentContainer.setLayoutParams(params);
					ObjectAnimator.ofFloat(fragmentContainer, "translationX", 0).setDuration(0).start();
				}
				// A newer slide may have replaced menuAnimator; only a matching record is cleared.
				if (menuAnimator == animation)
				{
					menuAnimator = null;
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				if (menuAnimator == animation)
				{
					menuAnimator = null;
				}
			}
		});
		
		animator.setDuration(DURATION);
		set.start();
		feedMaskView.setVisibility(View.VISIBLE);
		// Starts a timed event that hideMenu ends.
		Analytics.logEvent("Favorite_Menu_Show", null, true);
	}
	
	/**
	 * Slides the fragment container back; once the slide ends, it runs the optional callback,
	 * hides the panel and detaches the list adapter. On Honeycomb and later the target translation
	 * is 0. Before Honeycomb the open state is held by margins with translation 0, so the slide
	 * runs from 0 to plus the panel width, which brings the container back to its resting place on
	 * screen.
	 */
	public void hideMenu(final Runnable onAnimationEndcallback) {
		ObjectAnimator animator;
		AnimatorSet set;
		int tranX = 0;
		if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			tranX = listContainer.getWidth();
			if (tranX == 0)
				tranX = listContainer.getLayoutParams().width;
		}
		
		animator = ObjectAnimator.ofFloat(fragmentContainer, "translationX", tranX);
		
		animator.setDuration(DURATION);
		
		set = new AnimatorSet();
		set.play(animator);
		set.addListener(new AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				menuAnimator = animation;
				// The mask is hidden when the slide starts, so touches reach the feed during the
				// close slide.
				feedMaskView.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					RelativeLayout.LayoutParams params = (LayoutParams) fragmentContainer.getLayoutParams();
					// Zero margins with a zero translation undo the open-state offset that
					// showMenu applied through margins.
					params.rightMargin = 0;
					params.leftMargin = 0;
					ObjectAnimator.ofFloat(fragmentContainer, "translationX", 0).setDuration(0).start();
				}
				if (menuAnimator == animation)
				{
					menuAnimator = null;
				}
				if (onAnimationEndcallback != null)
				{
					// The callback runs before the panel is hidden and the adapter is detached.
					onAnimationEndcallback.run();
				}
				// onDestroy may have run while the animation was in progress.
				if (listContainer != null)
				{
					listContainer.setVisibility(View.GONE);
				}
				clearListAdapter();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				if (menuAnimator == animation)
				{
					menuAnimator = null;
				}
			}
		});
		
		set.start();
		// Ends the timed event that showMenu started; this runs when the close starts, not when it
		// ends.
		Analytics.endTimedEvent("Favorite_Menu_Show");
	}
	
	private void clearListAdapter() {
		if (list != null)
		{
			list.setAdapter(null);
		}
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean isMenuShownHoneyComb() {
		// showMenu leaves a negative translation on these versions, so any value below 0 means the
		// menu is open or opening.
		return fragmentContainer.getTranslationX() < 0;
		
	}
	
	/**
	 * Before Honeycomb, the margin shows the open state only after an open slide ends, so the
	 * answer is inverted while any slide runs: an opening menu still has margin 0 and reports
	 * true, and a closing one still has a negative margin and reports false.
	 */
	public boolean isMenuShown() {
		boolean ret ;
		if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			RelativeLayout.LayoutParams params;
			params = (LayoutParams) fragmentContainer.getLayoutParams();
			ret = params.leftMargin < 0;
			if (this.menuAnimator != null) 
			{
				ret = !ret;
			}
		}
		else 
		{
			ret = isMenuShownHoneyComb();
		}
		return ret;
	}

	/**
	 * Sets the listener that receives chosen items; null is allowed.
	 */
	public void setAdapter(FavoriteMenuHelperAdapter adapter) {
		this.adapter = adapter;
		
	}
	
/**
 * Set on the feed mask when an open slide starts; a touch-down on the mask closes the menu and
 * consumes the touch, while other actions pass through.
 */
private class FeedMaskTouchListener implements View.OnTouchListener{

		

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				hideMenu(null);
				return true;
			}
			else 
			{

				return false;
			}
		}

	}

	/**
	 * Lists wishlist boxes. Until the first response arrives, products is null and the list has a
	 * single load-more row; after setProducts it has exactly the boxes and no load-more row.
	 */
	private class WishlistBaseAdapter extends BaseAdapter implements OnItemClickListener, LoadMoreAdapterViewHelper.LoadMoreListAdapter{
		private List<Box> products;
		private int ItemViewTypeLoadMore = 0;
		private int ItemViewTypeProduct = 1;


		public WishlistBaseAdapter() {
			
		}
		
		public void setProducts(List<Box> products)
		{
			this.products = products;

		}

		public int getCount() {
			// A null list means the wishlist is still loading, so one row is kept for the
			// load-more view; an empty response gives zero rows and the list's empty view.
			return products == null ? 1: products.size();
		}

		public Box getItem(int position) {
			return products.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 2;
		}


		@Override
		public int getItemViewType(int position) {
			return products == null && position == 0? ItemViewTypeLoadMore: ItemViewTypeProduct;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int type;
			View ret;

			type = getItemViewType(position);
			
			if (type == ItemViewTypeLoadMore)
			{
				ret = wishlistLoadMoreHelper.getLoadMoreView(parent.getContext(), convertView);
			}
			else 
			{
				if (convertView == null)
				{
					TextView textView;
					// New product rows are styled once here: the inventory spinner is hidden and
					// made unclickable, and the three text colors are set, so recycled rows keep
					// that styling.
					convertView = new ProductInfoView(parent.getContext(), null);
					View spinner = convertView.findViewById(R.id.SpinnerInventory);
					spinner.setClickable(false);
					spinner.setVisibility(View.INVISIBLE);
					textView = (TextView) convertView.findViewById(R.id.textViewTitle);
					textView.setTextColor(parent.getResources().getColor(R.color.channel_text));

					textView = (TextView) convertView.findViewById(R.id.textViewSource);
					textView.setTextColor(parent.getResources().getColor(R.color.channel_text));


					textView = (TextView) convertView.findViewById(R.id.textViewPrice);
					textView.setTextColor(parent.getResources().getColor(R.color.channel_text));
					
				}

				((ProductInfoView)convertView).setProduct(getItem(position).getProduct());
				ret = convertView;
			}
			return ret;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The menu starts closing before the listener is told, so the listener runs while the
			// close slide is playing.
			FavoriteMenuHelper.this.hideMenu(null);
			if (adapter != null)
			{
				adapter.onWishlistProductClick(getItem(position).getProduct());
			}
			Analytics.logEvent("Favorite_Menu_Wishlist_Item_Click");
		}

		/**
		 * Only product rows are clickable; the load-more row is not.
		 */
		public boolean isEnabled(int position) {
			return getItemViewType(position) == ItemViewTypeProduct;
		}

		@Override
		public void performLoadMore() 
		{
			// Requests the whole wishlist; the stored request is the one onDestroy cancels.
			wishlistBoxRequest = Box.requestMyWishlist( wishlistBoxCallback); 
		}

		@Override
		public boolean isLoadMoreRow(int position) {
			return products == null && position == 0? true: false;
		}
	}
	
	/**
	 * Lists liked posts, fetched in pages of 30. The rows are the loaded posts, followed by one
	 * load-more row at index likes.size() while hasMore is true.
	 */
	private class LikedBaseAdapter extends BaseAdapter implements OnItemClickListener, LoadMoreAdapterViewHelper.LoadMoreListAdapter{
		private int ItemViewTypeLoadMore = 0;
		private int ItemViewTypeLiked = 1;
		private List<Post> likes;
		private List<Bitmap> images;
		ImageDownloader downloader ;
		boolean hasMore;

		public LikedBaseAdapter() {
			this.likes = new ArrayList<Post>();
			this.images = new ArrayList<Bitmap>();
			// Starting with hasMore true gives a fresh adapter one row, the load-more row.
			hasMore = true;
		}

		public int getCount() {
			int count =likes.size() ;
			// For example, 30 posts with more to fetch give 31 rows, and the last one is the
			// load-more row.
			return (hasMore? 1:0) + count;
		}
		
		@Override
		public Post getItem(int position) {
			return likes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return hasMore && position == likes.size()?ItemViewTypeLoadMore:ItemViewTypeLiked;
		}

		@Override
		public void performLoadMore() {
			// The number of posts already loaded is the offset, so after 30 posts the next request
			// asks for 30 more starting at offset 30.
			likedPostRequest = User.requestMyLikedPost(likes.size() , 30, likedPostCallback);
		}

		@Override
		public boolean isLoadMoreRow(int position) {
			return getItemViewType(position) == ItemViewTypeLoadMore;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret;
			int type;
			type = getItemViewType(position);
			if (type == ItemViewTypeLoadMore)
			{
				ret = likedLoadMoreHelper.getLoadMoreView(parent.getContext(), convertView);
			}
			else 
			{
				if (convertView == null)
				{
					LayoutInflater inflater;
					inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.liked_item_view, null);
				}
				TextView textView;
				Post post = getItem(position);
				final ImageView iv = (ImageView) convertView.findViewById(R.id.imageViewLiked);
				final int index = position;
				// the tag lets a late download detect that the view was recycled for another row
				iv.setTag(index);
				if (position < images.size())
				{
					
					
					iv.setImageBitmap(images.get(position));
				}
				else 
				{
					// The recycled view's old picture is cleared first, so a stale thumbnail is
					// not shown while the download runs.
					iv.setImageBitmap(null);
					if (downloader == null )
					{
						downloader = new ImageDownloader(parent.getContext());
					}
					// The thumbnail URL is read from images/thumb in the post's JSON, with an
					// empty string when it is missing; one lazily created downloader serves every
					// row.
					downloader.download(JPath.parse(post.getJSONObject(), "images/thumb", ""), new SimpleImageDownloader.ImageDownloaderAdapter() {
						@Override
						public void onImageDownloaded(Bitmap bitmap) {
							if((Integer) iv.getTag() == index)
							{
								iv.setImageBitmap(bitmap);
							}
						}
					});
				}
				textView = (TextView) convertView.findViewById(R.id.textViewTitle);
				textView.setText(post.getAuthor().optString("name"));
				
				textView = (TextView) convertView.findViewById(R.id.textViewCreatedDate);
				SimpleDateFormat format = (new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()));
				textView.setText(format.format(new Date(post.getCreatedTime())));
				ret = convertView;
			}
			return ret;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) == ItemViewTypeLiked;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FavoriteMenuHelper.this.hideMenu(null);
			if (adapter != null)
			{
				adapter.onLikedPostClick(getItem(position));
			}
			Analytics.logEvent("Favorite_Menu_Liked_Item_Click");
		}
		
		/**
		 * Appends a page to the loaded posts; an empty page clears hasMore, which removes the
		 * load-more row and stops paging.
		 */
		void onPostLoaded(List<Post> posts)
		{
			if (posts != null)
			{
				likes.addAll(posts);
			}
			hasMore = posts.size() != 0;
		}

	}

	/**
	 * This helper is the list's click listener and forwards each click to the adapter of the
	 * current mode; if that adapter was never created, the click is ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		if (likedOrWishlist)
		{
			if (likedAdapter != null)
			{
				likedAdapter.onItemClick(parent, view, position, id);
			}
		}
		else 
		{
			if (wishlistAdapter != null)
			{
				wishlistAdapter.onItemClick(parent, view, position, id);
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		adapter = null;
	}
	
	/**
	 * Receives the item the user picked, once per click, after hideMenu has started the close
	 * slide.
	 */
	public interface FavoriteMenuHelperAdapter {

		void onLikedPostClick(Post item);
		
		void onWishlistProductClick(Product product);
	}
}
