/*
 * Reports the result of a follow or unfollow on an object: its id, whether it is now followed, and
 * a result map, all sent as a local broadcast Intent keyed by this class name.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import com.zalvavik.liveplay.component.model.MultiMap;

import java.io.Serializable;
import java.util.HashMap;

public class FollowCompleteEvent implements IEvent, Serializable {
    private static final long serialVersionUID = 1;

    private String objectId;
    private boolean followed;
    /**
     * Declared as HashMap but assigned from a MultiMap, which must therefore be a HashMap subtype;
     * the constructor and setResultMap store the MultiMap under this wider type.
     */
    private HashMap<String, Object> resultMap;

    public FollowCompleteEvent(String objectId, boolean followed, MultiMap resultMap){
        this.objectId = objectId;
        this.followed = followed;
        this.resultMap = resultMap;
    }

    @Override
    public Intent getIntent() {
        String className = FollowCompleteEvent.class.getName();
        Intent intent = new Intent(className);
        intent.putExtra(CLASS_NAME, className);
        intent.putExtra(className, this);

        return intent;
    }


    /*****************
     * Getter/Setter *
     *****************/

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    /**
     * The stored map is passed through MultiMap.getMultiMapFromHashMap before it is returned, so
     * callers always receive the result of that conversion, not the field itself.
     */
    public MultiMap getResultMap() {
        return MultiMap.getMultiMapFromHashMap(resultMap);
    }

    public void setResultMap(MultiMap resultMap) {
        this.resultMap = resultMap;
    }
}
