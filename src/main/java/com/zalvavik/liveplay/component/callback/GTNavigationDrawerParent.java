/*
 * Contract for an owner of a navigation drawer. It accepts toggle callbacks and a data listener,
 * and supplies the menu entries as MultiMaps along with a default selected position. It opens,
 * closes and toggles the drawer, reports whether it is open, sets action bar titles, and reacts to
 * item selection.
 */
package com.zalvavik.liveplay.component.callback;

import android.support.v7.app.ActionBar;

import com.zalvavik.liveplay.component.model.MultiMap;

import java.util.List;

public interface GTNavigationDrawerParent {
    void setDrawerToggleCallbacks(GTNavigationDrawerToggleCallbacks callbacks);
    void setDrawerDataListener(GTNavigationDrawerDataListener dataListener);
    int getDefaultSelectedMenuPosition();
    List<MultiMap> getMenuConstructorList();
    void closeDrawer();
    void openDrawer();
    void toggleDrawer();
    boolean isDrawerOpen();
    void setABTitle(CharSequence title);
    void setDrawerABTitle(CharSequence title);
    void onDrawerItemSelected(MultiMap drawerModel, int position);
    ActionBar getSupportActionBar();
    int getMenuBackgroundResource();
}
