/*
 * Main screen: a navigation drawer whose rows are MultiMap entries stored at the fixed positions
 * of the MENU_ constants, with the content area showing one fragment at a time, chosen by the tag
 * string kept in each selectable row. Selecting a row first acts on its position, sending an
 * analytics hit or launching another activity, then sets the action bar title, action bar
 * background and status bar colour, and swaps in the fragment that getNewFragment builds for that
 * tag. On resume, a successful base data load starts two requests, one for points and one for the
 * notification count. Their handlers are given this activity, which implements the update
 * interfaces, and those updates reach the drawer through mDrawerDataListener using the same
 * position constants. The activity also acts as a list parent with a fixed game scope.
 */
package com.zalvavik.liveplay.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.facebook.Session;
import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.FacebookFirstWriteUpdateHandler;
import com.zalvavik.liveplay.component.callback.GTListParent;
import com.zalvavik.liveplay.component.callback.GTNotificationCountUpdatable;
import com.zalvavik.liveplay.component.callback.GTPointsUpdatable;
import com.zalvavik.liveplay.component.callback.NotificationCountUpdateHandler;
import com.zalvavik.liveplay.component.callback.PointsUpdateHandler;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTMenuAdapter;
import com.zalvavik.liveplay.gtbase.GTNavigationDrawerDataActivity;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.exception.NegligentParentException;
import com.zalvavik.liveplay.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends GTNavigationDrawerDataActivity implements GTListParent, GTNotificationCountUpdatable, GTPointsUpdatable
{

	//Navigation Drawer Entries
	public static final int MENU_WIDGET = 0;
	public static final int MENU_NOTIFICATIONS = MENU_WIDGET + 1;
	public static final int MENU_HEADER_CHALLENGES = MENU_NOTIFICATIONS + 1;
	public static final int MENU_ITEM_DISCOVER = MENU_HEADER_CHALLENGES + 1;
	public static final int MENU_ITEM_BROWSE = MENU_ITEM_DISCOVER + 1;
	public static final int MENU_ITEM_MYLIST = MENU_ITEM_BROWSE + 1;
	public static final int MENU_HEADER_SOCIAL = MENU_ITEM_MYLIST + 1;
	public static final int MENU_ITEM_NEWSFEED = MENU_HEADER_SOCIAL + 1;
	public static final int MENU_ITEM_FEATURED_PLAYERS = MENU_ITEM_NEWSFEED + 1;
	public static final int MENU_ITEM_LEADERBOARD = MENU_ITEM_FEATURED_PLAYERS + 1;
	public static final int MENU_LINK_INVITE_FRIENDS = MENU_ITEM_LEADERBOARD + 1;
	public static final int MENU_HEADER_EXTRAS = MENU_LINK_INVITE_FRIENDS + 1;
	public static final int MENU_LINK_MY_PLAYER_TYPE = MENU_HEADER_EXTRAS + 1;

	/**
	 * These resource IDs are used as case labels in onDrawerItemSelected, so they must stay
	 * constant expressions. Each background drawable is paired with the dark colour used for the
	 * status bar.
	 */
	private static final int CONTEXT_CHALLENGES_DARK_RES_ID = R.color.context_challenges_dark;
	private static final int CONTEXT_CHALLENGES_RES_ID = R.drawable.color_background_challenges;
	private static final int CONTEXT_SOCIAL_DARK_RES_ID = R.color.context_social_dark;
	private static final int CONTEXT_SOCIAL_RES_ID = R.drawable.color_background_social;

	/**
	 * Fragment tags: each is stored in a drawer row under "menuAdapter.tag" and matched again in
	 * getNewFragment, so the two must stay in step.
	 */
	public static final String NOTIFICATIONS = "mainActivity.notifications";
	public static final String DISCOVER = "mainActivity.discover";
	public static final String BROWSE = "mainActivity.browse";
	public static final String MYLIST = "mainActivity.myList";
	public static final String NEWSFEED = "mainActivity.newsfeed";
	public static final String FEATURED_PLAYERS = "mainActivity.featuredPlayers";
	public static final String LEADERBOARD = "mainActivity.leaderboard";

	/**
	 * Key under which selectable rows store their action bar background drawable ID;
	 * onDrawerItemSelected treats a value of 0 or less as "no background".
	 */
	private static final String CONTEXT_BG_RES_ID = "mainActivity.menuItem.contextKey";
	/**
	 * Scope returned through the GTListParent getters; onCreate sets it and nothing else in this
	 * class changes it.
	 */
	private APIConnector.ListScope scopeType;
	private String scopeId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The whole game is the scope, identified by the main quest id turned into a string.
		setScopeType(APIConnector.ListScope.GAME);
		setScopeId(String.valueOf(App.getMainQuestId()));
	}

	@Override
	protected String[] getDataProjectionArray()
	{
		return getStringArray(R.array.projection_get_notification_count);
	}

	@Override
	protected boolean getData() {
		// The drawer's points and notification count are only refreshed when the base load reports
		// success.
		boolean success = super.getData();

		if (success) {
			refreshMenuData();
		}

		return success;
	}

	@Override
	public void onResume() {
		// The load result is stored in the inherited fetchNow field before the base onResume runs.
		fetchNow = getData();

		//For Facebook sessions, run the first-write update until it has been recorded as performed.
		if(AppSession.curSessionType() == AppSession.SessionType.FACEBOOK)
		{
			// This code only reads the flag and never writes it, so while it stays false every
			// resume of a Facebook session repeats the request.
			if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("FACEBOOK_FIRST_WRITE_PERFORMED", false))
			{
				AppSession session = AppSession.getActiveSession();
				if(session != null)
				{
					Session fbSession = session.getFbSession();
					if(fbSession != null)
					{
						// No projection fields are passed, hence the empty array.
						AppSession.retrieveFBMe(fbSession, new API(new FacebookFirstWriteUpdateHandler(this), new String[0]));
					}
				}
			}
		}

		super.onResume();
	}

	/**
	 * Two independent asynchronous requests; neither waits for the other, and their handlers may
	 * report back in either order.
	 */
	private void refreshMenuData()
	{
		fetchPoints();
		updateNotification();
	}

	@Override
	protected Fragment getNewFragment(String tag)
	{
		// An unknown tag yields null rather than a fragment.
		if (NOTIFICATIONS.equals(tag))
		{
			return new ListNotificationFragment();
		}
		else if (DISCOVER.equals(tag))
		{
			return new DiscoverListChallengeFragment();
		}
		else if (BROWSE.equals(tag))
		{
			return new ListChallengeFragmentWithCategoryList();
		}
		else if (MYLIST.equals(tag))
		{
			return new MyListFragment();
		}
		else if (NEWSFEED.equals(tag))
		{
			return new ListClaimFragment();
		}
		else if (FEATURED_PLAYERS.equals(tag))
		{
			// The follower list is reused, switched into its featured-players mode.
			return new ListFollowerFragment().forFeaturedPlayers(true);
		}
		else if (LEADERBOARD.equals(tag))
		{
			return new ListScoreFragment();
		}

		return null;
	}

	@Override
	protected String getDefaultFragmentTag()
	{
		// Must name the same entry as getDefaultSelectedMenuPosition (BROWSE / MENU_ITEM_BROWSE),
		// or the highlighted row and the shown fragment would disagree.
		return BROWSE;
	}

	@Override
	public void onDrawerItemSelected(MultiMap menuItem, int position)
	{
		// This switch runs for every row. The widget and the two links start other screens, and
		// the seven fragment rows only log an analytics screen hit. Header positions match no
		// case.
		switch (position)
		{
			case MENU_WIDGET:
				gotoActivity(
						UserProfileActivity.class,
						UserProfileActivity.generateParameterBundle(AppSession.curUserId())
				);
				break;
			case MENU_LINK_MY_PLAYER_TYPE:
				gotoActivity(PlayerTypeQuizActivity.class);
				break;
			case MENU_LINK_INVITE_FRIENDS:
				startActivity(Intent.createChooser(ShareUtil.createInviteIntent(), getString(R.string.txt_sharing_app_invite_chooser)));
				break;
			case MENU_NOTIFICATIONS:
				App.sendAnalyticsScreenNameHit(getString(R.string.analytics_key_view_notifications));
				break;
			case MENU_ITEM_DISCOVER:
				App.sendAnalyticsScreenNameHit(getString(R.string.analytics_key_view_discover));
				break;
			case MENU_ITEM_BROWSE:
				App.sendAnalyticsScreenNameHit(getString(R.string.analytics_key_view_browse));
				break;
			case MENU_ITEM_MYLIST:
				App.sendAnalyticsScreenNameHit(getString(R.string.analytics_key_view_mylist));
				break;
			case MENU_ITEM_NEWSFEED:
				App.sendAnalyticsScreenNameHit(getString(R.string.analytics_key_view_newsfeed));
				break;
			case MENU_ITEM_FEATURED_PLAYERS:
				App.sendAnalyticsScreenNameHit(getString(R.string.analytics_key_view_featured_players));
				break;
			case MENU_ITEM_LEADERBOARD:
				App.sendAnalyticsScreenNameHit(getString(R.string.analytics_key_view_quest_leaderboard));
				break;
		}

		// Only entry types whose isSelectable() is true change the action bar and the fragment;
		// for the others the switch above is the whole response.
		GTMenuAdapter.MenuEntryType menuEntryType = GTMenuAdapter.getEntryType(menuItem);

		if(menuEntryType.isSelectable())
		{
			String abTitle = menuItem.getString("menuAdapter.abTitle");
			if(abTitle != null)
			{
				setABTitle(abTitle);
			}

			int abBackgroundResId = menuItem.getInt(MainActivity.CONTEXT_BG_RES_ID);
			// Example: the Newsfeed row stores CONTEXT_SOCIAL_RES_ID, so the action bar gets the
			// social drawable and, on Lollipop or later, the status bar gets context_social_dark.
			if(abBackgroundResId > 0)
			{
				setABBackgroundResource(abBackgroundResId);

				// Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices
				// keep their status bar unchanged.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Stays 0 for any drawable not listed below, which leaves the status bar
					// colour as it was.
					int sbColorResId = 0;
					switch (abBackgroundResId) {
						case CONTEXT_CHALLENGES_RES_ID:
							sbColorResId = CONTEXT_CHALLENGES_DARK_RES_ID;
							break;
						case CONTEXT_SOCIAL_RES_ID:
							sbColorResId = CONTEXT_SOCIAL_DARK_RES_ID;
							break;
					}

					if (sbColorResId > 0) {
						getWindow().setStatusBarColor(getResources().getColor(sbColorResId));
					}
				}
			}

			String tag = menuItem.getString("menuAdapter.tag");
			showFragment(tag, true);
		}
	}

	@Override
	public List<MultiMap> getMenuConstructorList()
	{
		// Rows must be added in ascending position order; see the note on the MENU_ constants.
		List<MultiMap> data = new ArrayList<MultiMap>();
		MultiMap entry;

		//Profile widget
		entry = new MultiMap();
		entry.put("menuAdapter.entryType", GTMenuAdapter.MenuEntryType.WIDGET);
		entry.putString("menuAdapter.widget.profileImage", AppSession.curUserPhoto());
		entry.putString("menuAdapter.widget.userName", AppSession.curUserName(true));
		// The widget starts with only a photo and a name; setPoints later adds the points value to
		// this same position.
		data.add(MainActivity.MENU_WIDGET, entry);

		//Notifications
		entry = new MultiMap();
		entry.put("menuAdapter.entryType", GTMenuAdapter.MenuEntryType.NOTIFICATION);
		entry.putString("menuAdapter.itemName", getString(R.string.sidemenu_notifications));
		entry.putString("menuAdapter.abTitle", getString(R.string.title_notifications));
		entry.putString("menuAdapter.tag", MainActivity.NOTIFICATIONS);
		// Notifications uses the social colour context, even though it is listed outside the
		// Social header.
		entry.putInt(MainActivity.CONTEXT_BG_RES_ID, MainActivity.CONTEXT_SOCIAL_RES_ID);
		data.add(MENU_NOTIFICATIONS, entry);

		//Challenges header
		entry = new MultiMap();
		entry.put("menuAdapter.entryType", GTMenuAdapter.MenuEntryType.HEADER);
		entry.putString("menuAdapter.itemName", getString(R.string.sidemenu_subheader_challenges));
		data.add(MENU_HEADER_CHALLENGES, entry);

		//Discover
		entry = new MultiMap();
		entry.put("menuAdapter.entryType", GTMenuAdapter.MenuEntryType.ITEM);
		entry.putString("menuAdapter.itemName", getString(R.string.sidemenu_discover));
		entry.putString("menuAdapter.abTitle", getString(R.string.title_discover));
		entry.putString("menuAdapter.tag", MainActivity.DISCOVER);
		entry.putInt(MainActivity.CONTEXT_BG_RES_ID, MainActivity.CONTEXT_CHALLENGES_RES_ID);
		data.add(MENU_ITEM_DISCOVER, entry);

		//Browse
		entry = new MultiMap();
		entry.put("menuAdapter.entryType", GTMenuAdapter.MenuEntryType.ITEM);
		entry.putString("menuAdapter.itemName", getString(R.string.sidemenu_browse));
		entry.putString("menuAdapter.abTitle", getString(R.string.title_browse));
		entry.putString("menuAdapter.tag", MainActivity.BROWSE);
		entry.putInt(MainActivity.CONTEXT_BG_RES_ID, MainActivity.CONTEXT_CHALLENGES_RES_ID);
		data.add(MENU_ITEM_BROWSE, entry);

		//My List
		entry = new MultiMap();
		entry.put("menuAdapter.entryType", GTMenuAdapter.MenuEntryType.ITEM);
		entry.putString("menuAdapter.itemName", getString(R.string.sidemenu_mylist));
		entry.putString("menuAdapter.abTitle", getString(R.string.title_mylist));
		entry.putString("menuAdapter.tag", MainActivity.MYLIST);
		entry.putInt(MainActivity.CONTEXT_BG_RES_ID, MainActivity.CONTEXT_CHALLENGES_RES_ID);
		data.add(MENU_ITEM_MYLIST, entry);

		//Social header
		entry = new MultiMap();
		entry.put("menuAdapter.entryType", GTMenuAdapter.MenuEntryType.HEADER);
		entry.putString("menuAdapter.itemName", getString(R.string.sidemenu_subheader_social));
		data.add(MENU_HEADER_SOCIAL, entry);

		//Newsfeed
		entry = new MultiMap();
		entry.put("menuAdapter.entryType", GTMenuAdapter.MenuEntryType.ITEM);
		entry.putString("menuAdapter.itemName", getString(R.string.sidemenu_newsfeed));
		entry.putString("menuAdapter.abTitle", getString(R.string.title_newsfeed));
		entry.putString("menuAdapter.tag", MainActivity.NEWSFEED);
		entry.putInt(MainActivity.CONTEXT_BG_RES_ID, MainActivity.CONTEXT_SOCIAL_RES_ID);
		data.add(MENU_ITEM_NEWSFEED, entry);

		//Featured Players
		entry = new MultiMap();
		entry.put("menuAdapter.entryType", GTMenuAdapter.MenuEntryType.ITEM);
		entry.putString("menuAdapter.itemName", getString(R.string.sidemenu_featured_players));
		entry.putString("menuAdapter.abTitle", getString(R.string.title_featured_players));
		entry.putString("menuAdapter.tag", MainActivity.FEATURED_PLAYERS);
		entry.putInt(MainActivity.CONTEXT_BG_RES_ID, MainActivity.CONTEXT_SOCIAL_RES_ID);
		data.add(MENU_ITEM_FEATURED_PLAYERS, entry);

		//Leaderboard
		entry = new MultiMap();
		entry.put("menuAdapter.entryType", GTMenuAdapter.MenuEntryType.ITEM);
		entry.putString("menuAdapter.itemName", getString(R.string.sidemenu_leaderboard));
		entry.putString("menuAdapter.abTitle", getString(R.string.title_leaderboard));
		entry.putString("menuAdapter.tag", MainActivity.LEADERBOARD);
		entry.putInt(MainActivity.CONTEXT_BG_RES_ID, MainActivity.CONTEXT_SOCIAL_RES_ID);
		data.add(MENU_ITEM_LEADERBOARD, entry);

		//Invite friends
		entry = new MultiMap();
		entry.put("menuAdapter.entryType", GTMenuAdapter.MenuEntryType.LINK);
		entry.putString("menuAdapter.itemName", getString(R.string.sidemenu_invite_friends));
		data.add(MENU_LINK_INVITE_FRIENDS, entry);

		//Extras header
		entry = new MultiMap();
		entry.put("menuAdapter.entryType", GTMenuAdapter.MenuEntryType.HEADER);
		entry.putString("menuAdapter.itemName", getString(R.string.sidemenu_subheader_extras));
		data.add(MENU_HEADER_EXTRAS, entry);

		//My Player Type

		String initialMyPlayerTypeName = getString(R.string.sidemenu_myplayertype_type_default);

		entry = new MultiMap();
		entry.put("menuAdapter.entryType", GTMenuAdapter.MenuEntryType.LINK);
		entry.putString("menuAdapter.itemName", getString(R.string.sidemenu_myplayertype, initialMyPlayerTypeName));
		data.add(MENU_LINK_MY_PLAYER_TYPE, entry);


		return data;
	}

	@Override
	public int getDefaultSelectedMenuPosition()
	{
		return MENU_ITEM_BROWSE;
	}


	@Override
	public APIConnector.ListScope getScopeType()
	{
		return scopeType;
	}

	public void setScopeType(APIConnector.ListScope scopeType)
	{
		this.scopeType = scopeType;
	}

	@Override
	public String getScopeId()
	{
		return scopeId;
	}

	@Override
	public void onListItemSelected(View v, MultiMap item) throws NegligentParentException
	{
		// Every call throws NegligentParentException, so no list item selection is handled by this
		// activity.
		throw new NegligentParentException();
	}

	public void setScopeId(String scopeId)
	{
		this.scopeId = scopeId;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.menu_main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			// Logout consumes the event; every other item falls through to the base class.
			case R.id.option_logout:
				AppSession.logout(this);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void updateNotificationCount(int notificationCount)
	{
		// mDrawerDataListener is an inherited field that may be null; any count arriving while it
		// is null is dropped, not queued.
		if(mDrawerDataListener != null)
		{
			mDrawerDataListener.setNotificationCount(notificationCount, MENU_NOTIFICATIONS);
		}
	}

	@Override
	public void setPoints(int points)
	{
		MultiMap newData = new MultiMap();
		// Only the points key is sent; the widget's name and photo are not included in this
		// update.
		newData.putInt("menuAdapter.widget.points", points);

		if(mDrawerDataListener != null)
		{
			mDrawerDataListener.setProfileWidgetStats(newData, MENU_WIDGET);
		}
	}

	@Override
	public void setPointsRemaining(int pointsRemaining)
	{
		//We aren't doing anything with this now.
	}

	@Override
	public void setPlayerType(int typeId, String name)
	{

		// A null or empty name keeps the label the drawer already shows.
		if(TextUtils.isEmpty(name)) return;

		MultiMap newData = new MultiMap();
		newData.putString("menuAdapter.itemName", getString(R.string.sidemenu_myplayertype, name));

		if(mDrawerDataListener != null)
		{
			// The same stats call targets the link row here, so the new "menuAdapter.itemName"
			// value replaces that row's label.
			mDrawerDataListener.setProfileWidgetStats(newData, MENU_LINK_MY_PLAYER_TYPE);
		}
	}


	@Override
	public void onSessionStateChange(AppSession.State state, Exception exception, AppSession.SessionType sessionType)
	{
		super.onSessionStateChange(state, exception, sessionType);

		// After a state change, the widget's name and photo are refreshed only when a user is
		// logged in and the drawer listener exists.
		if (AppSession.isLoggedIn() && mDrawerDataListener != null) {
			MultiMap newData = new MultiMap();
			newData.putString("menuAdapter.widget.userName", AppSession.curUserName(true));
			newData.putString("menuAdapter.widget.profileImage", AppSession.curUserPhoto());

			mDrawerDataListener.setProfileWidgetStats(newData, MENU_WIDGET);
		}
	}

	public void updateNotification() {
		// It uses the same projection resource as getDataProjectionArray.
		new API(new NotificationCountUpdateHandler(this), getStringArray(R.array.projection_get_notification_count)).getUserNotificationsCount();
	}

	protected void fetchPoints()
	{
		new API(new PointsUpdateHandler(this), PointsUpdateHandler.PROJECTION).getWidget();
	}

	@Override
	public void onBackPressed()
	{
		// Back never finishes this screen. With nonRoot false, moveTaskToBack moves the task to
		// the background only when this activity is the task root; otherwise it has no effect.
		moveTaskToBack(false);
	}
}
