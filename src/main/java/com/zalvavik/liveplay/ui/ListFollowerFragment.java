/*
 * Lists users, either followers, people followed or featured players, with a follow button on each
 * row. The flags set through forFeaturedPlayers or forViewingFollowing choose the request in
 * getData, the empty-list text and whether the invite menu appears. A follow is shown in the
 * adapter before the request goes out and is undone in onFollowFail. Tapping a row opens that
 * user's profile.
 */
package com.zalvavik.liveplay.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.API;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.FollowHandler;
import com.zalvavik.liveplay.component.callback.FollowListener;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.exception.GTException;
import com.zalvavik.liveplay.gtbase.GTListAdapter;
import com.zalvavik.liveplay.gtbase.GTListFragment;
import com.zalvavik.liveplay.session.AppSession;
import com.zalvavik.liveplay.ui.adapter.FollowerAdapter;
import com.zalvavik.liveplay.util.ShareUtil;

import java.util.List;

public class ListFollowerFragment
    extends GTListFragment
    implements GTListAdapter.ListItemChildClickListener,
    FollowListener {

    protected boolean viewFollowing;
    protected boolean featured;

    /**
     * Stores the flag, calls resetFlags, and returns this for chaining after construction.
     */
    public ListFollowerFragment forFeaturedPlayers( boolean featured ) {

        this.featured = featured;
        resetFlags();
        return this;
    }

    public ListFollowerFragment forViewingFollowing( boolean viewFollowing ) {

        this.viewFollowing = viewFollowing;
        resetFlags();
        return this;
    }

    @Override
    protected String[] getDataProjectionArray() {

        return getStringArray( R.array.projection_get_user_follower_list );
    }

    @Override
    protected GTListAdapter getNewAdapter( List<MultiMap> items ) {

        FollowerAdapter adapter = new FollowerAdapter(
                parent,
                R.layout.listitem_follower,
                items,
                getDataProjectionArray(),
                this );

        adapter.subscribeToEvents();

        return adapter;
    }

    @Override
    public void onDestroy() {

        FollowerAdapter adapter = getTypedListAdapter();

        if ( adapter != null ) {

            adapter.unsubscribeFromEvents();
        }

        super.onDestroy();
    }

    @Override
    protected String getDefaultEmptyText() {

        // viewFollowing is checked before featured; with neither set, the followers text is shown.
        return getString( viewFollowing ? R.string.txt_empty_following
                                        : featured ? R.string.txt_empty_featured_players
                                                   : R.string.txt_empty_followers );
    }

    @Override
    protected String getDefaultLoadingText() {

        return getString( R.string.txt_loading_follower );
    }

    @Override
    protected int getDefaultItemLimit() {

        return getResources().getInteger( R.integer.setting_itemlimit_follower );
    }

    @Override
    protected boolean getData() {

        boolean success = super.getData();

        if ( success ) {

            // Featured players are always fetched for the current user's scope; the other branch
            // needs listParent to supply the scope.
            if ( featured ) {

                api.getFeatured( APIConnector.ListScope.USER, AppSession.curUserId() );
            }
            else {

                api.getUserFollowerList( viewFollowing, listParent.getScopeType(), listParent.getScopeId() );
            }
        }

        return success;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {

        super.onCreateOptionsMenu( menu, inflater );

        // Featured lists get no invite-friends menu.
        if ( !featured ) {

            inflater.inflate( R.menu.menu_friends, menu );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        boolean handled;

        int id = item.getItemId();

        switch ( id ) {

            case R.id.option_invite_friends :

                startActivity(
                        Intent.createChooser(
                                ShareUtil.createInviteIntent(),
                                getString( R.string.txt_sharing_app_invite_chooser ) ) );

                handled = true;
                break;

            default :

                // Items not handled here go to the base class, whose answer is returned.
                handled = super.onOptionsItemSelected( item );
        }

        return handled;
    }

    @Override
    protected void onListItemSelected( View view, MultiMap item ) {

        String userId = item.getString( FollowerAdapter.ID );

        // A row with an empty user id does nothing.
        if ( !TextUtils.isEmpty( userId ) ) {

            gotoActivity( UserProfileActivity.class, UserProfileActivity.generateParameterBundle( userId ) );
        }
    }

    @Override
    public void onListItemChildViewClick( View childView, long position ) {

        int id = childView.getId();
        int intPos = (int) position;

        FollowerAdapter listAdapter = getTypedListAdapter();

        MultiMap listItem = listAdapter.getItemMap( intPos );

        String followerId = listItem.getString( FollowerAdapter.ID );

        switch ( id ) {

            case R.id.btnDoFollowUser :

                // A follow is sent only for a row with an id; startFollow updates the row first
                // and returns the new followed state, which FollowHandler carries so the result or
                // failure can find this row.
                if ( followerId != null ) {

                    App.sendAnalyticsEventActionHit( R.string.analytics_key_event_user_follow_start );

                    boolean followed = listAdapter.startFollow( intPos );
                    new API( new FollowHandler( this, followerId, followed, intPos, parent.getApplicationContext() ), getStringArray( R.array.projection_follow ) ).doFollow( followerId );
                }
                break;

            default :

                // Do nothing
        }
    }

    @Override
    public void onListItemChildPopupMenuItemClick( MenuItem menuItem, long position ) {
    }

    @Override
    public boolean onLongClick( View v ) {

        return false;
    }

    @Override
    public void onFollowComplete( String objectId, boolean followed,
                                  MultiMap resultMap ) {

        // Do nothing
    }

    @Override
    public void onFollowFail( int position, boolean followed,
                              Exception e ) {

        FollowerAdapter followerAdapter = getTypedListAdapter();

        // Reverts the follow shown at this row; an error is reported only when an exception was
        // supplied.
        followerAdapter.undoFollow( position );

        if ( e != null ) {

            App.resolveException( GTException.wrapException( e ) );
        }
    }
}
