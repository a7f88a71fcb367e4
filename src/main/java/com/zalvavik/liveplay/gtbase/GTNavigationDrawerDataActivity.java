/*
 * Hosts a navigation drawer. On creation it looks up the menu view frgMenu and the DrawerLayout
 * ltDrawer, reports and finishes if either is missing, and otherwise attaches an
 * ActionBarDrawerToggle that links the action bar's home button to the drawer. The toggle's open
 * and close events come back to the activity, which invalidates the options menu and forwards them
 * to the callbacks the menu fragment registers. Titles passed to setABTitle are only stored, and
 * reach the action bar when the menu is rebuilt with the drawer closed, while setDrawerABTitle
 * shows a title at once.
 */
package com.zalvavik.liveplay.gtbase;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.GTNavigationDrawerDataListener;
import com.zalvavik.liveplay.component.callback.GTNavigationDrawerParent;
import com.zalvavik.liveplay.component.callback.GTNavigationDrawerToggleCallbacks;
import com.zalvavik.liveplay.ui.exception.UIException;

import java.lang.ref.WeakReference;

/*
 * An activity hosting a navigation drawer menu
 */
public abstract class GTNavigationDrawerDataActivity extends GTDataActivity
        implements GTNavigationDrawerParent {

    /**
     * Ties the action bar to the navigation drawer.
     */
    private GTActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private View mMenuFragView;

    /**
     * Registered by the menu fragment in its onActivityCreated. While they are null, drawer events
     * are not forwarded.
     */
    protected GTNavigationDrawerToggleCallbacks mToggleCallbacks;
    protected GTNavigationDrawerDataListener mDrawerDataListener;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    protected CharSequence mTitle;

    public GTNavigationDrawerDataActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMenuFragView = findViewById(R.id.frgMenu);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.ltDrawer);

        // If either view is missing, the activity finishes without creating a toggle.
        if (mMenuFragView == null) {
            App.resolveException(new UIException("GTNavigationDrawerDataActivity must contain a view with id: frgMenu"));
            finish();
        } else if (mDrawerLayout == null) {
            App.resolveException(new UIException("GTNavigationDrawerDataActivity must contain a DrawerLayout with id: drawer_layout"));
            finish();
        } else {
            mDrawerToggle = new GTActionBarDrawerToggle(this, /* host Activity */
                    mDrawerLayout, /* DrawerLayout object */
                    R.string.navigation_drawer_open, /* "open drawer" description */
                    R.string.navigation_drawer_close /* "close drawer" description */
            );

            // syncState is posted to the layout so it runs after the current creation pass,
            // letting the indicator match the drawer's state at that point.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                }
            });
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
    }

    @Override
    protected int getDefaultContentView() {
        return R.layout.activity_navdrawer;
    }

    @Override
    public int getMenuBackgroundResource() {
        return R.color.default_bg;
    }

    @Override
    public void setABTitle(CharSequence title) {
        // Only stored here; restoreActionBar shows it the next time the options menu is created
        // while the drawer is closed.
        mTitle = title;
    }

    @Override
    public void setDrawerABTitle(CharSequence title) {
        // Skips the stored title and sets the action bar immediately. The menu fragment uses this
        // to show the app name while the drawer is open.
        super.setABTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is closed, the action bar shows the last screen title.
        boolean result;

        // With the drawer closed, the stored title is restored and true is returned without
        // calling super, so only the open-drawer path reaches the superclass.
        if (!isDrawerOpen()) {
            restoreActionBar();
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle handles the home button by opening or closing the drawer, and any other item
        // falls through to the superclass.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private void restoreActionBar() {
        super.setABTitle(mTitle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs configuration changes to update its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu here and the fragment's options callbacks
     * run again, so the title and menu follow the new drawer state.
     */
    private void onDrawerOpened(View drawerView) {
        supportInvalidateOptionsMenu();
        if (mToggleCallbacks != null) {
            mToggleCallbacks.onDrawerOpened();
        }
    }

    private void onDrawerClosed(View drawerView) {
        supportInvalidateOptionsMenu();
        if (mToggleCallbacks != null) {
            mToggleCallbacks.onDrawerClosed();
        }
    }

    @Override
    public final boolean isDrawerOpen() {
        // False when no layout was found in onCreate. openDrawer and closeDrawer likewise do
        // nothing in that case.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mMenuFragView);
    }

    @Override
    public final void openDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(mMenuFragView);
        }
    }

    @Override
    public final void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mMenuFragView);
        }
    }

    @Override
    public final void toggleDrawer() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    @Override
    public void setDrawerToggleCallbacks(GTNavigationDrawerToggleCallbacks callbacks) {
        mToggleCallbacks = callbacks;
    }

    @Override
    public void setDrawerDataListener(GTNavigationDrawerDataListener listener) {
        mDrawerDataListener = listener;
    }

    /**
     * Lets the base class update its indicator first, then forwards the event to the activity it
     * holds through a weak reference. Events that arrive after the activity has been collected are
     * dropped.
     */
    private class GTActionBarDrawerToggle extends ActionBarDrawerToggle {

        private WeakReference<GTNavigationDrawerDataActivity> activityWR;

        /**
         * Construct a new drawer toggle that forwards open and close events
         * to the hosting activity, held by a weak reference.
         *
         * @param activity                  The Activity hosting the drawer
         * @param drawerLayout              The DrawerLayout to link to the given Activity's ActionBar
         * @param openDrawerContentDescRes  A String resource to describe the "open drawer" action
         *                                  for accessibility
         * @param closeDrawerContentDescRes A String resource to describe the "close drawer" action
         *                                  for accessibility
         */
        public GTActionBarDrawerToggle(GTNavigationDrawerDataActivity activity,
                                       DrawerLayout drawerLayout,
                                       int openDrawerContentDescRes,
                                       int closeDrawerContentDescRes) {
            super(activity, drawerLayout,
                    openDrawerContentDescRes,
                    closeDrawerContentDescRes);
            activityWR = new WeakReference<>(activity);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);

            GTNavigationDrawerDataActivity activity = activityWR.get();
            if (activity != null) {
                activity.onDrawerOpened(drawerView);
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);

            GTNavigationDrawerDataActivity activity = activityWR.get();
            if (activity != null) {
                activity.onDrawerClosed(drawerView);
            }
        }
    }

}
