/*
 * Shows one post as a list row: author and avatar, time, caption with tappable #/@ keywords, the
 * post image with a tag overlay, a color palette and action buttons. Child views are looked up
 * only once, on the first window or list attach, and onViewReady then fills them from the post set
 * earlier with setPost. loadDynamicData refreshes follow, like, palette, buy-now and tag-button
 * state and starts image downloads; before initialization it does nothing. Clicks, image taps,
 * keyword and tag clicks go to the PostViewAdapter. While attached, the view observes account
 * changes to refresh the follow and delete buttons.
 */
package com.alvelio.viss.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.bitmap.BitmapCache;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader;
import com.alvelio.viss.login.LoginActivity;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.util.WeChatManager;
import com.alvelio.viss.view.ColorPaletteView;
import com.alvelio.viss.view.KeywordFlowLayout;
import com.alvelio.viss.view.TagPanelView;
import com.alvelio.viss.view.TagView;
import com.alvelio.viss.widget.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own tag-click, tag-link and keyword-chip listener, so those events go through the
 * methods below to the adapter.
 */
public class PostView extends LinearLayout implements TagView.OnShopableTagClickListener, View.OnClickListener, KeywordFlowLayout.KeywordFlowLayoutAdapter {
	/**
	 * Stays null until setPost or loadPost, and onViewReady does nothing while it is null.
	 */
	private Post post = null;

	private PostViewAdapter adapter;
	private PostImageView postIv;
	private CircleImageView profileIv;
	private TextView authorTv;
	private View followContainer;
	private ImageButton followIb;
	private TextView followTv;
	private TextView followingTv;
	private ImageButton likeIb;
	private ImageButton tagIb;
	private ImageButton shareIb;
	private ImageButton weChatIb;
	private ColorPaletteView colorPalette;
	private TextView captionTv;
	private TagPanelView tagPanelView;
	private ImageButton buyNowIb;
	private TextView timeTv;
	private ImageButton deleteIb;
	/**
	 * Holds only Post_Id, put there by setPost; each tag-click event copies it and adds Tag_Id, so
	 * this base map never gains per-tag keys.
	 */
	private final Map<String,String> flurryMap = new HashMap<String,String>();
	private ImageButton videoIb;
	/**
	 * Set at the end of initViews; until then every child field is null, so loadDynamicData and
	 * downloadImages return early and a second attach skips the lookups.
	 */
	private boolean initialized = false;

	private ImageDownloader postDownloader;
	private ImageDownloader profileDownloader;

	SimpleImageDownloader.ImageDownloaderAdapter postDownloadAdapter = new SimpleImageDownloader.ImageDownloaderAdapter() {
		@Override
		public void onImageDownloaded(Bitmap bitmap) {
			if (getParent() == null)
				return;
			// A failed download keeps what is shown and leaves the image to be fetched again.
			if (bitmap == null)
				return;

			// Checked before the new bitmap is set, so the fade-in runs only when the view was
			// empty, not when a cached feed-size image is being replaced.
			boolean hasImage = postIv.getDrawable() != null && ((BitmapDrawable)postIv.getDrawable()).getBitmap() != null;
			onPostImageLoaded(bitmap);
			// Stops later downloadImages calls from fetching the post image again.
			postImageLoaded = true;
			if (!hasImage) {
				animateShowImageView(postIv);
			}
		}
	};

	/**
	 * The avatar is revealed and faded in only on its first successful load; later loads just swap
	 * the bitmap.
	 */
	SimpleImageDownloader.ImageDownloaderAdapter profileDownloadAdapter = new SimpleImageDownloader.ImageDownloaderAdapter() {
		@Override
		public void onImageDownloaded(Bitmap bitmap) {
			if (bitmap == null) return;
			profileIv.setImageBitmap(bitmap);
			if (profileIv.getVisibility() != VISIBLE) {
				profileIv.setVisibility(VISIBLE);
				animateShowImageView(profileIv);
			}
		}
	};
	/**
	 * True only when the full post-size image is shown; the feed-size fallback in onViewReady
	 * leaves it false so a download still follows.
	 */
	boolean postImageLoaded = false;

	private PostButtonOnClickListener buttonOCL = new PostButtonOnClickListener();
	/**
	 * Left null in edit mode, where no gesture detector is built.
	 */
	PostViewOnTouchListener postViewOTL;

	public PostView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			postViewOTL = new PostViewOnTouchListener(context);
		}
	}

	/**
	 * Only stores the post and its analytics id; views are filled when the view is first attached.
	 */
	public void setPost(Post post) {
		this.post = post;
		flurryMap.put("Post_Id", post.getJSONObject().optString("_id"));
	}

	/**
	 * Refreshes only dynamic data; caption, time and keywords are updated by loadStaticData alone.
	 */
	public void loadPost(Post post) {
		this.post = post;
		loadDynamicData(post);
	}

	public void setAdapter(PostViewAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Tags are laid over the image only when the author JSON carries an is_following key.
	 */
	private void onPostImageLoaded(Bitmap bitmap) {
		postIv.setImageBitmap(bitmap);
		if (post.getAuthor().has("is_following")) {
			loadTags();
		}
	}

	private void animateShowImageView(View iv) {
		// The zero-length animation sets alpha to 0 at once, so the second one always fades from
		// fully transparent to opaque with the default duration.
		ObjectAnimator.ofFloat(iv, "alpha", 0).setDuration(0).start();
		ObjectAnimator.ofFloat(iv, "alpha", 1).start();
	}

	public static PostView inflateInto(Context context, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false so the returned view is the layout root, which must be a PostView
		// for the cast; it is added to the parent by hand, or not at all when the parent is null.
		View view = inflater.inflate(R.layout.post_view, parent, false);
		if (parent != null) parent.addView(view);
		return (PostView) view;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Lookups and first fill happen once; later attaches only register the account observer
		// again.
		if (!initialized) {
			initViews();
			onViewReady();
		}
		// Registered on every attach and removed on detach, so a detached row gets no account
		// callbacks.
		AccountManager.getInstance().addObserver(accountObserver);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AccountManager.getInstance().deleteObserver(accountObserver);
	}

	private void onViewReady() {
		if (post == null)
			return;

		this.loadStaticData();
		if (post.getAuthor().has("is_following")) {
			loadDynamicData(post);
		}
		// Video posts skip the cache, since their image comes from the video thumbnail in
		// downloadImages.
		if (!post.hasYoutubeVideo()) {
			Bitmap cachedImage = BitmapCache.getInstance().get(getContext(),
					JPath.parse(post.getJSONObject(),
							"images/" + getContext().getString(R.string.post_image_size_key), ""),
					getWidth(), getHeight());
			if (cachedImage != null) {
				onPostImageLoaded(cachedImage);
				postImageLoaded = true;
			} else {
				// On a miss for the post-size key, the feed-size image is shown as a placeholder
				// without setting postImageLoaded, so the download started at the end still
				// fetches the larger image.
				cachedImage = BitmapCache.getInstance().get(getContext(),
						JPath.parse(post.getJSONObject(),
								"images/" + getContext().getString(R.string.feed_image_size_key), ""),
						getWidth(), getHeight());
				onPostImageLoaded(cachedImage);
			}
		}

		// Runs the dynamic fill again, which starts the image downloads.
		this.loadDynamicData(post);
	}

	/**
	 * Same one-time setup as a window attach, but without registering the account observer.
	 */
	void onAttachedToListView() {
		if (!initialized) {
			initViews();
			onViewReady();
		}
	}

	boolean isInitialized() {
		return initialized;
	}

	public void setLiked(boolean liked) {
		likeIb.setSelected(liked);
	}

	/**
	 * Profile image and author name share one listener that passes the author's _id to the
	 * adapter; the other buttons go through buttonOCL, which tells them apart by identity.
	 */
	private void initViews() {
		OnClickListener profileOCL = new OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.onProfileClick(v, post.getAuthor().optString("_id"));
			}
		};

		profileIv = (CircleImageView) this.findViewById(R.id.imageViewProfile);
		profileIv.setOnClickListener(profileOCL);
		authorTv = (TextView) this.findViewById(R.id.textViewAuthor);
		authorTv.setText("");
		authorTv.setOnClickListener(profileOCL);
		followContainer = this.findViewById(R.id.frameLayoutFollowContainer);
		followIb = (ImageButton) this.findViewById(R.id.imageButtonFollow);
		followIb.setOnClickListener(buttonOCL);
		followTv = (TextView) this.findViewById(R.id.textViewFollow);
		followingTv = (TextView) this.findViewById(R.id.TextViewFollowing);
		tagIb = (ImageButton) this.findViewById(R.id.imageButtonTag);
		tagIb.setOnClickListener(buttonOCL);
		// Kept disabled until loadDynamicData enables it for posts whose detail has loaded.
		tagIb.setEnabled(false);
		likeIb = (ImageButton) this.findViewById(R.id.imageButtonLike);
		likeIb.setOnClickListener(buttonOCL);
		shareIb = (ImageButton) this.findViewById(R.id.imageButtonShare);
		shareIb.setOnClickListener(buttonOCL);
		weChatIb = (ImageButton) this.findViewById(R.id.ImageButtonWeChat);
		weChatIb.setEnabled(WeChatManager.getInstance().isWeChatInstalled());
		// 51 of 255 is about 20% opacity, dimming the button when WeChat is missing.
		weChatIb.setAlpha(WeChatManager.getInstance().isWeChatInstalled() ? 255 : 51);
		weChatIb.setOnClickListener(buttonOCL);
		colorPalette = (ColorPaletteView) this.findViewById(R.id.colorPaletteView);
		captionTv = (TextView) this.findViewById(R.id.textViewCaption);
		captionTv.setVisibility(View.GONE);
		captionTv.setText("");
		postIv = (PostImageView) this.findViewById(R.id.PostImageView);
		postIv.setOnTouchListener(postViewOTL);
		tagPanelView = (TagPanelView) this.findViewById(R.id.frameLayoutTagContainer);
		// This view handles both shoppable-link and tag clicks from the tag panel.
		tagPanelView.setOnTagViewShopableLinkOpenListener(this);
		tagPanelView.setOnTagViewClickListener(this);
		buyNowIb = (ImageButton) this.findViewById(R.id.ImageButtonBuyNow);
		buyNowIb.setOnClickListener(buttonOCL);
		timeTv = (TextView) this.findViewById(R.id.textViewTime);
		timeTv.setText("");
		deleteIb = (ImageButton) this.findViewById(R.id.ImageButtonDelete);
		deleteIb.setOnClickListener(buttonOCL);
		videoIb = (ImageButton) this.findViewById(R.id.play);
		videoIb.setOnClickListener(buttonOCL);

		initialized = true;
	}

	public void resizePostImage() {
		tagPanelView.requestLayout();
	}

	/**
	 * Also writes the author's name; the delete button shows only when an account exists and the
	 * author _id equals the signed-in profile id, and a null author hides it.
	 */
	private void updateDeleteButtonVisibility() {
		boolean isAuthor = false;
		JSONObject user = post.getAuthor();
		if (user != null) {
			authorTv.setText(user.optString("name"));
			isAuthor = AccountManager.getInstance().hasAccount() &&
					user.optString("_id").equals(AccountManager.getInstance().getUserProfile().getId());
		}
		deleteIb.setVisibility(isAuthor ? VISIBLE : GONE);
	}


	/**
	 * Needs initialized views and a set post; the caption must be non-null because its length
	 * decides visibility.
	 */
	public void loadStaticData() {
		this.updateDeleteButtonVisibility();

		Date createdDate = new Date(post.getCreatedTime());
		timeTv.setText(DateFormat.format(getContext().getString(R.string.date_format), createdDate));

		String caption = post.getCaption();
		captionTv.setText(caption);
		captionTv.setVisibility(caption.length() == 0 ? GONE : VISIBLE);

		loadKeywords(caption);

		postIv.setPost(post);
		videoIb.setVisibility(post.hasYoutubeVideo() ? VISIBLE : GONE);
	}

	private void loadKeywords(String caption) {
		KeywordFlowLayout keywordLayout = (KeywordFlowLayout) findViewById(R.id.KeywordContainer);
		// Old chips are cleared first because the row is reused for other posts.
		keywordLayout.removeAllViews();
		keywordLayout.setAdapter(this);
		List<String> keywords = extractKeywords(caption);
		keywordLayout.setKeywords(keywords);
		keywordLayout.setVisibility(keywords.isEmpty() ? GONE : VISIBLE);
	}

	static final List<String> extractKeywords(String caption) {
		// A keyword is # or @ followed by one or more characters that are not whitespace, #, @, $,
		// comma, period, ? or !. For "Love #summer, @ann!" the list is ["#summer", "@ann"]; in
		// "##x" only "#x" matches, and a lone "#" gives nothing.
		String regex = "(#|@)[^\\s#@$,.\\?!\\$]+";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(caption);
		List<String> keywords = new ArrayList<String>();
		while (m.find()) {
			keywords.add(m.group());
		}
		return keywords;
	}

	private void updateFollowButtonVisibility() {
		JSONObject user = post.getAuthor();
		// The follow control shows only for a signed-in user viewing someone else's post;
		// optBoolean gives false when is_following is absent.
		if (user != null && AccountManager.getInstance().hasAccount() &&
				!user.optString("_id").equals(AccountManager.getInstance().getUserProfile().getId())) {
			boolean following = user.optBoolean("is_following");
			followIb.setSelected(following);
			followingTv.setVisibility(following ? VISIBLE : GONE);
			followTv.setVisibility(following ? GONE : VISIBLE);
			followContainer.setVisibility(VISIBLE);
		} else {
			followContainer.setVisibility(GONE);
		}
	}

	private void loadDynamicData(Post post) {
		if (initialized) {
			updateFollowButtonVisibility();
			// A like from the post shows only while an account exists.
			likeIb.setSelected(AccountManager.getInstance().hasAccount() && post.isLiked());
			colorPalette.setColors(post.getColorPalette());
			buyNowIb.setVisibility(hasBuyNow() ? VISIBLE : GONE);
			tagIb.setEnabled(post.isDetailLoaded());

			downloadImages();

			// Tags are placed only once the image view has a height above zero and the post is not
			// a video.
			if (postIv.getHeight() > 0 && !post.hasYoutubeVideo()) loadTags();
		}
	}

	public void loadTags() {
		// Hides the panel when the tag array is empty.
		JSONArray tags = post.getTags();
		tagPanelView.init(tags);
		tagPanelView.setVisibility(tags.length() == 0 ? GONE : VISIBLE);
	}

	private void downloadImages() {
		if (!initialized) return;

		// Video posts download their thumbnail instead of a sized image.
		if (!postImageLoaded) {
			String postImageURL = post.hasYoutubeVideo() ? post.getYoutubeThumbnail() :
					JPath.parse(post.getJSONObject(),
							"images/" + getContext().getString(R.string.post_image_size_key), "");
			if (postImageURL != null && postImageURL.length() > 0) {
				// Each downloader is created once, and its size limit is taken from the image
				// view's size at that moment, which is 0 by 0 if it has not been laid out yet.
				if (postDownloader == null) {
					postDownloader = new ImageDownloader(getContext());
					postDownloader.setMaxDimension(postIv.getWidth(), postIv.getHeight());
				}
				postDownloader.download(postImageURL, postDownloadAdapter);
			}
		}

		// The avatar is requested on every call, unlike the post image; with no URL, the default
		// avatar is revealed instead.
		String profileImageURL = JPath.parse(post.getJSONObject(), "created_by/social_profile_pic", "");
		if (profileImageURL != null && profileImageURL.length() > 0) {
			if (profileDownloader == null) {
				profileDownloader = new ImageDownloader(getContext());
				profileDownloader.setMaxDimension(profileIv.getWidth(), profileIv.getHeight());
			}
			profileDownloader.download(profileImageURL, profileDownloadAdapter);
		} else {
			profileIv.setVisibility(VISIBLE);
			animateShowImageView(profileIv);
		}
	}

	/**
	 * An empty buy-now URL hides the button.
	 */
	private boolean hasBuyNow() {
		return post.getBuyNowURL().length() != 0;
	}

	@Override
	public void onClick(TagView view, JSONObject tag) { //Called when tag view is clicked
		if (adapter != null) adapter.onPostTagViewClick(view,tag);
	}

	@Override
	public void onKeywordClick(String keyword) {
		if (adapter != null) adapter.onKeywordClick(keyword);
	}

	/**
	 * Undoes onWeChatButtonClick: the spinner goes away and the button returns.
	 */
	public void onWeChatShareFinish() {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarWeChat);
		progressBar.setVisibility(INVISIBLE);
		weChatIb.setVisibility(VISIBLE);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		profileIv.setImageDrawable(null);
		followIb.setImageDrawable(null);
		followIb.setOnClickListener(null);
		tagIb.setImageDrawable(null);
		tagIb.setOnClickListener(null);
		likeIb.setImageDrawable(null);
		likeIb.setOnClickListener(null);
		shareIb.setImageDrawable(null);
		shareIb.setOnClickListener(null);
		weChatIb.setImageDrawable(null);
		weChatIb.setOnClickListener(null);
		deleteIb.setImageDrawable(null);
		deleteIb.setOnClickListener(null);
		postIv.setImageDrawable(null);
		buyNowIb.setImageDrawable(null);
		buyNowIb.setOnClickListener(null);
	}

	@Override
	public void onClick(View v) {
		// Only TagView clicks are handled; the event gets a copy of the base analytics map plus
		// the tag's _id.
		if (v instanceof TagView) {
			TagView tagView = (TagView)v;
			JSONObject tag = tagView.getJSON();
			adapter.onPostTagViewClick(tagView, tag);
			Map<String,String> map = new HashMap<String,String>(flurryMap);
			map.put("Tag_Id", tag.optString("_id"));
			Analytics.logEvent("Post_Tag_Click", map, false);
		}
	}

	/**
	 * Routes every touch on the post image through a gesture detector and returns true, so the
	 * image consumes all touches itself.
	 */
	private class PostViewOnTouchListener implements OnTouchListener {
		GestureDetector detector;

		public PostViewOnTouchListener(Context context) {
			detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// Double taps are forwarded to the adapter, which must be set.
					adapter.onImageDoubleTap();
					playSoundEffect(SoundEffectConstants.CLICK);
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					// A single tap toggles the tag panel
					if (tagPanelView.getVisibility() == View.VISIBLE) {
						// INVISIBLE rather than GONE keeps the panel's layout space, so showing it
						// again needs no relayout.
						tagPanelView.setVisibility(View.INVISIBLE);
						playSoundEffect(SoundEffectConstants.CLICK);
					} else {
						JSONArray tags = post.getTags();
						// With no tags, the panel stays hidden and no click sound plays.
						if (tags == null || tags.length() == 0) return false;
						tagPanelView.setVisibility(View.VISIBLE);
						playSoundEffect(SoundEffectConstants.CLICK);
					}
					// The result is ignored, since onTouch always returns true.
					return false;
				}
			});
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			detector.onTouchEvent(event);
			return true;
		}
	}

	private class PostButtonOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == followIb) {
				onFollowUserButtonClick(v);
			} else if (v == tagIb) {
				onTagButtonClick(v);
			} else if (v == shareIb) {
				onShareButtonClick(v);
			} else if (v == weChatIb) {
				onWeChatButtonClick(v);
			} else if (v == buyNowIb) {
				onPostBuyNowButtonClick(v);
			} else if (v == deleteIb && adapter != null) {
				adapter.onPostDeleteButtonClick();
			} else if (v == likeIb) {
				if (adapter == null) return;
				// Passes the inverse of the current state; the button changes only later, through
				// setLiked or loadDynamicData.
				adapter.onLike(!likeIb.isSelected());
			} else if (v == videoIb) {
				if (adapter != null) {
					adapter.onVideoButtonClick(v);
				}
			}
		}

		private void onFollowUserButtonClick(View v) {
			// The toggle updates the button and labels before the adapter hears of it, and nothing
			// here rolls them back.
			boolean follow = !v.isSelected();
			v.setSelected(follow);
			followingTv.setVisibility(follow ? VISIBLE : GONE);
			followTv.setVisibility(follow ? GONE : VISIBLE);
			if (adapter != null) adapter.onFollowUserButtonClick(follow);
		}

		private void onTagButtonClick(View v) {
			// Without an account, the login screen opens instead of the tag flow.
			if(!AccountManager.getInstance().hasAccount()) {
				PostView.this.getContext().startActivity(new Intent(PostView.this.getContext(),LoginActivity.class));
			} else if (adapter != null) {
				try {
					adapter.onPostTagButtonClick(v);
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}
		}

		private void onShareButtonClick(View v) {
			if (adapter != null)
				adapter.onShareButtonClick(v);
		}

		private void onWeChatButtonClick(View v) {
			if (adapter != null) {
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarWeChat);
				// A spinner replaces the button until onWeChatShareFinish is called.
				progressBar.setVisibility(VISIBLE);
				weChatIb.setVisibility(INVISIBLE);
				adapter.onWeChatButtonClick();
			}
		}

		private void onPostBuyNowButtonClick(View v) {
			if (adapter != null)
				adapter.onPostBuyNowButtonClick(v);
		}
	}

	AccountManager.AccountStateObserver accountObserver = new AccountManager.AccountStateObserver() {
		@Override
		public void onAccountStateChange(JSONObject notice) {
			// Only account creation and removal refresh the follow and delete buttons; the notice
			// itself is ignored. Views exist here, because the observer is added only after
			// initViews in onAttachedToWindow.
			switch (AccountManager.getInstance().getState()) {
				case AccountStateCreated:
				case AccountStateRemoved:
					updateFollowButtonVisibility();
					updateDeleteButtonVisibility();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Receives the user actions this view cannot complete itself; the view calls it on the main
	 * thread from click and gesture handlers.
	 */
	public static interface PostViewAdapter {

		void onFollowUserButtonClick(boolean follow);

		void onPostTagButtonClick(View v);

		void onShareButtonClick(View v);

		void onPostBuyNowButtonClick(View v);

		void onProfileClick(View v, String userID);

		void onPostTagViewClick(TagView tagView, JSONObject json);

		void onPostDeleteButtonClick();

		void onLike(boolean liked);

		void onKeywordClick(String keyword);

		void onWeChatButtonClick();

		void onImageDoubleTap();

		void onVideoButtonClick(View v);
	}
}
