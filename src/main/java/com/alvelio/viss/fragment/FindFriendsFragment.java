/*
 * Lists friend suggestions fetched from a server call and lets the user mark people to follow or
 * invite. The list starts as a single loading row, and binding that row starts the background
 * fetch. The fetch result fills results and preselects every returned id for following. Done sends
 * all selected follow ids in one request and then dismisses the screen. results and both selection
 * lists are carried through the saved-instance bundle, and row pictures are loaded through a
 * shared loader callback keyed by position.
 */
package com.alvelio.viss.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.FacebookManager;
import com.alvelio.viss.loader.ImageAsyncTaskLoaderCallback;
import com.alvelio.viss.loader.LoaderHelper;
import com.alvelio.viss.util.ServiceRequest;
import com.alvelio.viss.util.Util;
import com.alvelio.viss.view.UserRowView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindFriendsFragment extends ListFragment {

    private FollowUsersTask followUsersTask;
    private SubmitInvitesTask submitInvitesTask;
    /**
     * Null until the loading row is first bound; getView treats a non-null task as a fetch already
     * started. Only getResults assigns it.
     */
    private getResultsAsyncTask task;
    /**
     * Both lists hold "_id" strings. Done sends only selectedFollowing.
     */
    public ArrayList<String> selectedInvites = new ArrayList<String>();
    public ArrayList<String> selectedFollowing = new ArrayList<String>();
    /**
     * Null means nothing has been fetched yet, and the adapter then shows one loading row. Once
     * the fetch completes it stays non-null and later fetches append to it.
     */
    private JSONArray results;
    /**
     * Hands out loader ids per row position. isActive reports whether the fragment is still added.
     */
    LoaderHelper loaderPool;

    public static final String ARGUMENT_KEY_MODE = "mode";

    private Mode mode = Mode.Normal;

    private FindFriendBaseAdapter listAdapter = new FindFriendBaseAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            // The mode is read only when arguments exist; otherwise it stays Normal.
            this.mode = (Mode) arg.getSerializable(ARGUMENT_KEY_MODE);
        }
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("results")) {
                // The saved value is JSON text. A parse failure leaves results null, so the list
                // shows the loading row and fetches again.
                try {
                    results = new JSONArray(savedInstanceState.getString("results"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (savedInstanceState.containsKey("selectedInvites")) {
                selectedInvites = savedInstanceState.getStringArrayList("selectedInvites");
            }

            if (savedInstanceState.containsKey("selectedFollowing")) {
                selectedFollowing = savedInstanceState.getStringArrayList("selectedFollowing");
            }

        }

        loaderPool = new LoaderHelper(getLoaderManager()) {

            @Override
            public boolean isActive() {
                return FindFriendsFragment.this.isAdded();
            }
        };

        // The adapter is attached in onCreate, before any view exists, so it reads results and the
        // selections live from the fragment's fields.
        setListAdapter(listAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.find_friends, null);

        root.findViewById(R.id.imageButtonInviteFB).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FacebookManager.getInstance().inviteFacebookFriends(getActivity(), "");
            }
        });

        // hasAccount is checked first, so getUserProfile is only called when an account exists.
        // The invite row is hidden without an account or without a linked Facebook profile.
        if (!AccountManager.getInstance().hasAccount() || !AccountManager.getInstance().getUserProfile().hasFacebook()) {
            root.findViewById(R.id.relative_layout_invite_facebook).setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        ImageButton doneButton = (ImageButton) getView().findViewById(R.id.imageButtonDone);

        doneButton.setOnClickListener(onDoneClickListener);

        // The adapter's onItemClick is empty. Row actions go through the follow button listener on
        // each UserRowView instead.
        getListView().setOnItemClickListener(listAdapter);

    }

    public View.OnClickListener onDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Selected ids are joined into one comma-separated string, so ["a","b"] is sent as
            // "a,b" in a single follow request. Dismissal then waits for onFollowedUsers. With
            // nothing selected the screen closes at once, and selectedInvites are not sent from
            // here.
            ArrayList<String> followings = selectedFollowing;

            if (!followings.isEmpty()) {
                String followingsString = Util.joinItemsToString(followings, ",");
                followUsersTask = new FollowUsersTask();
                followUsersTask.execute(followingsString);
            } else {
                handleDismiss();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (results != null) {
            // JSONArray is neither Parcelable nor Serializable, so it is stored as its string form
            // and parsed again in onCreate.
            outState.putString("results", results.toString());
        }
        outState.putStringArrayList("selectedInvites", selectedInvites);
        outState.putStringArrayList("selectedFollowing", selectedFollowing);
    }

    @Override
    public void onStart() {

        super.onStart();
        // The resize mode applies only while the fragment is started; onStop sets the mode back to
        // unspecified.
        getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (AccountManager.getInstance().hasAccount() && AccountManager.getInstance().getUserProfile().hasFacebook()) {
            // The Facebook session opens in onStart and closes in onStop under the same account
            // check, so each open is paired with a close.
            FacebookManager.getInstance().openCachedSession(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        if (AccountManager.getInstance().hasAccount() && AccountManager.getInstance().getUserProfile().hasFacebook()) {
            FacebookManager.getInstance().closeSession();
        }
    }

    public void getResults() {
        task = new getResultsAsyncTask();

        task.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) on an AsyncTask means its onPostExecute does not run. This keeps finished
        // work from touching a destroyed fragment.
        if (task != null) {
            task.cancel(true);
        }
        if (submitInvitesTask != null) {
            submitInvitesTask.cancel(true);
        }
        if (followUsersTask != null) {
            followUsersTask.cancel(true);
        }
    }

    public void showMessage(String message) {

        // Needs the fragment's view; the fetch callback checks getView before calling this.
        TextView messageText = (TextView) getView().findViewById(R.id.message);

        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }

    public void handleDismiss() {

        // With an empty back stack the whole activity is finished; otherwise only the top
        // back-stack entry is popped.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            getActivity().finish();

        } else {
            getFragmentManager().popBackStack();
        }
    }

    public void onFacebookInviteSubmitted(Boolean ifSuccess) {

    }

    /**
     * The success flag is ignored, so success and failure both dismiss. Nothing happens once the
     * fragment is detached, because handleDismiss needs its fragment manager and activity.
     */
    public void onFollowedUsers(Boolean ifSuccess) {

        if (!isAdded()) {
            return;
        }

        handleDismiss();
    }

    class getResultsAsyncTask extends AsyncTask<Void, Void, JSONObject> {
        HashMap<String, String> map = new HashMap<String, String>();

        @Override
        protected JSONObject doInBackground(Void... arg0) {

            // Runs on a background thread. A null response is handled in onPostExecute.
            JSONObject response = ServiceRequest.findFriends("viss");
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            JSONArray friends;
            if (result == null) {
                friends = null;
            } else {
                friends = result.optJSONArray("data");
            }
            // The selection is rebuilt from scratch, so every returned friend starts out marked
            // for following. Two friends with ids x and y give selectedFollowing [x, y] and two
            // more entries in results.
            selectedFollowing.clear();
            // Making results non-null switches the adapter from the loading row to friend rows,
            // even when no friends were returned.
            if (results == null) {

                results = new JSONArray();

            }

            if (friends != null && friends.length() > 0) {

                for (int i = 0; i < friends.length(); i++) {
                    selectedFollowing.add(friends.optJSONObject(i).optString("_id"));
                    // Friends are appended to results rather than replacing it, so a restored
                    // array keeps its earlier entries.
                    results.put(friends.optJSONObject(i));
                }
                listAdapter.notifyDataSetChanged();
            } else if (getView() != null) {
                // A null response and an empty or missing "data" array both end here. The
                // message needs the view, which is gone while the fragment sits on the back stack.
                showMessage(getString(R.string.not_found));
            }
        }

    }

    private class SubmitInvitesTask extends AsyncTask<JSONObject, Void, Boolean> {
        @Override
        protected Boolean doInBackground(JSONObject... inviteInfo) {
            return ServiceRequest.submitInvites(inviteInfo[0], "facebook");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFacebookInviteSubmitted(result);
        }
    }

    private class FollowUsersTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... friendIds) {
            return ServiceRequest.followUser(friendIds[0], true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFollowedUsers(result);
        }
    }

    private class FindFriendBaseAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        static final int ITEM_VIEW_TYPE_LOAD_MORE = 0;
        static final int ITEM_VIEW_TYPE_FRIEND = 1;
        ImageAsyncTaskLoaderCallback callback = null;

        /**
         * The row's tag holds its position, which picks the "_id" from results. In Follow mode a
         * selected button adds the id and an unselected one removes it. In Invite mode this is
         * reversed, matching the display rule in getView. The contains checks keep each list free
         * of duplicates.
         */
        public UserRowView.OnFollowButtonClickedListener onFollowClickListener = new UserRowView.OnFollowButtonClickedListener() {

            @Override
            public void onFollowButtonClicked(UserRowView sender) {
                int index = (Integer) sender.getTag();
                String id = ((JSONObject) getItem(index)).optString("_id");

                if (sender.getMode() == UserRowView.Mode.Follow) {
                    ArrayList<String> selected = selectedFollowing;

                    if (sender.isFollowButtonSelected()) {
                        if (!selected.contains(id)) {
                            selected.add(id);
                        }
                    } else {
                        if (selected.contains(id)) {
                            selected.remove(id);
                        }
                    }
                } else {
                    ArrayList<String> selected = selectedInvites;

                    if (sender.isInviteButtonSelected()) {
                        if (selected.contains(id)) {
                            selected.remove(id);
                        }
                    } else {
                        if (!selected.contains(id)) {
                            selected.add(id);
                        }
                    }
                }
            }
        };

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            // The type depends only on whether results exist, so every position shares one type: a
            // single loading row before the fetch, friend rows after it.
            return results == null ? ITEM_VIEW_TYPE_LOAD_MORE : ITEM_VIEW_TYPE_FRIEND;
        }

        @Override
        public long getItemId(int arg0) {

            return 0;
        }

        @Override
        public Object getItem(int arg0) {

            // opt returns null for an index outside the array.
            return results.opt(arg0);
        }

        @Override
        public int getCount() {

            // Reports one row while loading, which makes the loading row bind and start the fetch.
            return results == null ? 1 : results.length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = null;
            int viewType = getItemViewType(position);

            switch (viewType) {
            case ITEM_VIEW_TYPE_LOAD_MORE:
                rowView = convertView == null
                        ? getLayoutInflater(null).inflate(R.layout.progressbar_loading_longer, null) : convertView;

                // Only the first bind of the loading row starts the fetch.
                if (task == null) {
                    getResults();
                }
                break;
            case ITEM_VIEW_TYPE_FRIEND:
                UserRowView rowItem = null;
                // A recycled view is reused only when it is exactly a UserRowView. Otherwise a
                // fresh row is inflated, and only that new row gets the follow listener, so
                // recycled rows keep the one they already have.
                if (convertView != null && convertView.getClass() == UserRowView.class) {
                    rowItem = (UserRowView) convertView;
                    rowView = rowItem;
                } else {
                    rowItem = (UserRowView) getActivity().getLayoutInflater().inflate(R.layout.user_row_view, null);
                    rowView = rowItem;
                    rowItem.setOnFollowButtonClickedListener(onFollowClickListener);
                }
                JSONObject friend = (JSONObject) getItem(position);

                rowItem.initView(friend.optString("name"));
                // The position tag is what the follow listener reads back to find this row's
                // friend.
                rowItem.setTag(position);

                Bundle bundle = new Bundle();
                bundle.putInt("position", position);

                // One callback is created lazily and shared by every row; setView retargets it on
                // each bind.
                if (callback == null) {
                    callback = new ImageAsyncTaskLoaderCallback(getActivity()) {

                        @Override
                        public void setImageResult(Loader<Bitmap> loader, Bitmap bitmap, View view) {
                            // When the loader has no view, the row is found on screen by
                            // subtracting the first visible position from the data index. Index 12
                            // with position 10 first visible gives child 2, which is used only
                            // when the list has more than 2 children.
                            int index = getObjectId(loader);

                            if (view != null && view instanceof UserRowView) {
                                ((UserRowView) view).setImage(bitmap);
                            } else {
                                int visiblePosition;
                                int firstPosition = FindFriendsFragment.this.getListView().getFirstVisiblePosition();
                                visiblePosition = index;
                                if (FindFriendBaseAdapter.this.getItemViewType(visiblePosition) == ITEM_VIEW_TYPE_FRIEND) {
                                    visiblePosition -= firstPosition;
                                    if (FindFriendsFragment.this.getListView().getChildCount() > visiblePosition) {
                                        view = FindFriendsFragment.this.getListView().getChildAt(visiblePosition);
                                        if (view instanceof UserRowView) {
                                            ((UserRowView) view).setImage(bitmap);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public String getImageURL(int index, Bundle params) {
                            JSONObject json = results.optJSONObject(index);

                            // Returns null when no object exists at the index; otherwise returns
                            // the "social_profile_pic" value, which is "" when the field is
                            // missing.
                            return json == null ? null : json.optString("social_profile_pic");
                        }

                        @Override
                        public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
                            super.onLoadFinished(loader, data);
                            // After the base handling, the loader's id is handed back to the pool.
                            loaderPool.onLoaderFinished(loader);
                        }

                    };

                }
                callback.setView(rowView, position);
                // initLoader reuses an existing loader with the same id instead of starting a new
                // one, so the id from the pool controls whether a picture is loaded again.
                getLoaderManager().initLoader(loaderPool.putLoaderId(position), bundle, callback);

                String type = friend.optString("type");
                // Friends of type "fb_friend_suggest" or "vs_suggest" get a Follow button shown as
                // selected when their id is in selectedFollowing. Every other type gets an Invite
                // button.
                if (type.equals("fb_friend_suggest") || type.equals("vs_suggest")) {
                    rowItem.setMode(UserRowView.Mode.Follow);
                    if (selectedFollowing.contains(friend.opt("_id"))) {
                        rowItem.setFollowButtonSelected(true);
                    } else {
                        rowItem.setFollowButtonSelected(false);
                    }
                } else {
                    rowItem.setMode(UserRowView.Mode.Invite);
                    // In Invite mode true shows "Invite"; a row already chosen shows "Invited".
                    rowItem.setFollowButtonSelected(!selectedInvites.contains(friend.opt("_id")));
                }

                break;
            }

            return rowView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }

    }

    public static enum Mode {
        Normal, AfterSurvey
    }
}
