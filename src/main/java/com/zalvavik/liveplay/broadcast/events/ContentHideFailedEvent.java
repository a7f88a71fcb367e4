/*
 * Reports that hiding a piece of content failed, giving its id and object type, and turns itself
 * into a local broadcast Intent for subscribers of this class.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import com.zalvavik.liveplay.api.APIConnector;

import java.io.Serializable;

public class ContentHideFailedEvent implements IEvent, Serializable {
    private static final long serialVersionUID = 1;

    private String objectId;
    private APIConnector.ObjectType objectType;

    public ContentHideFailedEvent(String objectId, APIConnector.ObjectType objectType){
        this.objectId = objectId;
        this.objectType = objectType;
    }

    public Intent getIntent() {
        String className = ContentHideFailedEvent.class.getName();
        Intent intent = new Intent(className);
        intent.putExtra(CLASS_NAME, className);
        // The event is stored under its own class name, and the CLASS_NAME extra records that key
        // so LocalEventReceiver.onReceive can find the event without knowing its type.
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
