/*
 * Hosts the comment list for the object named by the scope type and id in the intent extras, with
 * the analytics screen name chosen from that scope.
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

public class ListCommentActivity
    extends GTListActivity {

    @Override
    protected String getAnalyticsScreenName() {

        // Zero means no screen name; scopes other than CHALLENGE and CLAIM end up returning null.
        int analyticsStringResId = 0;

        switch ( getScopeType() ) {

            case CHALLENGE:

                analyticsStringResId = R.string.analytics_key_view_comments_challenge;
                break;

            case CLAIM:

                analyticsStringResId = R.string.analytics_key_view_comments_claim;
                break;

            default :

                break;
        }

        return analyticsStringResId != 0 ? getString( analyticsStringResId ) : null;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        // The extras are unpacked before super.onCreate so the scope type and id are already set
        // while base setup runs.
        unpackParamBundle( getIntent().getExtras() );

        super.onCreate( savedInstanceState );
    }

    @Override
    protected Fragment getNewFragment( String tag ) {

        // The scope type's URL string is turned into the API object type that the comment fragment
        // needs.
        return new ListCommentFragment().forObject(
                APIConnector.ObjectType.fromString( getScopeType().getUrlString() ),
                getScopeId() );
    }

    @Override
    protected String getDefaultFragmentTag() {

        return "fragment";
    }

    @Override
    public void onListItemSelected( View view, MultiMap item ) throws NegligentParentException {

        // Row selection is not handled at this level and always throws.
        throw new NegligentParentException();
    }
}
