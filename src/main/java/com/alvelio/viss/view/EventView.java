/*
 * Shows one Event, either an Activity or a Notification, as a row with a time, an action icon and
 * a sentence; for activities it also shows a name and a profile picture. setEvent fills in the
 * time, setType picks the icon and builds the message from the action type, and loadProfile
 * decides which name and picture to show. setType words the sentence around the current user
 * ("You", "your"), while loadProfile compares against the viewerUserId passed in. The profile
 * picture arrives asynchronously through ImageDownloader.
 */
package com.alvelio.viss.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.commons.bitmap.ImageDownloader;
import com.alvelio.viss.commons.bitmap.SimpleImageDownloader;
import com.alvelio.viss.model.Activity;
import com.alvelio.viss.model.ActivityAction;
import com.alvelio.viss.model.Event;
import com.alvelio.viss.model.Notification;
import com.alvelio.viss.util.Util;

public class EventView extends RelativeLayout {

    public EventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates activity_view with this view as its parent, so the child ids looked up later
        // are found inside it.
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_view, this);
    }
    public void setEvent(Event event, String viewerUserId) {
        final TextView timeTv = (TextView)findViewById(R.id.textViewTime);
        // The pattern comes from the date_format string resource, so the displayed layout follows
        // that resource for the current locale.
        timeTv.setText(DateFormat.format(getContext().getString(R.string.date_format), event.getCreatedTime()));
        setType(event);
        loadProfile(event, viewerUserId);
    }
    private void loadProfile(Event event, String viewerUserId) {
        String name = null;
        // An action type this app does not know is null and shows no name.
        if(event.getActionType() != null)
        switch(event.getActionType()) {
            // a name is shown only when the user involved is not the viewer
            case ActivityFollowAction:
                // For a follow the name shown is the followed user, the object; the types below
                // use the subject.
                name = !event.isObjectViewingUser(viewerUserId) ? event.getObjectName() : null;
                break;
            case ActivityIsFollowedAction:
            case ActivityLikeCommentAction:
            case ActivityFriendJoined:
                name = !event.isSubjectViewingUser(viewerUserId) ? event.getSubjectName() : null;
                break;
            default:
                break;
        }
        final TextView nameTv = (TextView)findViewById(R.id.textViewName);
        final ImageView profileIv = (ImageView)findViewById(R.id.imageViewProfile);
        if(event instanceof Activity) {
            // INVISIBLE keeps the name's space in the layout, unlike GONE.
            if(name != null) {
                nameTv.setText(name);
                nameTv.setVisibility(View.VISIBLE);
            } else {
                nameTv.setVisibility(View.INVISIBLE);
            }
            final String profileURL = event.getProfileURL(viewerUserId);
            if(profileURL == null) {
                // With no URL the picture takes no space.
                profileIv.setVisibility(View.GONE);
            } else {
                // The default picture is set but stays hidden until the download callback shows
                // the fetched bitmap.
                profileIv.setVisibility(View.INVISIBLE);
                profileIv.setImageResource(R.drawable.mine__profilepic_default);
                (new ImageDownloader(getContext())).download(profileURL, new SimpleImageDownloader.ImageDownloaderAdapter() {
                    @Override
                    public void onImageDownloaded(final Bitmap bitmap) {
                        profileIv.setImageBitmap(bitmap);
                        profileIv.setVisibility(View.VISIBLE);
                    }
                }); 
            }
        } else if(event instanceof Notification) {
            // Notifications show neither a name nor a picture.
            nameTv.setVisibility(View.GONE);
            profileIv.setVisibility(View.GONE);
        }
    }
    private void setType(Event event) {
        // These compare with the current user, not with the viewerUserId that loadProfile uses.
        final boolean isSubjectCurrentUser = event.isSubjectCurrentUser();
        final boolean isObjectCurrentUser = event.isObjectCurrentUser();
        
        String message = null; 
        int resId = 0;
        
        // The subject starts the sentence, so "you" is capitalized; the object stays lowercase.
        final String subject = isSubjectCurrentUser ? Util.capitalize(getContext().getString(R.string.you)) : event.getSubjectName();
        final String object = isObjectCurrentUser ? getContext().getString(R.string.you) : event.getObjectName();
        final ActivityAction action = event.getActionType();
        // With a null action nothing is updated, so the icon and text keep what they showed
        // before.
        if(action != null) {
        	switch(action) {
	            case ActivityBadge:
	                resId = R.drawable.mine__activities_icon_badge;
	                message = getContext().getString(R.string.activity_badge_message, subject);
	                break;
	            case ActivityFriendJoined:
	                resId = R.drawable.mine__activities_icon_joined;
	                message = getContext().getString(R.string.activity_joined_message, subject);
	                break;
	            case ActivityFollowAction:
	            case ActivityIsFollowedAction:
	                resId = R.drawable.mine__activities_icon_following; //following , follower
	                // Both follow types share the message; only the icon differs by direction.
	                if(action == ActivityAction.ActivityIsFollowedAction) {
	                    resId = R.drawable.mine__activities_icon_follower;
	                }
	                message = getContext().getString(R.string.activity_follow_message, subject, object);
	                break;
	            case ActivityCommentAction:
	            case ActivityIsCommentAction:
	                resId = R.drawable.mine__activities_icon_comment;
	                // The object is made possessive: "your" for the current user, otherwise the
	                // object's name plus the possessive_indicator string.
	                message = getContext().getString(R.string.activity_comment_message, subject, isObjectCurrentUser ? getContext().getString(R.string.your): (event.getObjectName() + getContext().getString(R.string.possessive_indicator)));
	                break;
	            case ActivityLikeAction:
	            case ActivityIsLikeAction:
	                message = getContext().getString(R.string.activity_like_message, subject, isObjectCurrentUser ? getContext().getString(R.string.your): (event.getObjectName() + getContext().getString(R.string.possessive_indicator)));
	                resId = R.drawable.mine__activities_icon_like;
	                break;
	            case ActivityLikeCommentAction:
	                resId = R.drawable.mine__activities_icon_like;
	                message = getContext().getString(R.string.activity_like_comment_message, subject, isObjectCurrentUser ? getContext().getString(R.string.your): (event.getObjectName() + getContext().getString(R.string.possessive_indicator)));
	                break;
	            case ActivityAddPost:
	                resId = R.drawable.mine__activities_icon_photo;
	                message = getContext().getString(R.string.activity_added_post_message, subject);
	                break;
	            case ActivityTagAction:
	            case ActivityIsTagAction:
	                resId = R.drawable.mine__activities_icon_tag;
	                // When the current user did the tagging, the separate activity_tag_message_you
	                // string is used.
	                message = getContext().getString(isSubjectCurrentUser ? R.string.activity_tag_message_you : R.string.activity_tag_message, subject, isObjectCurrentUser ? getContext().getString(R.string.your): (event.getObjectName() + getContext().getString(R.string.possessive_indicator)));
	                break;
	            case ActivityFeatured:
	                resId = R.drawable.mine__activities_icon_featured;
	                // Featured names only the subject, as a capitalized "Your" or as the subject's
	                // name with the possessive indicator.
	                message = getContext().getString(R.string.activity_featured_message, isSubjectCurrentUser ? Util.capitalize(getContext().getString(R.string.your)): (event.getSubjectName() + getContext().getString(R.string.possessive_indicator)));
	                break;
	            // An action with no case here leaves resId 0 and message null, so the icon and
	            // text are cleared.
	            default:
	                break;
            
        	}
	        final ImageView typeIv = (ImageView)findViewById(R.id.imageViewActionType);
	        typeIv.setImageResource(resId);
	        final TextView actionTv = (TextView)findViewById(R.id.textViewAction);
	        actionTv.setText(message);
        }
        
    }
}
