/*
 * A compound view that shows a post's like and comment state: a like button, like and comment
 * count texts, a row of avatars of users who liked the post, and a comment button. Child views are
 * bound in initView when the view is attached, and the post's data is applied by loadPost only
 * once both a post is set and the view is attached, whichever happens last. User actions go to a
 * host-supplied PostSocialViewAdapter. The current user's avatar is one reused view, kept apart
 * from the avatars built for other likers.
 */
package com.alvelio.viss.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.DisplayUtil;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader;
import com.alvelio.viss.login.LoginActivity;
import com.alvelio.viss.model.Post;
import com.alvelio.viss.util.AlertDialogManager;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.widget.CircleImageView;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;

public class PostSocialView extends LinearLayout{
	private PostSocialViewAdapter adapter;
	
	/**
	 * The adapter gets avatar clicks with the tagged user id and like requests with the wanted new
	 * state. As a TextAlertAdapter it is also handed to the comment input dialog.
	 */
	public interface PostSocialViewAdapter extends AlertDialogManager.TextAlertAdapter{
		public void onProfileClick(View view, String userId);
		public void onLike(boolean like);
	}	
	
	ImageButton countLikeButton;
	TextView likeCountTextTv;	
	ViewGroup likeContainer;
	CircleImageView userLikedIv;
	ImageButton commentIb;
	TextView commentCountTv;
	Post post;
	/**
	 * Shared by every avatar; the user id comes from the clicked view's tag, so the current user's
	 * own avatar, whose tag is null, reports a null id. The adapter is called without a null check
	 * here.
	 */
	private OnClickListener likedProfileOCL = new OnClickListener(){
		@Override
		public void onClick(View v){
			Object userIdObj = v.getTag();
			String userId = null;
			if(userIdObj!=null)userId=(String)userIdObj;			
			adapter.onProfileClick(v, userId);
			Analytics.logEvent("Post_Liked_Click");
		}
	};
	private OnClickListener likeOCL = new OnClickListener(){

		@Override
		public void onClick(View v){	
			// The requested state is the opposite of the button's selected state, which
			// updateLikeCountText sets from isLiked; the click never changes the selection itself
			// and only reports the request to the adapter.
			boolean like = !countLikeButton.isSelected();
			
			if(adapter != null){
				adapter.onLike(like);
			}
		}		
	};
	/**
	 * Avatar side length in pixels, 50dp converted for the current display.
	 */
	private int dimen;
	
	@Deprecated
	public PostSocialView(Context context, AttributeSet attrs){
		super(context, attrs);
		dimen = DisplayUtil.dipToPx(getContext(), 50);
	}
	
	/**
	 * Inflating with attachToRoot false makes the returned view the layout's root, which must be a
	 * PostSocialView for the cast; it is then added to the parent only when one is given.
	 */
	public final static PostSocialView inflateInto(Context context, ViewGroup parent){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.post_social_view, parent, false);
		if(parent!=null) parent.addView(view);
		return (PostSocialView) view;
	}

	/**
	 * True between onAttachedToWindow and onDetachedFromWindow; loadPost and updateLikeCountText
	 * rely on it because they use views bound in initView.
	 */
	boolean attached = false;
	
	/**
	 * Runs on every attach, so each attach re-binds the children, inflates a fresh userLikedIv and
	 * starts a new download of the current user's profile picture.
	 */
	void initView(){
		// Button image binding
		countLikeButton = (ImageButton) this.findViewById(R.id.imageButtonLikeCount);
		countLikeButton.setOnClickListener(likeOCL);
		
		// Text Count Binding
		likeCountTextTv = (TextView) this.findViewById(R.id.textViewLikeCountText);
		// Hidden until loadPost fills in real counts.
		likeCountTextTv.setVisibility(View.INVISIBLE);
		

		likeContainer = (ViewGroup) findViewById(R.id.LikedProfileContainer);
		
		// Inflated with no parent; loadLikedProfiles adds it as the first child of likeContainer.
		userLikedIv = (CircleImageView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.selectable_image_view, null);
		userLikedIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		userLikedIv.setImageResource(R.drawable.mine__profilepic_default);
		// A null tag marks this as the current user's avatar for likedProfileOCL.
		userLikedIv.setTag(null);
		userLikedIv.setOnClickListener(likedProfileOCL);
		
		if(AccountManager.getInstance().hasAccount()){
			ImageDownloader likedProfileDownloader = new ImageDownloader(getContext());
			
			likedProfileDownloader.download(AccountManager.getInstance().getUserProfile().getProfileURL(), new SimpleImageDownloader.ImageDownloaderAdapter(){
				@Override
				public void onImageDownloaded(Bitmap bitmap){
					userLikedIv.setImageBitmap(bitmap);
				}		
			});
		}		

		// Comment Binding
		commentIb = (ImageButton) this.findViewById(R.id.imageButtonComment);
		commentIb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(AccountManager.getInstance().hasAccount()){
					AlertDialogManager.getInstance().showTextInput(PostSocialView.this.getContext(), R.string.comment_input_title, adapter);
				}else{
					PostSocialView.this.getContext().startActivity(new Intent(PostSocialView.this.getContext(), LoginActivity.class));
				}
			}
		});
		commentCountTv = (TextView) this.findViewById(R.id.textViewCommentCountText);
		commentCountTv.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		
		// Views must be bound before attached becomes true and before loadPost, which writes to
		// them.
		initView();
		attached = true;
		if (post!=null){
			loadPost();
		}

	}
	
	/**
	 * Releases drawables and view references held by this view.
	 */
	@Override
	protected void finalize() throws Throwable{
		super.finalize();
		
		if(countLikeButton!=null){
			countLikeButton.setImageDrawable(null);
		}
		countLikeButton = null;
		likeCountTextTv = null;
		
		if(likeContainer!=null){
			for(int idx=0; idx<likeContainer.getChildCount(); idx++){
				((ImageView)likeContainer.getChildAt(idx)).setImageDrawable(null);
			}
		}
		likeContainer = null;
		
		if(userLikedIv!=null){
			userLikedIv.setImageDrawable(null);
		}
		userLikedIv = null;
		
		if(commentIb!=null){
			commentIb.setImageDrawable(null);
		}
		commentIb = null;
		commentCountTv = null;
	}
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		
		attached = false;
	}

	/**
	 * When not attached, the post is only stored and gets loaded on the next attach.
	 */
	public void setPost(Post post){
		this.post=post;
		if (attached == true){
			loadPost();
		}
		
	}
	
	private void loadPost(){
		// Button image binding
		boolean isLiked = AccountManager.getInstance().hasAccount() && post.isLiked();		

		// Text Count Binding
		int likeCount = post.getLikeCount();
		updateLikeCountText(isLiked, likeCount);		

		// Comment Binding
		boolean isCommented = AccountManager.getInstance().hasAccount() && post.isCommented();
		
		int commentCount = post.getCommentCount();
		JSONArray commentedUser = post.getCommentedUser();
		int commentedUserCount = commentedUser== null? 0 : commentedUser.length();
		String commentText;
		// Chooses the comment label and puts the count in place of "%@". For example, 3 comments
		// with isCommented true and one commented user uses the commented_only string with "3";
		// with isCommented false it uses the plain count string.
		if(commentCount==0){
			commentText = getContext().getString(R.string.post_comment_count_no_comment);
		}else if(isCommented){
			if(commentedUserCount<=1){
				commentText = getContext().getString(R.string.post_comment_count_commented_only).replace("%@", String.valueOf(commentCount));
			}else{
				commentText = getContext().getString(R.string.post_comment_count_commented).replace("%@", String.valueOf(commentCount));
			}
		}else{
			commentText = getContext().getString(R.string.post_comment_count).replace("%@", String.valueOf(commentCount));
		}
		commentCountTv.setText(commentText);
		commentCountTv.setVisibility(View.VISIBLE);
				
		loadLikedProfiles();
	}
	
	private void loadLikedProfiles(){
		// A missing likes entry yields an empty array, so only the current user's avatar gets
		// added.
		JSONArray likedArr = JPath.parse(post.getJSONObject(), "likes", new JSONArray());
		// Clearing also detaches userLikedIv, which lets the next line add it again without it
		// having two parents.
		likeContainer.removeAllViews();
		
		likeContainer.addView(userLikedIv, new FlowLayout.LayoutParams(dimen,dimen));
		
		ImageDownloader likedProfileDownloader = new ImageDownloader(getContext());
		int dimen = DisplayUtil.dipToPx(getContext(), 50);
		likedProfileDownloader.setMaxDimension(dimen, dimen);
		
		for(int idx=0; idx<likedArr.length(); idx++){
			// An entry without an _id parses to an empty string and is skipped below.
			final String userId = JPath.parse(likedArr, String.format("[%d]/_id", idx), "");
			// The current user's own like is shown by userLikedIv
			if(AccountManager.getInstance().hasAccount() && userId.equals(AccountManager.getInstance().getUserProfile().getId()))continue;
			if(userId.equals(""))continue;
			CircleImageView iv = new CircleImageView(getContext());	
			likeContainer.addView(iv, new FlowLayout.LayoutParams(dimen,dimen));

			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setImageResource(R.drawable.mine__profilepic_default);			
			iv.setTag(userId);
			iv.setOnClickListener(likedProfileOCL);
			// The callback finds the avatar by its user-id tag instead of keeping iv, so it does
			// nothing once likeContainer is null or that avatar has been removed.
			likedProfileDownloader.download(likedArr.optJSONObject(idx).optString("social_profile_pic"), new SimpleImageDownloader.ImageDownloaderAdapter(){
				@Override
				public void onImageDownloaded(Bitmap bitmap){
					if(likeContainer==null)return;
					
					ImageView ib = (ImageView) likeContainer.findViewWithTag(userId);
					if(ib!=null){
						ib.setImageBitmap(bitmap);
					}
				}		
			});
		}
		
	}
	
	/**
	 * Example: isLiked with likeCount 3 shows the liked string with "2", counting likes besides
	 * the user's own; likeCount 1 and liked uses the liked_only string; not liked shows the full
	 * count. A count of 0 hides the button, the text and the avatar row.
	 */
	void updateLikeCountText(boolean isLiked, int likeCount){
		if(!attached)return;
		
		if(isLiked){
			if(likeCount==1){
				likeCountTextTv.setText(getContext().getString(R.string.post_like_count_liked_only));
			}else{
				likeCountTextTv.setText(getContext().getString(R.string.post_like_count_liked).replace("%@", String.valueOf(likeCount-1)));
			}
		}else{
			likeCountTextTv.setText(getContext().getString(R.string.post_like_count).replace("%@", String.valueOf(likeCount)));
		}
		userLikedIv.setVisibility(isLiked?View.VISIBLE:View.GONE);		
		countLikeButton.setSelected(isLiked);
		
		int visibility = likeCount==0?View.GONE:View.VISIBLE;
		countLikeButton.setVisibility(visibility);
		likeCountTextTv.setVisibility(visibility);
		likeContainer.setVisibility(visibility);	
	}
	
	/**
	 * The like listener checks for a null adapter, but the avatar clicks and the comment dialog
	 * use it unchecked, so it should be set before those actions occur.
	 */
	public void setAdapter(PostSocialViewAdapter adapter){
		this.adapter = adapter;
	}
}
