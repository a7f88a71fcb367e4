/*
 * Carries the id and object type of content whose hiding has finished, packed into a local
 * broadcast Intent so receivers subscribed to this event class can react.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import com.zalvavik.liveplay.api.APIConnector;

import java.io.Serializable;

public class ContentHideCompleteEvent implements IEvent, Serializable {
    private static final long serialVersionUID = 1;

    private String objectId;
    private APIConnector.ObjectType objectType;

    public ContentHideCompleteEvent(String objectId, APIConnector.ObjectType objectType){
        this.objectId = objectId;
        this.objectType = objectType;
    }

    public Intent getIntent() {
        String className = ContentHideCompleteEvent.class.getName();
        // The action is the fully qualified class name, and LocalEventBus.subscribe builds its
        // IntentFilter from that same name, so only receivers subscribed to this class match.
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
