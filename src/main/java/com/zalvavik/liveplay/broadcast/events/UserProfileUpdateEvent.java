/*
 * Carries a set of user profile changes as a MultiMap inside a local broadcast Intent, for
 * receivers subscribed to this event class.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import com.zalvavik.liveplay.component.model.MultiMap;

import java.io.Serializable;

public class UserProfileUpdateEvent implements IEvent, Serializable {
    private static final long serialVersionUID = 1;

    /**
     * Kept as the MultiMap type itself, so getChanges returns the field directly, unlike the
     * follow and vote events, which store a HashMap and convert it when read.
     */
    private MultiMap changes;

    public UserProfileUpdateEvent(MultiMap changes){
        this.changes = changes;
    }

    @Override
    public Intent getIntent() {
        String className = UserProfileUpdateEvent.class.getName();
        Intent intent = new Intent(className);
        intent.putExtra(CLASS_NAME, className);
        intent.putExtra(className, this);

        return intent;
    }


    /*****************
     * Getter/Setter *
     *****************/

    public MultiMap getChanges() {
        return changes;
    }

    public void setChanges(MultiMap changes) {
        this.changes = changes;
    }
}
