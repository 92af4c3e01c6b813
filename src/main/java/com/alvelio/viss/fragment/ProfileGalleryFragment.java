/*
 * Shows a list of posts, either a user's gallery or the posts under a tag, through a
 * PostFeedBaseAdapter that pages through them itself. onCreate chooses the mode from the
 * arguments, and requestFeed calls the matching service request for each offset and limit. Tapping
 * a post saves the whole feed under a key and opens the post screen at that index.
 */
package com.alvelio.viss.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.feed.FeedBaseAdapter;
import com.alvelio.viss.feed.PostFeedBaseAdapter;
import com.alvelio.viss.model.Feed;
import com.alvelio.viss.util.ServiceRequest;
import com.alvelio.viss.view.EmptyView;

public class ProfileGalleryFragment extends ListFragment {
	
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_TAG_ID = "tag_id";
	public static final String EXTRA_TAG_NAME = "tag_name";

	private ImageButton trashIb;
	private ImageButton editIb;
	private TextView titleTv;
	private String userId = null;
	private String tagId = null;
	private String tagName = null;
	
	PostFeedBaseAdapter adapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// A user id wins over a tag; the tag mode is chosen only when both its id and its name are
		// present.
		if(args.containsKey(EXTRA_USER_ID)){
			userId = args.getString(EXTRA_USER_ID);
		}else if(args.containsKey(EXTRA_TAG_ID) && args.containsKey(EXTRA_TAG_NAME)){
			tagId = args.getString(EXTRA_TAG_ID);
			tagName = args.getString(EXTRA_TAG_NAME);
		}
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View v =  inflater.inflate(
				R.layout.gallery_fragment,
				null);
		trashIb = (ImageButton) v.findViewById(R.id.imageButtonTrash);
		trashIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		editIb = (ImageButton) v.findViewById(R.id.ImageButtonEdit);
		editIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle the trash button
				trashIb.setVisibility(trashIb.getVisibility() == View.VISIBLE ?View.INVISIBLE:View.VISIBLE);
			}
		});
		// The edit button starts hidden, and so does the trash button it toggles.
		editIb.setVisibility(View.INVISIBLE);
		titleTv = (TextView) v.findViewById(R.id.textViewGallery);
		// Only the tag mode sets a title here.
		if(tagName!= null){
			titleTv.setText(tagName);
		}
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is built once per fragment, so a rebuilt view keeps the posts already
		// loaded.
		if(adapter == null){
			adapter = new PostFeedBaseAdapter(getActivity(), getLoaderManager());
	        adapter.setViewHandler(new FeedBaseAdapter.ViewHandler() {
				
				@Override
				public void onFeedItemClick(Feed source, int index) {
					// The key joins this class name and the user id, and the post screen gets that
					// key and the tapped index.
					String key = ProfileGalleryFragment.class.getName() + ":" + userId;
					Feed.save(key, source);
                    RouteHelper.getInstance().showPost(ProfileGalleryFragment.this.getActivity(), key, index);
				}
				
				@Override
				public View getEmptyView(View target) {
					EmptyView empty = EmptyView.inflateInto(ProfileGalleryFragment.this.getActivity(), null);
					empty.setFindFriendButtonVisible(false);
					View view = empty;
					// The empty view is sized to fill the whole list.
					view.setLayoutParams(new AbsListView.LayoutParams(getListView().getWidth(), getListView().getHeight()));
					return view;
				}
				
				public View getAdView() {
					return null;
				}

			});
	        
	        adapter.setRequestHandler(new PostFeedBaseAdapter.FeedRequestHandler() {
				
				@Override
				public void requestFeedStart() {
					
				}
				
				@Override
				public void requestFeedComplete(int resultCount) {
					
				}
				
				@Override
				public JSONRequest requestFeed(int offset, int limit, Feed.FeedCallback callback) {
					// When neither a user id nor a tag id was given, no request is made and null
					// is returned.
					if(userId != null){
						return ServiceRequest.getGallery(userId,offset, limit,callback);
					}else if(tagId != null){
						return ServiceRequest.searchPost(tagId, offset, limit, callback);
					}
					return null;
				}
			});
		}
		setListAdapter(adapter);
		getListView().setOnItemClickListener(adapter);
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the adapter's loading when the fragment goes away; the adapter exists only once
		// onActivityCreated has run.
		adapter.stopLoading();
	}
	

}
