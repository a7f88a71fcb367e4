/*
 * Drives the drawer's menu list for an activity that is both a GTBaseActivity and a
 * GTNavigationDrawerParent. The parent supplies the entries, the default selection and the
 * background, and the fragment builds a GTMenuAdapter over them. A click marks the row selected,
 * reports it to the parent and closes the drawer. Open and close events and badge or profile
 * updates come back from the parent through GTMenuNavDrawerCallbacks, which passes each one on
 * only while getReference returns the fragment. A stored preference flags the first time the
 * drawer opens, and until it is set the drawer is opened automatically on a start without saved
 * state.
 */
package com.zalvavik.liveplay.gtbase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.GTNavigationDrawerDataListener;
import com.zalvavik.liveplay.component.callback.GTNavigationDrawerParent;
import com.zalvavik.liveplay.component.callback.GTNavigationDrawerToggleCallbacks;
import com.zalvavik.liveplay.component.callback.GeneralWeakReferenceContainer;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.ui.exception.UIException;

import java.util.List;

/*
 * A class that controls the default navigation drawer behaviour
 */
public class GTMenuFragment extends ListFragment
        implements
        GTNavigationDrawerToggleCallbacks, GTNavigationDrawerDataListener {
    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * The drawer is shown on launch until the user manually
     * expands it. This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Both fields refer to the same activity and are set in onAttach. A failed cast is reported
     * and leaves that field unassigned.
     */
    protected GTBaseActivity parent;
    protected GTNavigationDrawerParent navDrawerParent;

    /**
     * Set when the fragment is rebuilt from saved state, and it stops the automatic drawer opening
     * in onActivityCreated.
     */
    private boolean mFromSavedInstanceState;
    /**
     * Mirrors PREF_USER_LEARNED_DRAWER and becomes true in onDrawerOpened.
     */
    private boolean mUserLearnedDrawer;

    public GTMenuFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            parent = (GTBaseActivity) activity;
        } catch (ClassCastException cce) {
            App.resolveException(new UIException(getClass() + ": Error while attaching to parent parent", cce));
        }

        try {
            navDrawerParent = (GTNavigationDrawerParent) parent;
        } catch (ClassCastException cce) {
            App.resolveException(new UIException(getClass() + ": Error while attaching to parent navDrawerParent", cce));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // A saved position takes priority over the parent's default. The selection is posted
        // rather than run now because the adapter is only installed in onActivityCreated; if the
        // post runs before that, selectListItem finds no adapter and does nothing.
        int selectedPosition = navDrawerParent.getDefaultSelectedMenuPosition();
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        final int finalSelectedPosition = selectedPosition;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                selectListItem(finalSelectedPosition);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createListView(R.layout.fragment_list_noswipe, inflater, container);
    }

    protected View createListView(int viewResourceId, LayoutInflater inflater, ViewGroup container) {
        return createListView(viewResourceId, inflater, container, true);
    }

    /**
     * hasMenu turns on the options callbacks below, which retitle the action bar and empty the
     * menu while the drawer is open.
     */
    protected View createListView(int viewResourceId, LayoutInflater inflater, ViewGroup container, boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
        return inflater.inflate(viewResourceId, container, false);
    }

    /**
     * getListView needs the fragment's view to exist, which is why this is called from
     * onActivityCreated.
     */
    public void setBackgroundResource(int resourceId) {
        getListView().setBackgroundResource(resourceId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The wrapper, not the fragment itself, is registered as both listeners with the parent,
        // and every event reaches the fragment through it.
        GTMenuNavDrawerCallbacks drawerCallbacks = new GTMenuNavDrawerCallbacks(this);
        navDrawerParent.setDrawerToggleCallbacks(drawerCallbacks);
        navDrawerParent.setDrawerDataListener(drawerCallbacks);

        List<MultiMap> menuItemList = navDrawerParent.getMenuConstructorList();
        GTMenuAdapter adapter = new GTMenuAdapter(parent, menuItemList);
        setListAdapter(adapter);

        setBackgroundResource(navDrawerParent.getMenuBackgroundResource());

        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // Posted after the selection onCreate deferred, which closes the drawer.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    navDrawerParent.openDrawer();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's remembered position, or 0 when there is no adapter, so that onCreate
        // can reselect it after recreation.
        outState.putInt(STATE_SELECTED_POSITION, getCurrentlySelectedMenuPos());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (navDrawerParent.isDrawerOpen()) {
            // While the drawer is showing, the action bar shows the app name
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (navDrawerParent.isDrawerOpen()) {
            // hide the screen's actions while the drawer is open
            menu.clear();
        }
        super.onPrepareOptionsMenu(menu);
    }

    private void showGlobalContextActionBar() {
        navDrawerParent.setDrawerABTitle(getString(R.string.myappname));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        selectListItem(position);
    }

    /**
     * Used both for clicks and for the posted initial selection. For a non-selectable row the
     * highlight stays where it was, but the parent is still told about the row and the drawer
     * still closes.
     */
    protected void selectListItem(int position) {
        GTMenuAdapter menuAdapter = getMenuAdapter();
        if (menuAdapter != null) {

            menuAdapter.setSelected(position);
            navDrawerParent.onDrawerItemSelected(menuAdapter.getItemMap(position), position);
            navDrawerParent.closeDrawer();
        }
    }

    public int getCurrentlySelectedMenuPos() {
        GTMenuAdapter menuAdapter = getMenuAdapter();
        // 0 matches the adapter's own starting position when no adapter is installed yet.
        return menuAdapter != null ? menuAdapter.getCurrentlySelectedPos() : 0;
    }

    protected GTMenuAdapter getMenuAdapter() {
        ListAdapter la = getListAdapter();
        // Null when no adapter is set or the installed one is another type, and every caller here
        // checks for that.
        return la instanceof GTMenuAdapter ? (GTMenuAdapter) la : null;
    }

    @Override
    public void onDrawerClosed() {
        // Override this for extra functionality
    }

    @Override
    public void onDrawerOpened() {
        if (!mUserLearnedDrawer) {
            // The user manually opened the drawer; store this flag to prevent auto-showing
            // the navigation drawer automatically in the future.
            mUserLearnedDrawer = true;
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            // apply writes the preference in the background, while the in-memory flag already
            // prevents repeated writes.
            sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
        }
    }

    @Override
    public void setNotificationCount(int count, int position) {
        GTMenuAdapter menuAdapter = getMenuAdapter();
        if (menuAdapter != null) {
            menuAdapter.setNotificationCount(count, position);
        }
    }

    @Override
    public void setProfileWidgetStats(MultiMap stats, int position) {
        GTMenuAdapter menuAdapter = getMenuAdapter();
        if (menuAdapter != null) {
            menuAdapter.setProfileWidgetStats(stats, position);
        }
    }

    /**
     * Being static, it holds no implicit reference to the fragment. Each callback fetches the
     * fragment from getReference and drops the event when that returns null.
     */
    private static class GTMenuNavDrawerCallbacks extends GeneralWeakReferenceContainer<GTMenuFragment>
            implements GTNavigationDrawerToggleCallbacks, GTNavigationDrawerDataListener {

        public GTMenuNavDrawerCallbacks(GTMenuFragment src) {
            super(src);
        }

        @Override
        public void onDrawerClosed() {
            GTMenuFragment callbacks = getReference();
            if (callbacks != null) {
                callbacks.onDrawerClosed();
            }
        }

        @Override
        public void onDrawerOpened() {
            GTMenuFragment callbacks = getReference();
            if (callbacks != null) {
                callbacks.onDrawerOpened();
            }
        }

        @Override
        public void setNotificationCount(int count, int position) {
            GTMenuFragment callbacks = getReference();
            if (callbacks != null) {
                callbacks.setNotificationCount(count, position);
            }
        }

        @Override
        public void setProfileWidgetStats(MultiMap stats, int position) {
            GTMenuFragment callbacks = getReference();
            if (callbacks != null) {
                callbacks.setProfileWidgetStats(stats, position);
            }
        }
    }

}
