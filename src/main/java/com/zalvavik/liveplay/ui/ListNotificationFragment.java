/*
 * Lists the current user's notifications; tapping a row opens the challenge, claim or user profile
 * that matches its type, and tapping the photo opens the sending user's profile.
 */
package com.zalvavik.liveplay.ui;

import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTListAdapter;
import com.zalvavik.liveplay.gtbase.GTListFragment;
import com.zalvavik.liveplay.ui.adapter.NotificationAdapter;

import java.util.List;

public class ListNotificationFragment
    extends GTListFragment
    implements GTListAdapter.ListItemChildClickListener {

    @Override
    protected String[] getDataProjectionArray() {

        return getStringArray( R.array.projection_get_notification_list );
    }

    @Override
    protected GTListAdapter getNewAdapter( List<MultiMap> items ) {

        return new NotificationAdapter( parent, R.layout.listitem_notification, items, getDataProjectionArray(), this );
    }

    @Override
    protected String getDefaultEmptyText() {

        return getString( R.string.txt_empty_notifications );
    }

    @Override
    protected String getDefaultLoadingText() {

        return getString( R.string.txt_loading_notifications );
    }

    @Override
    protected int getDefaultItemLimit() {

        // The page size comes from an integer resource.
        return getResources().getInteger( R.integer.setting_itemlimit_notifications );
    }

    @Override
    protected boolean getData() {

        boolean success = super.getData();

        if ( success ) {

            // The request takes no scope, because notifications always belong to the signed-in
            // user.
            api.getUserNotifications();
        }

        return success;
    }

    @Override
    protected void onListItemSelected( View view, MultiMap item ) {

        String objectId = item.getString( NotificationAdapter.ID );

        String type = item.getString( NotificationAdapter.TYPE );

        // Only the challenge, claim and user types open a screen; any other type leaves the tap
        // without effect.
        if ( type.equals( NotificationAdapter.TYPE_CHALLENGE ) ) {

            gotoActivity( ChallengeProfileActivity.class, ChallengeProfileActivity.generateParameterBundle( objectId ) );
        }
        else if ( type.equals( NotificationAdapter.TYPE_CLAIM ) ) {

            gotoActivity( ClaimProfileActivity.class, ClaimProfileActivity.generateParameterBundle( objectId ) );
        }
        else if ( type.equals( NotificationAdapter.TYPE_USER ) ) {

            gotoActivity( UserProfileActivity.class, UserProfileActivity.generateParameterBundle( objectId ) );
        }
    }

    @Override
    public boolean onLongClick( View v ) {

        return false;

    }

    @Override
    public void onListItemChildViewClick(
            View childView, long position ) {

        int id = childView.getId();
        int intPos = (int) position;

        NotificationAdapter listAdapter = getTypedListAdapter();

        MultiMap listItem = listAdapter.getItemMap( intPos );

        switch ( id ) {

            // Only the photo is handled; it opens the user's profile when the row has a non-empty
            // user id.
            case R.id.imgNotificationPhoto :

                String userId = listItem.getString( NotificationAdapter.USER_ID );

                if ( !TextUtils.isEmpty( userId ) ) {

                    gotoActivity( UserProfileActivity.class, UserProfileActivity.generateParameterBundle( userId ) );
                }
                break;
        }
    }

    @Override
    public void onListItemChildPopupMenuItemClick(
            MenuItem menuItem, long position ) {

    }
}
