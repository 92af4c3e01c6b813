/*
 * Adapter that shows a paged feed of posts in a list, either packed into rows of equal-width grid
 * cells (old model) or one post per row in a staggered layout with a product strip. onLoadMore
 * drives paging: before any feed exists it asks the registered FeedRequestHandler for the first
 * page, reported back through SimpleFeedCallback, and after that the feed requests further pages
 * itself. SimpleFeedCallback.onComplete adopts a new feed, reports an error code to the handler
 * and refreshes the list. Post deletions arrive through Post's delete observable, are held in
 * deletePostId and applied on the next onStart. Grid cells load images through loaders keyed by
 * feed index, and staggered rows load them through Universal Image Loader.
 */
package com.alvelio.viss.feed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.adapter.ProductAdapter;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.loader.ImageAsyncTaskLoaderCallback;
import com.alvelio.viss.model.Feed;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.Util;
import com.alvelio.viss.view.FeedView;
import com.alvelio.viss.widget.MGridView;
import com.alvelio.viss.widget.ScaleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFeedBaseAdapter extends FeedBaseAdapter implements Observer  {
	@SuppressWarnings("unused")
	private static final String TAG = "PostFeedBaseAdapter";
	/**
	 * Supplies the first page and is told when a request starts and ends; requestFeedComplete gets
	 * -1 on success, 1 on failure while posts are shown, and 0 on failure with no posts.
	 */
	public interface FeedRequestHandler {
		public JSONRequest requestFeed(int offset, int limit, Feed.FeedCallback callback);
		public void requestFeedStart(); 
	    public void requestFeedComplete(int resultCode);
    }

	/**
	 * True selects the grid-row layout, false the staggered one-post-per-row layout; it changes
	 * both the row count and the view built for each row.
	 */
	private boolean isOldModel= false;
	private Feed feed = null;
	/**
	 * Receives the result of the first-page request made through requestHandler.
	 */
	SimpleFeedCallback feedCallback = new SimpleFeedCallback();
	FeedRequestHandler requestHandler = null;
	/**
	 * Id of a post reported deleted by the observable; it is held here until onStart applies it.
	 */
	String deletePostId = null;	
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	
	ImageLoader mimageLoader;
	DisplayImageOptions options;

	public PostFeedBaseAdapter(Context context, LoaderManager mloaderManager) {
		super(context, mloaderManager);
		mimageLoader = ImageLoader.getInstance();
		
		// Images shown through mimageLoader use the default item drawable while loading, for an
		// empty URI and on failure, are cached in memory and on disk, and decode as RGB_565, two
		// bytes per pixel.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.item_default)
		.showImageForEmptyUri(R.drawable.item_default)
		.showImageOnFail(R.drawable.item_default)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
	}
	
	public void setLoadMoreVisibility(boolean visibility){
		if(loadMoreHelper != null){
			loadMoreHelper.setVisibility(visibility);
		}
	}
	
	public void setShowOldModel(boolean isOldModel){
		this.isOldModel= isOldModel;
	}
	
	@Override
	public JSONRequest onLoadMore() {
		if(requestHandler != null)
			requestHandler.requestFeedStart();
		if(feed == null)
			return requestHandler != null ? requestHandler.requestFeed(0, getFeedLoadLimit(), feedCallback) : null;
		else{
			return feed.requestLoadMore(getFeedLoadLimit());
		}
	}
	
	public void setRequestHandler(PostFeedBaseAdapter.FeedRequestHandler handler){
		requestHandler = handler;
	}
	
	/**
	 * Returns false here, so the grid path is taken; it also decides column count, item enabling
	 * and which image size key is read.
	 */
	public boolean isSingleColumnOrGrid() {	
		return false;
	}
	
	@Override
	int getNumberOfColumn() {
		return isSingleColumnOrGrid() ? 1 : getNumberOfColumnInGridMode();
	}
	
	public int getNumberOfColumnInGridMode() {
		return getContext().getResources().getInteger(R.integer.feed_num_column);
	}
	
	@Override
	public int getFeedLoadLimit() {
		// Page size is rows per page times grid columns, for example 5 rows of 3 columns gives 15
		// posts; it uses the grid column count even in single-column mode.
		return getContext().getResources().getInteger(R.integer.feed_load_limit_grid_in_row) * getNumberOfColumnInGridMode();
	}
	
	@Override
	int getNumberOfFeedRow() {
		int feedCnt = feed == null ? 0 : feed.length();
		// The grid model packs posts into rows, rounding up: 10 posts at 3 columns gives
		// ceil(3.33) = 4 rows, the last one partly filled.
		if(isOldModel){
			if(isSingleColumnOrGrid())
				return feedCnt;
			else	
				return (int) Math.ceil((float)feedCnt / getNumberOfColumnInGridMode());
		}
		else{
			return feedCnt;
		}
	}
	
	@Override
	int getLoadingRowCount() {
		// One extra loading row while there is no feed yet or the feed reports more pages.
		return feed == null || feed.hasMore() ? 1 : 0;
	}
	
	@Override
	public int getCount() {
		int cnt = 0;
		if(isStarted()) {
			// Zero before start; afterwards at least 1, so the list always has a row even with an
			// empty feed, otherwise feed rows plus loading, banner and offset rows.
			cnt = Math.max(1, (feed == null ? 0 : getNumberOfFeedRow()) + getLoadingRowCount() + getBannerRowCount() + getViewOffset());
		}
		return cnt;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Feed rows are list-clickable only in single-column mode; grid cells take their own
		// clicks through the listener set in createFeedGridView.
		return getItemViewType(position) == VIEW_TYPE_FEED ? isSingleColumnOrGrid() : super.isEnabled(position) ;
	}
	
	@Override
	public boolean isEmpty() {
		// True only when a feed exists, holds no posts and reports no more.
		return feed != null && feed.length() == 0 && !feed.hasMore();
	}
	
	@Override
	public Object getItem(int position) {
		// Only the view offset is removed, not banner rows, and the feed must already exist.
		position -= getViewOffset();
		return feed.getPost(position);
	}

	@Override
	void onReset() {
		// Dropping the feed makes the next onLoadMore ask the handler for offset 0 again.
		feed = null;
	}
	
	@Override
	public void onStart() {
		if(deletePostId != null) {
			// The deferred deletion runs once and is then cleared.
			deletePost(deletePostId);
			deletePostId = null;
		}
	}
	
	@Override
	public void onActivityCreated(Context context) {
		super.onActivityCreated(context);
		// Observer registration here is paired with removal in onDestroyView and onDestroy.
		if(feed != null)
			feed.addObserver(this);
		
		// Deletions of any post are reported here and recorded for the next onStart.
		Post.getDeleteObservable().addObserver(this);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(feed != null)
			feed.deleteObserver(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Post.getDeleteObservable().deleteObserver(this);
		// Clearing the callback makes configureFeedView build a fresh one with the current context
		// on the next bind.
		loaderCallback = null;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Notifications from the feed itself and anything arriving before a feed exists are
		// ignored; only a String id from the delete observable is recorded.
		if(feed == null || observable == feed) return;
		
		if(observable == Post.getDeleteObservable()) {
			if(data instanceof String) {
				deletePostId = (String)data;
			}
		}
	}
	
	private void deletePost(String postId) {
		// Posts after the removed index move down by one, so loaders numbered from that index up
		// to the new feed length are destroyed.
		int index = feed.delete(postId);
		if(index != -1) {
			for(int i = index; i < feed.length(); ++i) {
				getSupportLoaderManager().destroyLoader(i);
			}
		}
		boolean viewDeleted = false;
		// Only rows currently on screen are scanned for a view showing the deleted id.
		int firstPosition = getListView().getFirstVisiblePosition();
		int lastPosition = getListView().getLastVisiblePosition();
		for(int position = firstPosition; position <= lastPosition; ++position) {
			if(getItemViewType(position) == VIEW_TYPE_FEED) {
				if(!isSingleColumnOrGrid()) {
					for(int col = 0 ; col < getNumberOfColumnInGridMode() ; ++col) {
						// Row position maps to feed index by removing offset and banner rows,
						// multiplying by columns and adding the column: offset 1, 1 banner, 3
						// columns, position 4, column 2 gives (4-1-1)*3+2 = 8.
						Post post = feed.getPost(((position - getViewOffset()  - getBannerRowCount()) * getNumberOfColumnInGridMode()) + col);
						// Ids are compared without regard to case.
						if(post != null && postId.equalsIgnoreCase(post.getId())) {
							viewDeleted = true;
							// position - firstPosition is the child index of the row within the
							// list's visible children.
							deleteFeedViewInGrid(position - firstPosition, col);
							break;
						}
					}
				}
				else {
					Post post = feed.getPost(position - getViewOffset()  - getBannerRowCount());
					if(post != null && postId.equalsIgnoreCase(post.getId())) {
						viewDeleted = true;
						deleteFeedViewInSingleColumn(position - firstPosition);
						break;
					}
				}
			}
		}
		
		// A full refresh happens only when no visible cell matched the id.
		if(!viewDeleted)
			notifyDataSetChanged();
	}
	
	
	private void createFeedGridView(LinearLayout linearLayout) {
		// Each cell has weight 1, so with the row's weightSum equal to the column count the cells
		// share the width evenly; clicks read the feed index from the cell tag set in
		// configureFeedView.
		FeedGridView feedView = FeedGridView.inflateInto(linearLayout.getContext(), linearLayout);
		feedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int feedIndex = (Integer)v.getTag();
				if(viewHandler != null) {
					viewHandler.onFeedItemClick(feed, feedIndex);
				}
			}
		});

		((LinearLayout.LayoutParams)feedView.getLayoutParams()).weight = 1.0f;
	}
	
	/**
	 * Resolves the image URL for a feed index and delivers the bitmap to the bound ImageView or,
	 * without one, to the cell currently showing that index.
	 */
	class FeedImageAsyncTaskLoaderCallback extends ImageAsyncTaskLoaderCallback {
		public FeedImageAsyncTaskLoaderCallback(Context context) {
			super(context);
		}
		
		@Override
		public String getImageURL(int position, Bundle args) {
			// User posts use image_url; other posts read images[key], where a string resource
			// picks the post size in single-column mode and the feed size in grid mode; an
			// out-of-range index or missing key gives null.
			String imageUrl = null;
			if(position < feed.length()) {
				JSONObject post = feed.getPost(position).getJSONObject();
				
				
				if (post.optString("type").equals("user")) {
					imageUrl = post.optString("image_url", "");
				} else {
					try {
						imageUrl = post.getJSONObject("images").getString(
								getContext().getString(
										isSingleColumnOrGrid() ? R.string.post_image_size_key
												: R.string.feed_image_size_key));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return imageUrl;
		}

		@Override
		public void setImageResult(Loader<Bitmap> loader, Bitmap image, View rowView) {
			int feedIndex = getObjectId(loader);
			if(rowView != null && rowView instanceof ImageView) {
				((ImageView)rowView).setImageBitmap(image);
			}
			else {
				AbsListView listview = getListView();
				if(listview == null) return;
				int firstVisibleRow = listview.getFirstVisiblePosition();
				// Row comes from index and columns plus banner rows: index 7, 3 columns, 1 banner
				// gives row 3, and column 7 % 3 = 1.
				int row = (isSingleColumnOrGrid() ? feedIndex : feedIndex / getNumberOfColumnInGridMode()) + getBannerRowCount();
				if(getItemViewType(row) - getViewTypeOffset() == VIEW_TYPE_FEED) {
					row -= firstVisibleRow;
					// Rows scrolled off screen are skipped without setting the image.
					if(row < 0 || listview.getChildCount() <= row) return;
					View v = listview.getChildAt(row);
					if(!isSingleColumnOrGrid()) {
						int childIndex = feedIndex % getNumberOfColumnInGridMode();
						if(childIndex < ((ViewGroup)v).getChildCount())
							v = ((ViewGroup)v).getChildAt(childIndex);
					}
					ImageView iv = (ImageView)v.findViewById(R.id.imageViewFeed);
					if(iv != null)
						iv.setImageBitmap(image);
				}
			}
		}
		
		@Override
		public void onLoadFinished(Loader<Bitmap> loader, Bitmap image) {
			super.onLoadFinished(loader, image);
			// The loader helper is told the loader finished after the base class has delivered the
			// image.
			getLoaderHelper().onLoaderFinished(loader);
		}
	}
	
	/**
	 * Created lazily in configureFeedView and shared by every grid cell.
	 */
	FeedImageAsyncTaskLoaderCallback loaderCallback;

	/**
	 * A null post leaves the cell invisible but still laid out; the index is stored as a tag on
	 * the cell, image and name so click handlers and image delivery can read it.
	 */
	private final void configureFeedView(View feedView, int feedIndex, ViewGroup parent) {
		Post post = feed.getPost(feedIndex);
		feedView.setVisibility(post == null ? View.INVISIBLE : View.VISIBLE);
		feedView.setTag(feedIndex);
		ImageView iv = (ImageView)feedView.findViewById(R.id.imageViewFeed);
		iv .setTag(feedIndex);
		// Resetting to the default keeps a recycled cell from showing the previous post's image.
		iv.setImageResource(R.drawable.item_default);
		String name = "";
		boolean hasBuyNow = false;
		if(post != null) {
			
			boolean isUser = post.getJSONObject().optString("type", "").equals("user");
			if(isUser){
				name = post.getJSONObject().optString("name");
			}
			else{
				final JSONObject author = post.getAuthor();
				if(author != null)
					name = author.optString("name");
			}

			// A user post with no image URL keeps the default drawable and starts no loader.
			if(isUser && post.getJSONObject().optString("image_url", "").equals("")){
				iv.setImageResource(R.drawable.item_default);
			}
			else if(shouldLoadImage()){
				Bundle args = new Bundle();
				args.putInt("position", feedIndex);
				// Before layout the image has zero width, so a square limit is taken from the
				// parent width per column: 1080 wide at 3 columns gives 360 by 360.
				if(iv.getWidth() <= 0) {
					int width = parent.getWidth();
					if(!isSingleColumnOrGrid())
						width = width / getNumberOfColumnInGridMode();
					args.putInt("max_height", width);
					args.putInt("max_width", width);
				}
				else {
					args.putInt("max_height", iv.getHeight());
					args.putInt("max_width", iv.getWidth());
				}
				if(loaderCallback == null) {
					loaderCallback = new FeedImageAsyncTaskLoaderCallback(parent.getContext());
				}
				loaderCallback.setView(iv, feedIndex);
				// initLoader with an id that already has a loader reuses it instead of starting a
				// new load.
				getSupportLoaderManager().initLoader(getLoaderHelper().putLoaderId(feedIndex), args, loaderCallback);
			}
			// A post shows buy-now when it has its own buy-now URL or any tag has a non-empty
			// buy_now/url; the tag loop stops at the first match.
			if(!"".equals(post.getBuyNowURL())) {
				hasBuyNow = true;
			}
			if(!hasBuyNow) {
				JSONArray tags = post.getTags();
				if(tags != null) {
					for(int i = 0 ; i < tags.length() ; ++i) {
						String url = (String)JPath.parse(tags, String.format("[%d]/buy_now/url", i), "");
						if(url.length() != 0) {
							hasBuyNow = true;
							break;
						}
					}
				}
			}
			feedView.findViewById(R.id.play).setVisibility(post.hasYoutubeVideo() ? View.VISIBLE : View.GONE);	
		}
		
		TextView nameTv = (TextView)feedView.findViewById(R.id.textViewName);
		nameTv.setText(name);
		nameTv.setTag(feedIndex);
		
		ImageView buynow = (ImageView)feedView.findViewById(R.id.ImageViewBuyNow);
		try {
			// The badge is also shown when has_products is true; the non-short-circuit | evaluates
			// both sides.
			buynow.setVisibility((post != null && post.getJSONObject().optBoolean("has_products")) | hasBuyNow ? View.VISIBLE : View.GONE);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		if(isSingleColumnOrGrid()) {
			((FeedView)feedView).setPost(post.getJSONObject());
		}
		else {
			if(iv.getDrawable() == null)
				iv.setImageResource(R.drawable.item_default);
			feedView.findViewById(R.id.NameContainer).setVisibility(isImageOnlyGrid() ? View.INVISIBLE : View.VISIBLE);
			// Grid cells are made square: list width divided by columns, or the cell's own width
			// while the list is still unmeasured.
			if(((ListView)getListView()).getWidth() != 0)
				feedView.getLayoutParams().height = getListView().getWidth() / getNumberOfColumnInGridMode();
			else if(feedView.getWidth() != 0)
				feedView.getLayoutParams().height = feedView.getWidth();
		}
	}
	
	@Override
	View getFeedViewTypeView(int position, View rowView, ViewGroup parent) {
		
		if(isOldModel){
			// Only a LinearLayout row can be reused; any other recycled view is replaced by a new
			// row holding one cell per column.
			if(rowView == null || !(rowView instanceof LinearLayout)) {
				LinearLayout linearLayout = new LinearLayout(parent.getContext());
				
				linearLayout.setWeightSum(getNumberOfColumnInGridMode());
				for(int i = 0 ; i < getNumberOfColumnInGridMode() ; i++) {
					createFeedGridView(linearLayout);
				}
				rowView = linearLayout;
			}
			LinearLayout vg = (LinearLayout)rowView;
			// Looping to the larger of column count and existing child count adds missing cells
			// and hides surplus ones as GONE rather than removing them.
			for(int i = 0 ; i < Math.max(getNumberOfColumnInGridMode(), vg.getChildCount()) ; ++i) {
				if(i >= vg.getChildCount()) {
					createFeedGridView(vg);
				}
				vg.getChildAt(i).setVisibility(i < getNumberOfColumnInGridMode() ? View.VISIBLE : View.GONE);
				if(i < getNumberOfColumnInGridMode()) {
					View feedView = vg.getChildAt(i);
					// Cell indices run across the row: row 2 at 3 columns shows posts 6, 7 and 8.
					int feedIndex = getNumberOfColumnInGridMode() * position + i;
					configureFeedView(feedView, feedIndex, parent);
				}
			}
			vg.setWeightSum(getNumberOfColumnInGridMode());
		}else {
			
			int feedIndex ;
			ViewHolder holder = null;
			// A staggered row is inflated once and its child views cached in a ViewHolder on the
			// row tag for reuse.
			if (rowView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.feed_staggered_view,parent, false);
				holder.imageView = (ScaleImageView) rowView.findViewById(R.id.imageViewFeed);
				holder.play = (ImageView) rowView.findViewById(R.id.play);
				holder.nameContainer = (FrameLayout) rowView.findViewById(R.id.NameContainer);
				holder.textViewName = (TextView) rowView.findViewById(R.id.textViewName);
				holder.textView_date = (TextView) rowView.findViewById(R.id.textView_date);
				holder.textView_location = (TextView) rowView.findViewById(R.id.textView_location);
				holder.imageViewBuyNow = (ImageView) rowView.findViewById(R.id.ImageViewBuyNow);
				holder.product_gridview = (MGridView) rowView.findViewById(R.id.product_gridview);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			// In the staggered model the position maps straight to the feed index.
			feedIndex = position;
			// Returns null when there is no feed or it holds no posts.
			if (feed == null || feed.length() <= 0)
				return  null;
			
			Post post = feed.getPost(feedIndex);
			holder.imageView.setImageResource(R.drawable.item_default);
			if (post != null) {
				holder.imageView.setTag(feedIndex);
				// The listener reads the index from the tag, so a recycled row reports the post it
				// currently shows.
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int feedIndex = (Integer) v.getTag();
						
						if (viewHandler != null) {
							viewHandler.onFeedItemClick(feed, feedIndex);
						}
					}
				});
				String name = "";
				boolean hasBuyNow = false;
				if (post != null) {
					final JSONObject author = post.getAuthor();

					boolean isUser = post.getJSONObject().optString("type","").equals("user");
					if (isUser) {
						name = post.getJSONObject().optString("name");
					} else if (author != null) {
						name = author.optString("name");
					}
					if(author!= null){
						String location = author.optString("location");
						// The location line is a space, the "from" string resource, another space,
						// then the author's location.
						holder.textView_location.setText(" " + context.getString(R.string.from) + " " + location);
					}
					if(post.getJSONObject() != null){
						long created_time = post.getJSONObject().optLong("created_time");
						// created_time is in seconds and is scaled to milliseconds before
						// formatting, so 1000 becomes 1000000.
						holder.textView_date.setText("" + Util.getCreated_time(created_time * 1000));
					}
					
					
					if (isUser&& post.getJSONObject().optString("image_url", "").equals("")) {
						holder.imageView.setImageResource(R.drawable.item_default);

					} else if (shouldLoadImage()) {
						String imagePath = null;
						
						JSONObject json = post.getJSONObject();

						if (json.optString("type").equals("user")) {
							imagePath = json.optString("image_url", "");
						} else {
							try {
								
								// Tablets always use the post-size key; phones choose by column
								// mode, as getImageURL does.
								if(Util.isTabletDevice(getContext())) {
									imagePath = json.getJSONObject("images").getString(
											getContext().getString(R.string.post_image_size_key));
									
								} else {
									
									imagePath = json.getJSONObject("images").getString(
											getContext().getString(
													isSingleColumnOrGrid() ? R.string.post_image_size_key
															: R.string.feed_image_size_key));
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						mimageLoader.displayImage(imagePath, holder.imageView, options);
					}
					if (!"".equals(post.getBuyNowURL())) {
						hasBuyNow = true;
					}
					if (!hasBuyNow) {
						JSONArray tags = post.getTags();
						if (tags != null) {
							for (int i = 0; i < tags.length(); ++i) {
								String url = (String) JPath.parse(tags,
										String.format("[%d]/buy_now/url",i), "");
								if (url.length() != 0) {
									hasBuyNow = true;
									break;
								}
							}
						}
					}

					holder.play.setVisibility(post.hasYoutubeVideo() ? View.VISIBLE : View.GONE);

				}

				holder.textViewName.setText(name);
				holder.textViewName.setTag(feedIndex);

				ImageView buynow = holder.imageViewBuyNow;
				try {
					// The buy-now badge is always hidden in the staggered layout
					buynow.setVisibility(View.GONE);
					
					// The product strip shows only when has_products is true and the post has at
					// least one product; each bind builds a new ProductAdapter.
					if(post.getJSONObject().optBoolean("has_products")) {
						List<Product> products = post.getProducts();
						if(products != null && products.size() > 0) {
							holder.product_gridview.setVisibility(View.VISIBLE);
							ProductAdapter adapter = new ProductAdapter(getContext(), products);
							holder.product_gridview.setAdapter(adapter);
							holder.product_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									
									Product product = products.get(position);
									// The post's JSON goes in as the tag argument, so the Tag_Id
									// logged is the post's _id.
									onTagItemProductClick(product.getJSONObject(), post.getJSONObject(), post);
								}
							});
						}else {
							holder.product_gridview.setVisibility(View.GONE);
						}
					}else {
						holder.product_gridview.setVisibility(View.GONE);
					}
					
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

				if (isSingleColumnOrGrid()) {
					((FeedView) rowView).setPost(post.getJSONObject());
				} else {

					if (holder.imageView.getDrawable() == null)
						holder.imageView.setImageResource(R.drawable.item_default);
					holder.nameContainer.setVisibility(isImageOnlyGrid()? View.INVISIBLE : View.VISIBLE);

				}
			}
		}
		return rowView;

	}
	
	/**
	 * The single product is saved as a one-element array under this adapter's class name, and the
	 * product screen opens at index 0 using that key before the click is logged.
	 */
	public void onTagItemProductClick(JSONObject product, JSONObject tag, Post post) {
		JSONArray array = new JSONArray();
		array.put(product);
	
		String key = getClass().getName();
		Product.save(key, array);
		RouteHelper.getInstance().showProducts(getContext(), key, 0);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("Tag_Id", tag.optString("_id"));
		params.put("Product_Id", product.optString("_id"));
		params.put("Post_Id", post.getJSONObject().optString("_id"));
		params.put("URL", product.optString("link"));
		Analytics.logEvent("Product_Click", params, false);
	}
	
	/**
	 * Child views of one staggered row, looked up once when the row is inflated.
	 */
	public class ViewHolder {
		public ScaleImageView imageView;
		public FrameLayout nameContainer;
		public TextView textViewName;
		public ImageView play;
		public ImageView imageViewBuyNow;
		public TextView textView_date;
		public TextView textView_location;
		public MGridView product_gridview ;
		
	}
	
	private void showErrorDialog() {
		
		// The builder is made once and reused for later errors.
		if (builder == null) {
			builder = new AlertDialog.Builder(context)
					.setTitle(R.string.no_item_found).setCancelable(true)
					.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Cancelling, by button or otherwise, marks the feed as having more
							// again, so the loading row returns and paging can be retried.
							if(feed!=null){
								feed.setHasMore(true);
							}
							
						}
					});
		}

		if (builder != null) {
			// A dialog still showing is cancelled first, which also runs the cancel listener, so
			// only one error dialog is on screen.
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
				dialog = null;
			}
			dialog = builder.create();
			dialog.show();
		}
	}
	
	private class SimpleFeedCallback extends Feed.FeedCallback {
		@Override
		public void onResultAppend() {
			super.onResultAppend();
		}
		
		@Override
		public void onComplete(Feed newFeed, JSONResult result,JSONRequest request) {
			System.err.println("onComplete");
			// Stays -1 on success; a missing result, an error or missing data gives 1 with the
			// dialog when the new feed has posts, else 0.
			int error = -1;
			if(result == null || result.hasError() || result.getData() == null) {
				if(newFeed != null && newFeed.length() > 0) {
					error = 1;
					showErrorDialog();
				}
				else
					error = 0;
			}
		
			if(requestHandler != null) {
				requestHandler.requestFeedComplete(error); 
			}

			// A new feed replaces the current one between beginUpdate and endUpdate, and this
			// adapter observes the new one. A null feed keeps the current one.
			if(newFeed != null && newFeed != feed) {
				// The list update is bracketed by beginUpdate and endUpdate only when the view
				// exists.
				if(isViewCreated()) 
				loadMoreHelper.beginUpdate(getListView());
				feed = newFeed;
				feed.addObserver(PostFeedBaseAdapter.this);
			}
			// With a load cap, paging stops once the feed reaches it: cap 60 and length 60 sets
			// hasMore to false.
			if(getFeedLoadMax() != FEED_LOAD_MAX_UNLIMITED)
				feed.setHasMore(feed.hasMore() && feed.length() < getFeedLoadMax());
			
			if(isViewCreated()) {
				// On error the list is not refreshed, except when the feed ended with no posts and
				// no more, so the empty state can show.
				if(error == -1)
					notifyDataSetChanged();
				loadMoreHelper.endUpdate(getListView());	
				if (feed.hasMore() == false && feed.length() == 0){
					notifyDataSetChanged();
				}
			}
		}
	}


}
