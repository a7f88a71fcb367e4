package com.zalvavik.liveplay.component.callback;

import android.support.v7.app.ActionBar;
import android.view.View;

import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.ui.exception.NegligentParentException;

/**
 * Implemented by the host of a list, which supplies its title, scope and item selection.
 */
public interface GTListParent {
    /**
     * Sets the title in the ActionBar to the given CharSequence.
     */
    void setABTitle(CharSequence title);
    /**
     * overrideAB names the ActionBar whose title is set.
     */
    void setABTitle(CharSequence title, ActionBar overrideAB);

    /**
     * Handles what to do when an item on the list associated with this Activity is selected.
     */
    void onListItemSelected(View itemView, MultiMap itemMap) throws NegligentParentException;

    /**
     * Used in checking the current scope for the list.
     */
    APIConnector.ListScope getScopeType();

    /**
     * Used to get the scope id associated with the list.
     */
    String getScopeId();
}
