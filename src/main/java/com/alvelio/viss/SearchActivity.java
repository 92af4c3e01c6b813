/*
 * Hosts a single search fragment in a frame built in code and feeds it queries from ACTION_SEARCH
 * intents. A query that arrives before onStart, whether from the launching intent or from
 * onNewIntent, is kept in newIntent and run in onStart. While the activity is started, new queries
 * run at once. performSearchFromIntent reuses the existing SearchFragment or adds a new one. The
 * activity serves as that fragment's adapter and turns a picked result into a profile or tag
 * screen.
 */
package com.alvelio.viss;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.alvelio.viss.fragment.SearchFragment;
import com.alvelio.viss.util.Analytics;

import org.json.JSONObject;

public class SearchActivity extends FragmentActivity implements SearchFragment.SearchFragmentAdapter
{
	public static final String EXTRA_SEARCH_QUERY = "query";

	Intent newIntent = null;

	private boolean started = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FrameLayout layout = new FrameLayout(this);
		// Fragments are looked up and added by this id, so the frame must carry it.
		layout.setId(R.id.Fragment);
		setContentView(layout);

		String intentAction = getIntent().getAction();
		if (Intent.ACTION_SEARCH.equals(intentAction))
		{
			this.newIntent = getIntent();
			// After recreation the fragment manager can restore a SearchFragment, and it is given
			// this activity as its adapter again.
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.Fragment);
			if (fragment instanceof SearchFragment)
			{
				SearchFragment search = (SearchFragment) fragment;
				search.setAdapter(this);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		final String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action))
		{
			// started follows onStart and onStop. A query delivered while stopped waits for the
			// next onStart, and only the latest such intent is kept.
			if (started)
			{
				performSearchFromIntent(intent);
			}
			else
			{
				this.newIntent = intent;
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (this.newIntent != null)
		{
			this.performSearchFromIntent(this.newIntent);
			this.newIntent = null;
		}

		started = true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		started = false;
	}

	private void performSearchFromIntent(Intent intent)
	{
		// SearchManager.QUERY and EXTRA_SEARCH_QUERY are both the key "query", so intents from
		// RouteHelper.showSearch are read here.
		String query = intent.getStringExtra(SearchManager.QUERY);

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.Fragment);
		if (fragment instanceof SearchFragment)
		{
			SearchFragment search = (SearchFragment) fragment;
			search.handleSearch(query);
		}
		else
		{
			showSearchFragment(query);
		}
	}

	private void showSearchFragment(String query)
	{
		SearchFragment searchFrag = new SearchFragment();
		searchFrag.setAdapter(this);
		Bundle b = new Bundle();
		b.putString("query", query);
		searchFrag.setArguments(b);
		getSupportFragmentManager().beginTransaction().add(R.id.Fragment, searchFrag).commit();
	}

	@Override
	public void onSearchResultSelected(JSONObject result)
	{
		if (result == null)
			return;

		// A result_type of "user" opens a profile. Any other type, including a missing one, is
		// shown as a tag using its _id and name.
		if (result.optString("result_type").equals("user"))
		{
			RouteHelper.getInstance().showProfile(this, result.optString("_id"));
			Analytics.logEvent("Search_Person_Hit", null, false);
		}
		else
		{
			RouteHelper.getInstance().showTagResult(this, result.optString("_id"), result.optString("name"));
			Analytics.logEvent("Search_Tag_Hit", null, false);
		}
	}
}
