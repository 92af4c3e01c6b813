/*
 * Shows one post as a scrolling page: the post body, a social bar, one cell per tag, a post-wide
 * product row and a comment list. inflateInto or setPost stores the post, and once the view is
 * attached, onPostLoaded fills the analytics map and init binds the child views and registers an
 * account observer. loadPostDetail, called from init or onPageSelected, either renders detail the
 * post already holds or fetches it, and the fetch result is copied into the held post before
 * onPostDetailLoad renders it. Child views report taps through SimplePostViewAdapter, which
 * handles navigation, likes and comments itself and forwards the rest to an outer
 * PostPageViewAdapter. Detaching cancels the stored requests, unhooks the adapters and removes the
 * observer.
 */
package com.alvelio.viss.post;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.FacebookManager;
import com.alvelio.viss.account.SimplePlatformManager;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.login.LoginActivity;
import com.alvelio.viss.model.Comment;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.product.model.Product;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.ServiceRequest;
import com.alvelio.viss.util.WeChatManager;
import com.alvelio.viss.view.TagView;
import com.alvelio.viss.widget.CircleImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens both for taps from the product row and tag cells it wires, and for clicks on the
 * more-comments button.
 */
public class PostPageView extends ScrollView implements
	TagCellView.OnTagItemClickListener, View.OnClickListener {

	/**
	 * Set by init and nulled on detach, so a null value means init has not run since the last
	 * attachment.
	 */
	PostView postView;
	PostSocialView socialView;
	ProgressBar moreCommentProgress;
	Button moreCommentBtn;

	/**
	 * Shared by every callback below; the detail callback copies fresh JSON into this object
	 * rather than replacing it.
	 */
	Post post = null;

	/**
	 * Created in init; shown while a new comment is submitted and dismissed by the comment
	 * callback or the post-detail callback.
	 */
	ProgressDialog progress;
	/**
	 * Kept so that detach can cancel requests still in flight; requestComments and comment
	 * submission also cancel their previous request before starting another.
	 */
	JSONRequest postRequest, newCommentRequest, commentRequest;
	/**
	 * Analytics parameters for the current post, refilled by onPostLoaded; onTagItemSelect copies
	 * it before adding Tag_Id.
	 */
	final HashMap<String, String> postParams = new HashMap<String, String>();
	TagCellView postProductView = null;

	
	/**
	 * Inflates without attaching, so setPost only stores the post; adding the view to an attached
	 * root then triggers onAttachedToWindow, which sees the post and builds the page. With a null
	 * root the caller must add the view itself.
	 */
	public static PostPageView inflateInto(Context context, ViewGroup root, Post post) {
		LayoutInflater fac = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PostPageView postPageView = (PostPageView) fac.inflate(R.layout.post_page_view, root, false);
		postPageView.setPost(post);
		if (root != null) {
			root.addView(postPageView);
		}
		return postPageView;
	}
	/**
	 * Created in init, registered with AccountManager there and removed again on detach.
	 */
	AccountManager.AccountStateObserver receiver;

	/**
	 * Only the XML-inflation constructor exists; children are looked up later in init, not here.
	 */
	public PostPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Before attachment this only stores the post; once attached it rebuilds the page through
	 * onPostLoaded and init.
	 */
	public void setPost(Post post) {
		this.post = post;
		if (isAdded()) {
			onPostLoaded();
			// A page attached without a post was made invisible; a post that needs no fetch shows
			// it again.
			if (!isFromNotification()) {
				getScrollView().setVisibility(View.VISIBLE);
			}
		}
	}
	public Post getPost() {
		return this.post;
	}
	/**
	 * Refreshes the analytics map for this post before init wires the views; optString gives an
	 * empty string for a missing key.
	 */
	private void onPostLoaded() {
		postParams.put("Id", post.getJSONObject().optString("_id"));
		postParams.put("Author", post.getAuthor().optString("name"));
		postParams.put("Author Id", post.getAuthor().optString("_id"));
		init();
	}
	
	public PostView getPostView() {
		return postView;
	}
	
	/**
	 * Mirrors attachment; asynchronous callbacks check it before touching child views that detach
	 * may have released.
	 */
	boolean added = false;
	private boolean isAdded() {
		return added;
	}
	/**
	 * Re-attaching after a detach rebuilds the page, because detach nulls postView. Edit mode
	 * skips loading, so the layout preview shows no data. The scroll view stays invisible while
	 * there is no post or the post lacks created_by; setPost or the detail callback makes it
	 * visible again.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		added = true;
		if (postView == null && !isInEditMode() && post != null) {
			onPostLoaded();
		}
		if ((post == null || isFromNotification()) && !isInEditMode()) {
			getScrollView().setVisibility(View.INVISIBLE);
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		added = false;
		
		// The views are set up by init, which never runs for a page attached without a post.
		if (postView != null) {
			postProductView.setOnTagClickListener(null);
			
			socialView.setAdapter(null);
			socialView = null;
			
			postView.setAdapter(null);
			postView = null;
		}
		
		// Cancelled so that pending requests do not report back to a page that is no longer
		// attached.
		if (postRequest != null) {
			postRequest.cancel();
		}
		if (newCommentRequest != null) {
			newCommentRequest.cancel();
		}
		if (commentRequest != null) {
			commentRequest.cancel();
		}
		
		// Without this the singleton keeps a reference to this view, and its account callback
		// would keep firing.
		AccountManager.getInstance().deleteObserver(receiver);
		
		// Drops the outer adapter; setAdapter must be called again if the view is reattached.
		adapter = null;
	}
	
	/**
	 * Binds the child views by id and resets them to their hidden starting state. Detail is
	 * rendered here only when the post already holds it; otherwise rendering waits for
	 * onPageSelected.
	 */
	private void init() {
		progress = new ProgressDialog(getContext());
		progress.setCanceledOnTouchOutside(false);
		progress.setMessage(getContext().getString(R.string.loading_message));
		// Any account change re-renders or refetches the page through
		// updateLayoutOnAccountStateChanged.
		receiver = new AccountManager.AccountStateObserver() {
			@Override
			public void onAccountStateChange(JSONObject profile) {
				updateLayoutOnAccountStateChanged();
			}
		};
		AccountManager.getInstance().addObserver(receiver);
		postView = (PostView) findViewById(R.id.postView);
		postView.setPost(post);
		// In the layout editor the adapter and the hiding are skipped, so the preview shows the
		// views as laid out.
		if (!isInEditMode()) {
			postView.setAdapter(postViewAdapter);
		}

		socialView = (PostSocialView) findViewById(R.id.PostSocialView);
		if (!isInEditMode()) {
			socialView.setVisibility(View.GONE);
			socialView.setAdapter(postViewAdapter);
		}

		postProductView = (TagCellView) findViewById(R.id.PostProduct);
		if (!isInEditMode()) {
			postProductView.setOnTagClickListener(this);
			postProductView.setVisibility(View.GONE);
		}
		
		moreCommentProgress = (ProgressBar) findViewById(R.id.CommentProgressBar);
		moreCommentBtn = (Button) findViewById(R.id.buttonMoreComments);
		if (!isInEditMode()) {
			moreCommentBtn.setVisibility(View.GONE);
			moreCommentBtn.setOnClickListener(this);
		}

		// The views above start hidden again, so the detail and comments count as not shown yet.
		detailLoaded = false;
		commentsLoaded = false;
		// When the post object already carries full detail, loadPostDetail renders it without a
		// request.
		if (post != null && post.isDetailLoaded()) {
			loadPostDetail();
		}
	}

	/**
	 * On AccountStateCreated the post is always refetched. On AccountStateRemoved a post that
	 * already has detail is simply re-rendered, and otherwise it is fetched. Other states are
	 * ignored, and both fetches report through callback.
	 */
	private void updateLayoutOnAccountStateChanged() {
		switch (AccountManager.getInstance().getState()) {
			case AccountStateCreated:
				Post.requestPost(post.getJSONObject().optString("_id"), callback);
				break;
			case AccountStateRemoved:
				if (post.isDetailLoaded()) {
					onPostDetailLoad();
				}
				else {
					Post.requestPost(post.getJSONObject().optString("_id"), callback);
				}
				break;
		}
	}
	
	/**
	 * Receives a freshly fetched Post, whose JSON is copied into the page's own post object. The
	 * copy happens even when detached, but views are touched only while attached. A null post
	 * means the load failed and only a toast is shown; the progress dialog is dismissed in either
	 * case.
	 */
	Post.PostCallback callback = new Post.PostCallback() {
		@Override
		public void onComplete(Post post, JSONResult result, JSONRequest request) {
			if (post != null) {
				// Read before setJSONObject, because the fetched JSON may contain created_by and
				// would turn the check false; the captured value decides whether the hidden page
				// must now be shown.
				boolean fromNotification = isFromNotification();
				post.setDetailLoaded(true);
				PostPageView.this.post.setJSONObject(post.getJSONObject());
				if (isAdded()) {
					postView.setPost(post);
					if (fromNotification) {
						postView.setPost(post);
						postView.loadStaticData();
						getScrollView().setVisibility(View.VISIBLE);
					}
					onPostDetailLoad();
				}
			}
			else {
				Toast.makeText(getContext(), R.string.error_load_post, Toast.LENGTH_LONG).show();
			}
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		}
	};

	/**
	 * Set once comments are inserted into the container, and reset by init.
	 */
	boolean commentsLoaded = false;
	/**
	 * Renders cached detail, or requests it, at most once per init. Example: a post with detail
	 * and 3 comments is rendered by onPostDetailLoad, which inserts the 3 and sets commentsLoaded,
	 * so the block below is skipped.
	 */
	private void loadPostDetail() {
		if (!detailLoaded) {
			if (post.isDetailLoaded()) {
				onPostDetailLoad();
			}
			else {
				postRequest = Post.requestPost(post.getJSONObject().optString("_id"), callback);
			}
		}
		//comments
		if (!commentsLoaded && post.getComments() != null) {
			// This covers a post that holds comments but not detail yet: they are shown now, and
			// onPostDetailLoad later clears and re-inserts them.
			if (post.getComments().size() != 0) {
				onCommentsLoaded(post.getComments());
			}
		}
	}

	/**
	 * True once onPostDetailLoad has rendered; it stops loadPostDetail from rendering or fetching
	 * again until init resets it.
	 */
	private boolean detailLoaded = false;
	/**
	 * Renders every section from the post's current JSON. Tag cells are reused by index: tag i
	 * updates child i of TagCellContainer.
	 */
	private void onPostDetailLoad() {
		postView.loadPost(post);
		socialView.setPost(post);
		socialView.setVisibility(View.VISIBLE);

		JSONArray tags = post.getTags();
		for (int i = 0; i < tags.length(); ++i) {
			updateTagCell(i, tags.optJSONObject(i));
		}
		if (post.getProducts().size() != 0) {
			postProductView.setVisibility(View.VISIBLE);
			updatePostBuyRow();
		}
		
		// Comment views are rebuilt from scratch, so re-rendering after an account change or a
		// later fetch does not duplicate them.
		clearCommentViews();
		// The spinner shows while more comments exist. If none are held locally they are requested
		// at once; otherwise the held ones are shown, and the button appears when more remain.
		moreCommentProgress.setVisibility(!post.hasMoreComments() ? View.GONE : View.VISIBLE);
		if (post.getComments().isEmpty()) {
			if (post.hasMoreComments()) {
				requestComments();
			}
		}
		else {
			onCommentsLoaded(post.getComments());
		}

		detailLoaded = true;
	}
	

	/**
	 * A new cell is inflated only when child pos is missing. Example: with two cells present and
	 * pos 2, getChildAt returns null, so a new cell is appended at index 2.
	 */
	public void updateTagCell(int pos, JSONObject obj) {
		ViewGroup container = (ViewGroup) findViewById(R.id.TagCellContainer);
		View view = container.getChildAt(pos);
		if (view == null) {
			TagCellView tagCell = TagCellView.inflateInto(getContext(), null);
			tagCell.setOnTagClickListener(this);

			container.addView(tagCell, pos);
			view = tagCell;
		}
		if (view != null && view instanceof TagCellView) {
			((TagCellView) view).setTagObject(obj);
		}
	}

	/**
	 * A post that is not shopable passes null to setPostObject.
	 */
	private void updatePostBuyRow() {
		View postProduct = findViewById(R.id.PostProduct);
		if (postProduct != null && postProduct instanceof TagCellView) {
			((TagCellView) postProduct).setPostObject(post.isShopable() ? post.getJSONObject() : null);
		}
	}

	/**
	 * True when the post JSON has no created_by key. Such a page stays invisible on attach until
	 * callback shows it after the fetch.
	 */
	private boolean isFromNotification() {
		return !post.getJSONObject().has("created_by");
	}

	private ScrollView getScrollView() {
		return (ScrollView) findViewById(R.id.scrollView);
	}
	
	/**
	 * Keeps one comment-page request in flight at a time. Results arrive in commentCallback.
	 */
	private void requestComments() {
		if (commentRequest != null) {
			commentRequest.cancel();
		}
		commentRequest = post.requestComments(commentCallback);
	}
	
	/**
	 * Passes a fetched page of comments to onCommentsLoaded, which ignores it once the view is
	 * detached.
	 */
	private class GetCommentListCallback extends Comment.CommentListCallback {

		@Override
		public void onComplete(List<Comment> comments,
				JSONResult jsonResult, JSONRequest request) {
			onCommentsLoaded(comments);
		}
		
	}
	GetCommentListCallback commentCallback = new GetCommentListCallback();
	
	/**
	 * pos is an index in CommentContainer; the view is filled from the comment's JSON before it is
	 * added.
	 */
	private void insertCommentView(Comment comment, int pos) {
		LayoutInflater fac = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View commentView = fac.inflate(R.layout.comment_view, null);
		
		initCommentView(commentView, comment.getJSONObject());
		
		ViewGroup rootView = (ViewGroup) findViewById(R.id.CommentContainer);
		rootView.addView(commentView, pos);
	}
	/**
	 * On success the new comment is appended to the post's list and its view is placed at the
	 * matching index. Then comment_count is raised by one in the JSON, and both views re-read the
	 * post so their counts agree.
	 */
	private class NewCommentCallback extends Comment.CommentCallback {

		@Override
		public void onComplete(Comment comment, JSONResult jsonResult,
				JSONRequest request) {
			if (progress.isShowing()) {
				progress.dismiss();
			}
			if (comment == null) {
				Toast.makeText(getContext(), R.string.error_and_try_again, Toast.LENGTH_LONG).show();
				return;
			}
			// Example: with three comments held, the new one becomes index 3 and its view goes to
			// position 3.
			post.getComments().add(comment);
			insertCommentView(comment, post.getComments().size() - 1);
			
			try {
				post.getJSONObject().put("comment_count", post.getCommentCount() + 1);
				if (!post.isCommented()) {
					post.setCommented(true);
				}
				postView.setPost(post);
				socialView.setPost(post);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	
	}
	
	NewCommentCallback newCommentCallback = new NewCommentCallback();

	private void clearCommentViews() {
		((ViewGroup) findViewById(R.id.CommentContainer)).removeAllViews();
	}
	/**
	 * Each comment is inserted at index 0, so a list a, b, c ends up in the container as c, b, a,
	 * above any comments already shown. The call is ignored when detached.
	 */
	private void onCommentsLoaded(List<Comment> comments) {
		if (isAdded()) {
			for (Comment comment : comments) {
				insertCommentView(comment, 0);
			}
			moreCommentProgress.setVisibility(View.GONE);
			moreCommentBtn.setVisibility(!post.hasMoreComments() ? View.GONE : View.VISIBLE);
			commentsLoaded = true;
		}
	}

	/**
	 * getBottom is relative to the parent, so adding each ancestor's top until the scroll view
	 * gives the position in scroll content. Example: a view with bottom 120 in a container at top
	 * 300 gives 420. A null parent stops without scrolling; a non-View parent ends the sum early.
	 */
	private void scrollToView(View view) {
		// add up the offsets of the parents between the view and the scroll view
		int calculatedY = view.getBottom();
		ViewParent parent = view.getParent();
		while (parent != getScrollView()) {
			if (parent == null) {
				return;
			}
			if (parent instanceof View) {
				calculatedY += ((View) parent).getTop();
				parent = parent.getParent();
			}
			else {
				break;
			}
		}
		getScrollView().smoothScrollTo(0, calculatedY);
	}
	/**
	 * pos must be a current child index of TagCellContainer.
	 */
	private void scrollToTagView(int pos) {
		ViewGroup container = (ViewGroup) findViewById(R.id.TagCellContainer);
		View view = container.getChildAt(pos);
		scrollToView(view);
	}

	/**
	 * Binds one comment's JSON to a comment_view. created_time is in seconds and is multiplied by
	 * 1000 for Date; for example, 1000 becomes 1,000,000 ms.
	 */
	private void initCommentView(View commentView, final JSONObject comment) {
		final JSONObject user = comment.optJSONObject("created_by");
		final CircleImageView iv = (CircleImageView) commentView
				.findViewById(R.id.imageViewCommentedUser);
		// A comment without created_by gets the default avatar, and its name text is left as the
		// layout has it.
		if (user == null || user.optString("social_profile_pic") == null) {
			iv.setImageResource(R.drawable.mine__profilepic_default);
		}
		else {
			ImageDownloader download = new ImageDownloader(commentView.getContext());
			download.download(user.optString("social_profile_pic"),
					new SimpleImageDownloader.ImageDownloaderAdapter() {
						@Override
						public void onImageDownloaded(Bitmap bitmap) {
							iv.setImageBitmap(bitmap);
						}

					});

			TextView tv = (TextView) commentView
					.findViewById(R.id.textViewCommentedUser);
			tv.setText(user.optString("name"));
		}

		Date createdDate = new Date(comment.optLong("created_time") * 1000);
		TextView timeTv = (TextView) commentView
				.findViewById(R.id.textViewCommentTime);
		timeTv.setText(DateFormat.format(
				getContext().getString(R.string.date_format), createdDate));

		TextView tv = (TextView) commentView.findViewById(R.id.textViewComment);
		tv.setText(comment.optString("comment"));

		// Like toggling is optimistic: the server call runs on a background thread, while the
		// button state, count text and comment JSON change at once.
		Button likeButton = (Button) commentView.findViewById(R.id.imageButtonLikeComment);
		likeButton.setSelected(comment.optBoolean("liked"));
		likeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Without an account the user is sent to login and nothing changes.
				if (!AccountManager.getInstance().hasAccount()) {
					getContext().startActivity(new Intent(getContext(), LoginActivity.class));
				}
				else {
					final boolean liked = !v.isSelected();
					new Thread() {
						@Override
						public void run() {
							ServiceRequest.likeComment(comment.optString("_id"), liked);
						}
					}.start();
					v.setSelected(liked);
					// Example: like_count 4 and not yet selected gives 5. A second tap reads 5
					// back from the updated JSON and gives 4.
					int lc = comment.optInt("like_count") + (liked ? 1 : -1);
					((Button) v).setText(String.valueOf(lc));
					try {
						comment.put("liked", liked);
						comment.put("like_count", lc);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});
		likeButton.setText(comment.optString("like_count"));

		// Opens the author's profile when the comment has one; the click is logged either way.
		commentView.findViewById(R.id.BackgroundView).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (user != null) {
					RouteHelper.getInstance().showProfile(getContext(), user.optString("_id"));
				}
				Analytics.logEvent("Post_Comment_Click");
			}
		});
	}
	
	/**
	 * Only tags whose info/tag_type is user and whose info/tag_value/_id is not empty open a
	 * profile; other tags do nothing here.
	 */
	private void onTagSelect(JSONObject tag) {
		String tagValueId = JPath.parse(tag, "info/tag_value/_id", "");
		if (!"".equals(tagValueId)) {
			String tagType = JPath
					.parse(tag, "info/tag_type", "");
			if ("user".equals(tagType)) {
				RouteHelper.getInstance().showProfile(getContext(), tagValueId);
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	/**
	 * Taps from tag cells; the copy keeps Tag_Id out of the shared postParams.
	 */
	@Override
	public void onTagItemSelect(JSONObject tag) {
		onTagSelect(tag);

		HashMap<String, String> params = new HashMap<String, String>(postParams);
		params.put("Tag_Id", tag.optString("_id"));
		Analytics.logEvent("Post_Tag_List_Click", params, false);
	}
	/**
	 * Saves the single product under this class's name and passes the same key and index 0 to
	 * showProducts.
	 */
	@Override
	public void onTagItemProductClick(JSONObject product, JSONObject tag) {
		JSONArray products = new JSONArray();
		products.put(product);
		String key = getClass().getName();
		Product.save(key, products);
		RouteHelper.getInstance().showProducts(getContext(), key, 0);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("Tag_Id", tag.optString("_id"));
		params.put("Product_Id", product.optString("_id"));
		params.put("Post_Id", post.getJSONObject().optString("_id"));
		params.put("URL", product.optString("link"));
		Analytics.logEvent("Product_Click", params, false);
	}
	/**
	 * Logged with Source tag, which separates it from the post_row and post buy-now events that
	 * share the BuyNow_Click name.
	 */
	@Override
	public void onTagItemBuyNowClick(JSONObject tag) {
		Uri uri = Uri.parse(JPath.parse(tag, "buy_now/url", ""));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		getContext().startActivity(intent);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("Tag_Id", tag.optString("_id"));
		params.put("Post_Id", post.getJSONObject().optString("_id"));
		params.put("URL", uri.toString());
		
		params.put("Source", "tag");
		Analytics.logEvent("BuyNow_Click", params, false);
	}
	/**
	 * Handles the post-wide buy-now from the product row; logged with Source post_row.
	 */
	@Override
	public void onTagItemPostBuyNowClick() {
		Uri uri = Uri.parse(this.post.getBuyNowURL());
		if (uri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			getContext().startActivity(intent);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Post_Id", post.getJSONObject().optString("_id"));
			params.put("URL", uri.toString());
			
			params.put("Source", "post_row");
			Analytics.logEvent("BuyNow_Click", params, false);
		}
	}
	
	/**
	 * The single listener shared by PostView and PostSocialView. Double tap, share, tag button and
	 * delete go to the outer adapter and are dropped when none is set, for instance after detach.
	 */
	private class SimplePostViewAdapter implements PostView.PostViewAdapter,
		PostSocialView.PostSocialViewAdapter {
		
		/**
		 * Built on first use and then reused, so its title keeps the caption from that first use.
		 */
		AlertDialog deleteDialog = null;
		
		public void onPostTagButtonClick(View view) {
			if (adapter != null) {
				adapter.onPostPageTagButtonClick(post, view);
			}
		}
		
		public void onProfileClick(View view, String userId) {
			RouteHelper.getInstance().showProfile(getContext(), userId);
		}
		/**
		 * Chooses by the tag's contents. One product opens that product; several scroll to the
		 * tag's cell; no products but a buy_now/url opens that link. Anything else goes to
		 * onTagSelect.
		 */
		@Override
		public void onPostTagViewClick(TagView view, JSONObject tag) {
			JSONArray products = JPath.parse(tag, "products", new JSONArray());
			if (products.length() > 0) {
				if (products.length() == 1) {
					JSONObject product = products.optJSONObject(0);
					// getClass here is the inner adapter class, so this key differs from the one
					// onTagItemProductClick uses; each save and showProducts pair uses the same
					// key.
					String key = getClass().getName();
					Product.save(key, products);
					RouteHelper.getInstance().showProducts(view.getContext(), key, 0);
					
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("Has_Account", AccountManager.getInstance().hasAccount());
					params.put("Product_ID", product.optString("_id"));
					params.put("Post_ID", post.getJSONObject().optString("_id"));
					
					params.put("Source", "tag");
					Analytics.logEvent("BuyNow_Click", params, false);
				}
				else {
					// JSONObject.equals is identity, so only the very object held in the post's
					// tags matches the tapped tag.
					for (int i = 0; i < post.getTags().length(); ++i) {
						if (tag.equals(post.getTags().optJSONObject(i))) {
							scrollToTagView(i);
						}
					}
				}
			}
			else if (!"".equals(JPath.parse(tag, "buy_now/url", ""))) {
				String url = JPath.parse(tag, "buy_now/url", "");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				view.getContext().startActivity(intent);
				HashMap<String, Object> params = new HashMap<String, Object>();
				if (AccountManager.getInstance().hasAccount()) {
					params.put("User_ID", AccountManager.getInstance().getUserProfile().getId());
				}
				params.put("URL", url);
				params.put("Post_ID", post.getJSONObject().optString("_id"));
				
				params.put("Source", "tag");
				Analytics.logEvent("BuyNow_Click", params, false);
			}
			else {
				onTagSelect(tag);
			}
		}

		@Override
		public void onKeywordClick(String keyword) {
			RouteHelper.getInstance().showSearch(getContext(), keyword);
		}
		@Override
		public void onImageDoubleTap() {
			if (adapter != null) {
				adapter.onPostPageImageDoubleTap(post);
			}
		}

		/**
		 * liked is the new state reported by the view. The count is adjusted locally by one, e.g.
		 * 10 with liked true gives 11, and stored on the post before both views refresh. The
		 * server call is not awaited.
		 */
		@Override
		public void onLike(final boolean liked) {
			if (!AccountManager.getInstance().hasAccount()) {
				getContext().startActivity(new Intent(getContext(), LoginActivity.class));
			}
			else {
				new Thread() {
					@Override
					public void run() {
						ServiceRequest.likePost(post.getJSONObject().optString("_id"), liked);
					}
				}.start();
				int lc = post.getLikeCount() + (liked ? 1 : -1);
				post.setLikeCount(lc);
				post.setLiked(liked);
				socialView.updateLikeCountText(liked, lc);
				postView.setLiked(liked);
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("Source", "Post");
				Analytics.logEvent("Post_" + (liked ? "Like" : "Unlike"), params, false);
			}
		}

		/**
		 * Downloads the post's images/thumb and shares the caption, id and bitmap; a null bitmap
		 * shows an error instead. postView is told the share finished only while attached, since
		 * detach nulls it.
		 */
		@Override
		public void onWeChatButtonClick() {
				ImageDownloader download = new ImageDownloader(getContext()); 
				
				download.download(JPath
					.parse(post.getJSONObject(), "images/thumb", ""),
					new SimpleImageDownloader.ImageDownloaderAdapter() {
						@Override
						public void onImageDownloaded(Bitmap bitmap) {
							if (bitmap == null) {
								Toast.makeText(getContext(), R.string.error_and_try_again, Toast.LENGTH_LONG).show();
							}
							else {
								WeChatManager.getInstance().shareTo(false, post.getCaption(), post.getJSONObject().optString("_id"), bitmap);
							}
							if (isAdded()) {
								postView.onWeChatShareFinish();
							}
						}
						
					});
		}

		/**
		 * The author's is_following flag changes in the JSON at once; the request runs on a
		 * background thread.
		 */
		@Override
		public void onFollowUserButtonClick(final boolean isFollow) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					JSONObject author = post.getAuthor();
					if (author != null) {
						ServiceRequest.followUser(author.optString("_id"), isFollow);
					}
					
				}
			}).start();
			JSONObject author = post.getAuthor();
			if (author != null) {
				try {
					author.put("is_following", isFollow);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("Target_User_Id", author.optString("_id"));
				Analytics.logEvent("User_" + (isFollow ? "Follow" : "Unfollow"), params, false);
			}
		}

		/**
		 * With products, this scrolls to postView's second child; with none, it opens the post's
		 * buy-now URL when that is non-empty. The event is logged in both cases, with URL only in
		 * the second.
		 */
		@Override
		public void onPostBuyNowButtonClick(View v) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Post_ID", post.getJSONObject().optString("_id"));
			if (AccountManager.getInstance().hasAccount()) {
				params.put("User_ID", AccountManager.getInstance().getUserProfile().getId());
			}
			String url;
			if (post.getProducts().size() != 0) {
				scrollToView(postView.getChildAt(1));
			}
			else {
				url = post.getBuyNowURL();
				if (url.length() != 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					v.getContext().startActivity(intent);
				}
				params.put("URL", url);
			}
			params.put("Source", "post");
			Analytics.logEvent("BuyNow_Click", params, false);
		}

		@Override
		public void onShareButtonClick(View v) {
			if (adapter != null) {
				adapter.onPostShareButtonClick(post, v);
			}
		}

		/**
		 * Replaces any earlier pending submission. The progress dialog stays up until a callback
		 * dismisses it.
		 */
		@Override
		public void onAlertDialogTextInputSubmit(String comment) {
			if (newCommentRequest != null) {
				newCommentRequest.cancel();
			}
			if (!progress.isShowing()) {
				progress.show();
			}
			Analytics.logEvent("Post_Comment", postParams, false);
			newCommentRequest = Comment.requestNewComment(post.getJSONObject().optString("_id"), comment, newCommentCallback);
		}

		/**
		 * Likes the post's URL on Facebook. If the response shows an expired session, the user is
		 * asked to log in again, and the like is retried after a successful login; nothing happens
		 * after detach.
		 */
		private void performFacebookLike() {
			FacebookManager.getInstance().likePost(post.getPostURL(), new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					if (isAdded()) {
						FacebookManager.reloginIfSessionExpired(getContext(), response.getError(),
								new FacebookManager.FacebookLoginAdapter() {
									@Override
									public void onLogin(boolean success, Object error,
											SimplePlatformManager.RequestCallback callback) {
										if (success) {
											SimplePostViewAdapter.this.performFacebookLike();
										}
									}
								});
					}
				}
			});
		}

		/**
		 * Newlines become spaces first; captions over 18 characters are cut to 15 plus an
		 * ellipsis, so a 20-character caption shows 15 characters and "...".
		 */
		@Override
		public void onPostDeleteButtonClick() {
			String title = post.getCaption().replace("\n", " ");
			if (title.length() > 18) {
				title = title.substring(0, 15) + "...";
			}
			if (deleteDialog == null) {
				deleteDialog = new AlertDialog.Builder(getContext())
				.setTitle(getContext().getString(R.string.delete_post_title, title))
				.setMessage(R.string.delete_post_message)
				.setPositiveButton(R.string.delete_post_button_title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The deletion itself is left to the outer adapter; with none set,
						// confirming does nothing.
						if (adapter != null) {
							adapter.onPostDelete(post);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(true)
				.create();
			}
			deleteDialog.show();
		}

		/**
		 * Builds a YouTube watch URL from the post's video id and opens it with a view intent.
		 */
		@Override
		public void onVideoButtonClick(View v) {
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + post.getYoutubeId())));
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Video_ID", post.getYoutubeId());
			params.put("Post_ID", post.getJSONObject().optString("_id"));
			Analytics.logEvent("Youtube_Play", params, false);
		}
	}
	
	SimplePostViewAdapter postViewAdapter = new SimplePostViewAdapter();
	
	/**
	 * Callbacks for actions the page cannot finish itself, implemented by the host.
	 */
	public static interface PostPageViewAdapter {
		void onPostPageImageDoubleTap(Post post);
		void onPostShareButtonClick(Post post, View shareButton);
		void onPostDelete(Post post);
		void onPostPageTagButtonClick(Post post, View view);
	}
	
	/**
	 * Cleared on detach.
	 */
	PostPageViewAdapter adapter = null;

	public void setAdapter(PostPageViewAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Does nothing until a post is set, and expects init to have found the child views. Repeated
	 * calls are cheap, because detailLoaded and commentsLoaded stop the work from repeating.
	 */
	public void onPageSelected() {
		if (post != null) {
			loadPostDetail();
		}
	}
	/**
	 * Only the more-comments button is handled: it swaps itself for the spinner and requests the
	 * next page, and onCommentsLoaded shows the button again if more comments remain.
	 */
	@Override
	public void onClick(View v) {
		if (v == moreCommentBtn) {
			moreCommentBtn.setVisibility(View.GONE);
			moreCommentProgress.setVisibility(View.VISIBLE);
			requestComments();
		}
	}

}
