/*
 * Signals that hiding content has begun, with the object id and type, and builds the local
 * broadcast Intent that carries the signal to subscribers of this class.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import com.zalvavik.liveplay.api.APIConnector;

import java.io.Serializable;

public class ContentHideStartedEvent implements IEvent, Serializable {
    private static final long serialVersionUID = 1;

    private String objectId;
    private APIConnector.ObjectType objectType;

    public ContentHideStartedEvent(String objectId, APIConnector.ObjectType objectType){
        this.objectId = objectId;
        this.objectType = objectType;
    }

    /**
     * A new Intent is built on every call, and both the action and the extra key come from the
     * class name, so renaming the class keeps subscribers and receivers in step.
     */
    public Intent getIntent() {
        String className = ContentHideStartedEvent.class.getName();
        Intent intent = new Intent(className);
        intent.putExtra(CLASS_NAME, className);
        intent.putExtra(className, this);

        return intent;
    }


    /*****************
     * Getter/Setter *
     *****************/

    public APIConnector.ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(APIConnector.ObjectType objectType) {
        this.objectType = objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
