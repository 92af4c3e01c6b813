package com.alvelio.viss;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.account.FacebookManager;
import com.alvelio.viss.activity.DetailActivity;
import com.alvelio.viss.activity.FindFriendActivity;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.fragment.FindFriendsFragment;
import com.alvelio.viss.login.LoginActivity;
import com.alvelio.viss.model.Channel;
import com.alvelio.viss.model.User;
import com.alvelio.viss.post.PhotoActivity;
import com.alvelio.viss.product.ProductActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteHelper
{
	/**
	 * Created lazily. getInstance is synchronized, so two threads cannot each create an instance.
	 */
	private static RouteHelper _singleton;

	public static synchronized RouteHelper getInstance()
	{
		if(_singleton == null)
			_singleton = new RouteHelper();

		return _singleton;
	}

	/**
	 * The path segment after "me" that starts the Facebook friend invite, as in
	 * viss.me/me/inviteFriends.
	 */
	public final static String FUNCTION_INVITE_FRIEND = "inviteFriends";

	/**
	 * Returns true only for http or https links it acts on: another host opened with ACTION_VIEW,
	 * or a viss.me route that handleAction recognises. A null Uri and unknown schemes return
	 * false.
	 */
	public boolean handleURL(Context context, Uri url)
	{
		boolean handled = false;

		if (url == null)
			return handled;

		String scheme = url.getScheme();

		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
		{
			if (!"viss.me".equals(url.getHost())
					&& !"www.viss.me".equals(url.getHost()))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, url);
				context.startActivity(intent);
				handled = true;
			}
			else
			{
				List<String> paths = url.getPathSegments();

				String action;
				if (paths.size() > 0)
				{
					action = paths.get(0);
				}
				else
				{
					action = null;
				}

				// subList is a view of the segments after the action. With no segments the empty
				// list itself is passed, so handleAction always gets a non-null list.
				List<String> extra = paths.size() > 0 ? paths.subList(1, paths.size()) : paths;
				handled = this.handleAction(context, action, extra);
			}
		}
		else if (AppData.isProductionBuild() ? "viss".equalsIgnoreCase(scheme) : "vissible".equalsIgnoreCase(scheme))
		{
			List<String> paths = url.getPathSegments();

			String action = url.getHost();

			// the result is not reported for custom schemes
			this.handleAction(context, action, paths);
		}

		return handled;
	}

	/**
	 * Dispatches on the action and its first parameter, called category here. Returns false only
	 * for a null or unknown action. It returns true for posts, users, feeds and me, even when
	 * nothing is started.
	 */
	private boolean handleAction(final Context context, final String action, final List<String> params)
	{
		boolean handled;
		String category = null;

		if (params.size() > 0)
			category = params.get(0);

		// A first parameter of "new" switches posts and users from showing an item to creating
		// content or signing in.
		boolean isNew = "new".equals(category);

		if ("posts".equals(action))
		{
			if (isNew)
			{
				if (AccountManager.getInstance().hasAccount())
					context.startActivity(new Intent(context, PhotoActivity.class));
				else
					context.startActivity(new Intent(context, LoginActivity.class));
			}
			else
			{
				// The id is wrapped in a JSON object because showPost takes a JSON post. With no
				// id the category is null, and org.json's put then leaves "_id" out of the object.
				JSONObject post = new JSONObject();
				try {
					post.put("_id", category);
					showPost(context, post);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			handled = true;
		}
		else if ("users".equals(action))
		{
			// For users/new, only a signed-out user is sent to login. A signed-in user gets no new
			// screen.
			if (isNew)
			{
				if (!AccountManager.getInstance().hasAccount())
					context.startActivity(new Intent(context, LoginActivity.class));
			}
			else
			{
				// Any other category is taken as a user id. With no parameter it is null.
				showProfile(context, category);
			}
			handled = true;
		}
		else if ("feeds".equals(action))
		{
			Intent intent = new Intent(context, FeedActivity.class);
			// The intent action is the feed package name plus the category, as in
			// com.alvelio.viss.feed.<category>. With no category the suffix is the text "null".
			intent.setAction(FeedActivity.class.getPackage().getName() + "." + category);
			if (params.size() > 1)
			{
				// Each parameter after the category goes into the string array extra "keys".
				// feeds/tag/a/b gives keys ["a","b"]. With one parameter or none, no extra is
				// added.
				final String[] keys = new String[params.size() - 1];
				for (int i = 1; i < params.size(); i++)
				{
					keys[i - 1] = params.get(i);
				}

				intent.putExtra("keys", keys);
			}
			context.startActivity(intent);
			handled = true;
		}
		else if ("me".equals(action))
		{
			// Signed in, only the invite category does anything and other categories are ignored.
			// Signed out, the login screen opens.
			if (AccountManager.getInstance().hasAccount())
			{
				if (FUNCTION_INVITE_FRIEND.equals(category))
				{
					FacebookManager.getInstance().inviteFacebookFriends(context, null);
				}
			}
			else
			{
				context.startActivity(new Intent(context, LoginActivity.class));
			}
			handled = true;
		}
		else
		{
			handled = false;
		}

		return handled;
	}

	@Deprecated
	public void showPost(Context context, JSONObject post)
	{
		Intent intent = new Intent(context, DetailActivity.class);
		intent.setAction("show_post");
		intent.putExtra("post", post.toString());
		context.startActivity(intent);
	}

	/**
	 * Opens the detail screen at one entry of a loaded feed, chosen by feed key and index rather
	 * than by post data.
	 */
	public void showPost(Context context, String feedKey, int feedPosition)
	{
		Intent intent = new Intent(context, DetailActivity.class);
		intent.setAction("show_post");
		intent.putExtra("feed", feedKey);
		intent.putExtra("feed_position", feedPosition);
		context.startActivity(intent);
	}

	public void showProfile(Context context, String user_id)
	{
		Intent intent = new Intent(context, DetailActivity.class);
		intent.setAction("show_profile");
		intent.putExtra("user_id", user_id);
		context.startActivity(intent);
	}

	public void showSearch(Context context, String query)
	{
		Intent intent = new Intent(context, SearchActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchActivity.EXTRA_SEARCH_QUERY, query);
		context.startActivity(intent);
	}

	public void showPhotoActivity(Context context)
	{
		Intent intent = new Intent(context, PhotoActivity.class);
		context.startActivity(intent);
	}

	public void showLogin(Context context)
	{
		context.startActivity(new Intent(context, LoginActivity.class));
	}

	/**
	 * Same as the four-argument form, with a null merchant id.
	 */
	public void showProducts(Context context, final String products, final int position)
	{
		showProducts(context, products, null, position);
	}

	public void showProducts(Context context, final String products, final String merchantId, final int position)
	{
		Intent intent = new Intent(context, ProductActivity.class);
		intent.putExtra("products", products);
		intent.putExtra("position", position);
		intent.putExtra("merchant_id", merchantId);
		context.startActivity(intent);
	}

	public void showFindFriend(Context context)
	{
		Intent intent = new Intent(context, FindFriendActivity.class);
		intent.putExtra("mode", FindFriendsFragment.Mode.Normal);
		context.startActivity(intent);
	}

	public static Intent getFeedIntent(Context context, String feedUrl, String name)
	{
		final Intent intent = new Intent(context, FeedActivity.class);
		intent.setAction(FeedActivity.ACTION_SHOW_FEED);
		intent.putExtra(FeedActivity.EXTRA_SCOPE, feedUrl);
		intent.putExtra(FeedActivity.EXTRA_ITEM_TYPE, name);
		// FLAG_ACTIVITY_CLEAR_TASK is added only when FeedActivity reports no existing instance.
		if (!FeedActivity.hasInstance())
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		return intent;
	}

	public static Intent getFeedIntent(Context context, Channel channel, User merchant)
	{
		final Intent intent = new Intent(context, FeedActivity.class);
		intent.setAction(FeedActivity.ACTION_SHOW_FEED);
		// Only one source is sent. A non-null merchant wins and the channel is ignored. With a
		// null merchant the channel must be non-null, because its JSON is read.
		if (merchant == null)
		{
			intent.putExtra(FeedActivity.EXTRA_CHANNEL, channel.getJSONObject().toString());
		}
		else
		{
			intent.putExtra(FeedActivity.EXTRA_MERCHANT, merchant.getJSONObject().toString());
		}
		if (!FeedActivity.hasInstance())
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		return intent;
	}

	public void showLogin(Context context, boolean loginOnly)
	{
		Intent intent = new Intent(context, LoginActivity.class);
		// Without loginOnly the intent has no action, the same as showLogin(Context).
		if (loginOnly)
			intent.setAction(LoginActivity.ACTION_LOGIN_ONLY);
		context.startActivity(intent);
	}

	public void showTagResult(Context context, String id, String name)
	{
		Intent intent = new Intent(context, DetailActivity.class);
		intent.setAction("show_tag_result");
		intent.putExtra("tag_id", id);
		intent.putExtra("tag_name", name);
		context.startActivity(intent);
	}

	public static Intent getAboutIntent(Context context)
	{
		String about_url = context.getResources().getString(R.string.about_us_url);
		// The locale string is appended as a lang query: about_us_url + "?lang=" + locale. The "?"
		// is added directly, so the resource URL is expected to have no query of its own.
		String params = "lang="+context.getResources().getString(R.string.locale);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(about_url+"?"+params));
	}
	
	public static Intent getSettingIntent(Context context){
		Intent intent = new Intent(context, SettingActivity.class);
		return intent;
	}
}
