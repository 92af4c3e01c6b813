/*
 * Shows one ListView that switches between two lists: the user's notifications, read live from
 * NotificationManager, and a paged friends feed loaded through an ActivityListAdapter. Two header
 * buttons pick the list. A static flag remembers the choice, so the next time this screen opens it
 * shows the same list. The activity observes NotificationManager to refresh the notifications
 * list, and on open it sends a read-all acknowledge when notifications exist. Tapping a
 * notification routes to its profile or post, then closes the screen.
 */
package com.alvelio.viss.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.JPath;
import com.alvelio.viss.fragment.FindFriendsFragment;
import com.alvelio.viss.helper.ActivityListAdapter;
import com.alvelio.viss.helper.NotificationManager;
import com.alvelio.viss.model.Activity;
import com.alvelio.viss.model.Notification;
import com.alvelio.viss.util.Analytics;
import com.alvelio.viss.view.EmptyView;
import com.alvelio.viss.view.EventView;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class NotificationActivity extends FragmentActivity implements Observer, EmptyView.EmptyViewAdapter {
    
    /**
     * Keeps no copy of its own; count and items are read from NotificationManager's list on every
     * call.
     */
    NotificationBaseAdapter listAdapter = new NotificationBaseAdapter ();
    ImageView notificationSelectedIv,friendsFeedSelectedIv;
    //friendfeed
    EmptyView emptyView;
    /**
     * Static, so the last chosen list carries over to new instances of this screen in the same
     * process; true means notifications.
     */
    private static boolean notificationOrFeed = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);
        // Tapping the mask area closes the screen.
        findViewById(R.id.buttonMask).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
        	
        });
        
        findViewById(R.id.ImageButtonNotification).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setNotificationOrFriendsFeed(true);
				Analytics.logEvent("Notification_My_Notification_Click");
			}
        	
        });
        
        findViewById(R.id.ImageButtonFriendsFeed).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				setNotificationOrFriendsFeed(false);
				Analytics.logEvent("Notification_Friends_Feed_Click");	
			}
        	
        });
        notificationSelectedIv = (ImageView)findViewById(R.id.imageViewNotificationSelected);
        friendsFeedSelectedIv = (ImageView)findViewById(R.id.ImageViewFriendsFeedSelected);
        
        //friendfeed
        emptyView = (EmptyView) findViewById(android.R.id.empty);
		emptyView.setAdapter(this);
		// The empty view serves both adapters, since they share this one ListView.
		getListView().setEmptyView(emptyView);
		// Paired with friendFeedAdapter.onDestroy in onDestroy.
		friendFeedAdapter.onActivityCreated();
		
		
        NotificationManager.getInstance().addNotificationObserver(this);
        // Runs after both adapters and the empty view are ready, applying the remembered list.
        setNotificationOrFriendsFeed(notificationOrFeed);
        //sendReadAllAcknowledgeRequest
        if( NotificationManager.getInstance().getNotifications().size() != 0){
        	NotificationManager.getInstance().sendReadAllAcknowledge();
        	
        }
        
        
    }
    
    private void setNotificationOrFriendsFeed(boolean notificationOrFeed){
    	this.notificationOrFeed = notificationOrFeed;
    	   
        getListView().setAdapter(notificationOrFeed ? listAdapter : friendFeedAdapter);
        // The cast requires both adapters to implement OnItemClickListener; if one did not, this
        // would throw ClassCastException.
        getListView().setOnItemClickListener((AdapterView.OnItemClickListener) (notificationOrFeed ? listAdapter : friendFeedAdapter));

       
        notificationSelectedIv.setVisibility(notificationOrFeed ? View.VISIBLE : View.INVISIBLE );
        friendsFeedSelectedIv.setVisibility(notificationOrFeed ? View.INVISIBLE : View.VISIBLE );
        EmptyView emptyView = (EmptyView)findViewById(android.R.id.empty);
        // The find-friend button shows only on the feed's empty view.
        emptyView.setFindFriendButtonVisible(!notificationOrFeed);
       
    }
    
    private ListView getListView(){
    	return (ListView)findViewById(android.R.id.list);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationManager.getInstance().deleteNotificationObserver(this);
        //friendfeed
        friendFeedAdapter.onDestroy();
        emptyView.setAdapter(null);
    }
    
    @Override
    public void update(Observable observable, Object data) {
        // Only the notifications adapter is refreshed; the feed adapter loads on its own.
        listAdapter.notifyDataSetChanged();
    }

    
	private class NotificationBaseAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

		@Override
		public int getCount() {
			return NotificationManager.getInstance().getNotifications().size();
		}

		@Override
		public Notification getItem(int position) {
			return NotificationManager.getInstance().getNotifications().get(position);
	
		}

		@Override
		public long getItemId(int position) {
			// An item's id is just its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The post image is hidden once, when the EventView is created, so recycled views keep
			// it hidden.
			if(convertView == null){
				convertView = new EventView(parent.getContext(),  null);
				View postImageView = convertView.findViewById(R.id.imageViewPost);
				postImageView.setVisibility(View.GONE);
			}		
			EventView eventView = (EventView)convertView;
			// Needs a signed-in user profile to get the current user's id.
			eventView.setEvent(getItem(position), AccountManager.getInstance().getUserProfile().getId());
			return eventView;
		}
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
        	Notification notification = getItem(position);
        	String targetId;
        	
        	// Follow events open the user from items/user, with "" when it is missing. Badge and
        	// featured events open nothing, nor do types this app does not know (null). All other
        	// types open the post from items/post, with an empty object when it is missing.
        	if(notification.getActionType() != null)
        	switch(notification.getActionType()){
        	case ActivityFollowAction:
        	case ActivityIsFollowedAction:
                
                targetId = JPath.parse(notification.getJSONObject(), "items/user", "");
                RouteHelper.getInstance().showProfile(NotificationActivity.this,targetId);     
                break;
                
        	case ActivityBadge:
        	case ActivityFeatured:
        		break; 
        		
        	default:
                JSONObject post = JPath.parse(notification.getJSONObject(), "items/post", new JSONObject());
                RouteHelper.getInstance().showPost(NotificationActivity.this, post);
        	}

			// Closes the screen after every tap, even for types that open nothing.
			finish();

			// This adapter handles clicks only while notifications are shown, so the logged type
			// is "my_notfication" here.
			Analytics.logEvent("Notification_Click", false, "Type", notificationOrFeed ? "my_notfication" : "friends_feed");
			
			
        }
        
		
	}



	@Override
	public void onFindFriendButtonClick(View v) {
		Intent intent = new Intent(NotificationActivity.this,FindFriendActivity.class);
		intent.putExtra("mode", FindFriendsFragment.Mode.Normal);
		startActivity(intent);

	}
	
	//friendfeed
    ActivityListAdapter friendFeedAdapter = new ActivityListAdapter() {

		@Override
		public void requestActivities(int offset, int limit, ActivityListAdapter.RequestCallback callback) {
			
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Offset", offset);
			Analytics.logEvent("Friend_Feed_Read", params, false);
			Activity.requestFriendsActivities(offset, limit, callback);
			
		}

		@Override
		public int getLoadLimit() {
			// Page size this adapter reports for each feed load.
			return 20;
		}

		@Override
		public Context getContext() {
			return NotificationActivity.this;
		}

		@Override
		public ListView getListView() {
			return NotificationActivity.this.getListView();
		}

		@Override
		public LoaderManager getLoaderManager() {
			return NotificationActivity.this.getSupportLoaderManager();
		}

		@Override
		public String getUserId() {
			return AccountManager.getInstance().getUserProfile().getId();
		}

		@Override
		public boolean showFindFriendButton() {
			return true;
		}
		
	};
    
    
}
