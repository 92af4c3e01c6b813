/*
 * Supplies the app's four tabs to MyTabActivity and drives them from five text buttons in its own
 * layout. Four of the buttons carry the tags "1" to "4", matching the tags initTabHost gives each
 * tab by its list position, so clicking one selects that tab. The share button switches no tab: it
 * opens the photo screen for signed-in users and the login screen for everyone else.
 */
package com.alvelio.viss.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvelio.viss.R;
import com.alvelio.viss.RouteHelper;
import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.feed.FeedActivity;
import com.alvelio.viss.feed.ShopActivity;
import com.alvelio.viss.util.Analytics;

import java.util.ArrayList;
import java.util.List;

public class VissTabActivity extends MyTabActivity implements View.OnClickListener {

    private TextView discover;
	private TextView magazine;
	private TextView share;
	private TextView channel;
	private TextView shop;

	public VissTabActivity() {
		// Passes the tab_main layout, which must hold the TabHost and the five buttons.
		super(R.layout.tab_main);
	}

	@Override
	public List<MyTab> getMyTabList() {
		List<MyTab> myTabList = new ArrayList<MyTab>();

		// Every tab is shown, so the tags are "1" Feed, "2" Magazine, "3" Channel and "4" Shop, in
		// this order.
		boolean showTabWidget = true;
		myTabList.add(new MyTab(R.drawable.icon, R.string.discover,
				FeedActivity.class,showTabWidget));
		myTabList.add(new MyTab(R.drawable.icon, R.string.magazine,
				MagazineActivity.class,showTabWidget));
		myTabList.add(new MyTab(R.drawable.icon, R.string.discover,
				ChannelActivity.class,showTabWidget));
		myTabList.add(new MyTab(R.drawable.icon, R.string.discover,
				ShopActivity.class,showTabWidget));

		return myTabList;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		discover = (TextView) findViewById(R.id.discover);
		magazine = (TextView) findViewById(R.id.magazine);
		share = (TextView) findViewById(R.id.share);
		channel = (TextView) findViewById(R.id.channel);
		shop = (TextView) findViewById(R.id.shop);

		discover.setOnClickListener(this);
		magazine.setOnClickListener(this);
		share.setOnClickListener(this);
		channel.setOnClickListener(this);
		shop.setOnClickListener(this);

		// Each tag must match its tab's position in getMyTabList; share gets none because its
		// click never switches tabs.
		discover.setTag("1");
		magazine.setTag("2");
		channel.setTag("3");
		shop.setTag("4");
		// Marks discover, whose tag is "1", as the selected button at start.
		discover.setSelected(true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.share:
			if (AccountManager.getInstance().hasAccount()) {
				RouteHelper.getInstance().showPhotoActivity(VissTabActivity.this);
			} else {
				RouteHelper.getInstance().showLogin(VissTabActivity.this);
			}

			Analytics.logEvent("Navigate_Menu_Share_Click");
			break;
		default:
		    // Clicking the selected button does nothing; otherwise all buttons are cleared, this
		    // one is selected, and the tab with its tag is shown.
		    if(!view.isSelected()){
		        setAllNoSelect();
		        view.setSelected(true);
		        tabHost.setCurrentTabByTag(view.getTag().toString());
		    }
		    
		    
			break;
		}
	}

	/**
	 * Share is cleared too, though no click ever selects it.
	 */
	private void setAllNoSelect() {
		discover.setSelected(false);
		magazine.setSelected(false);
		share.setSelected(false);
		channel.setSelected(false);
		shop.setSelected(false);
	}

}
