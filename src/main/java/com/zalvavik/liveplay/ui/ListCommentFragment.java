/*
 * Comment list with no header, pointed at one object by forObject; HeaderListCommentFragment reads
 * that object through getObjectType and getObjectId. Both values are kept in the instance state so
 * the list survives recreation. Each header hook returns an empty value such as 0, an empty array
 * or null.
 */
package com.zalvavik.liveplay.ui;

import android.os.Bundle;
import android.view.View;

import com.zalvavik.liveplay.api.APIConnector;
import com.zalvavik.liveplay.component.model.MultiMap;

public class ListCommentFragment
    extends HeaderListCommentFragment {

    private static final String OBJECT_TYPE = "listComment.objectType";
    private static final String OBJECT_ID = "listComment.objectId";

    private APIConnector.ObjectType objectType;
    private String     objectId;

    /**
     * Sets the target object and returns this, so it can be chained right after construction.
     */
    public ListCommentFragment forObject( APIConnector.ObjectType objectType, String objectId ) {

        this.objectType = objectType;
        this.objectId = objectId;
        return this;
    }

    @Override
    protected APIConnector.ObjectType getObjectType() {

        return objectType;
    }

    @Override
    protected String getObjectId() {

        return objectId;
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {

        super.onSaveInstanceState( outState );

        // A null field is not written, so the restore step leaves it as it was when the key is
        // missing.
        if ( objectType != null ) {

            outState.putSerializable( OBJECT_TYPE, objectType );
        }

        if ( objectId != null ) {

            outState.putSerializable( OBJECT_ID, objectId );
        }
    }

    @Override
    protected boolean restoreFromSavedState( Bundle savedInstanceState ) {

        // The object fields are read only when the base restore succeeds; the base result is
        // passed through.
        if ( super.restoreFromSavedState( savedInstanceState ) ) {

            if ( savedInstanceState.containsKey( OBJECT_TYPE ) ) {

                objectType = (APIConnector.ObjectType) savedInstanceState.getSerializable( OBJECT_TYPE );
            }

            if ( savedInstanceState.containsKey( OBJECT_ID ) ) {

                objectId = savedInstanceState.getString( OBJECT_ID );
            }

            return true;
        }
        else {

            return false;
        }
    }

    @Override
    protected boolean hasHeader() {

        // With no header, the header hooks below return placeholder values only.
        return false;
    }

    @Override
    public void displayHeaderData( MultiMap data ) {

        // Do nothing
    }

    @Override
    public String[] getHeaderDataProjectionArray() {

        return new String[0];
    }

    @Override
    public int getHeaderLayoutId() {

        return 0;
    }

    @Override
    public int getHeaderLayoutElementId() {

        return 0;
    }

    @Override
    public MultiMap getHeaderListInitialData() {

        return null;
    }

    @Override
    public boolean onLongClick( View v ) {

        return false;
    }
}
