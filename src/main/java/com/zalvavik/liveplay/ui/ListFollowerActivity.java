/*
 * Hosts the follower list, set either to people followed (viewFollowing) or to featured players
 * (featured) by flags from the intent extras. Each factory adds only its own flag to the base
 * scope bundle. The flags pick the action-bar title and the fragment variant, and they are saved
 * with the instance state.
 */
package com.zalvavik.liveplay.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.gtbase.GTListActivity;
import com.zalvavik.liveplay.ui.exception.NegligentParentException;

public class ListFollowerActivity
    extends GTListActivity {

    private static final String VIEW_FOLLOWING = "listFollower.viewFollowing";
    private static final String FEATURED = "listFollower.featured";

    protected boolean viewFollowing;
    protected boolean featured;

    public static Bundle generateParameterBundle(
            APIConnector.ListScope scopeType,
            String scopeId,
            boolean viewFollowing ) {

        // The base bundle holds the scope type and id; FEATURED is not set here, so it reads as
        // false.
        Bundle bundle = GTListActivity.generateParameterBundle( scopeType, scopeId );

        bundle.putBoolean( VIEW_FOLLOWING, viewFollowing );

        return bundle;
    }

    public static Bundle generateParameterBundleForFeatured(
            APIConnector.ListScope scopeType,
            String scopeId,
            boolean featured ) {

        Bundle bundle = GTListActivity.generateParameterBundle( scopeType, scopeId );

        bundle.putBoolean( FEATURED, featured );

        return bundle;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        // The flags and scope are unpacked before super.onCreate so they are ready when base setup
        // runs.
        unpackParamBundle( getIntent().getExtras() );

        super.onCreate( savedInstanceState );

        // viewFollowing wins over featured; when neither is set the title set by the base is kept.
        if ( viewFollowing ) {

            setABTitle( getString( R.string.title_following ) );
        }
        else if ( featured ) {

            setABTitle( getString( R.string.title_featured_players ) );
        }
    }

    @Override
    protected boolean unpackParamBundle( Bundle bundle ) {

        if ( !super.unpackParamBundle( bundle ) ) {

            return false;
        }
        else {

            // A missing key reads as false, so a bundle from either factory leaves the other flag
            // off.
            viewFollowing = bundle.getBoolean( VIEW_FOLLOWING );
            featured = bundle.getBoolean( FEATURED );
            return true;
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {

        super.onSaveInstanceState( outState );

        outState.putBoolean( VIEW_FOLLOWING, viewFollowing );
        outState.putBoolean( FEATURED, featured );
    }

    @Override
    protected Fragment getNewFragment( String tag ) {

        // featured picks the featured-players fragment and ignores viewFollowing; otherwise
        // viewFollowing chooses between followers and following.
        return !featured ? new ListFollowerFragment().forViewingFollowing( viewFollowing )
                         : new ListFollowerFragment().forFeaturedPlayers( featured );
    }

    @Override
    protected String getDefaultFragmentTag() {

        return "fragment";
    }

    @Override
    public void onListItemSelected( View view, MultiMap item ) throws NegligentParentException {

        throw new NegligentParentException();
    }
}
