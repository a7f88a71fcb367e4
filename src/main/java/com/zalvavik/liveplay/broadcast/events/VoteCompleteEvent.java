/*
 * Reports a completed vote: the object id, the vote type and a result map, sent as a local
 * broadcast Intent; the type is held in split form and rebuilt when read.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.type.VoteClass;
import com.zalvavik.liveplay.component.type.VoteType;
import com.zalvavik.liveplay.component.type.VoteTypeManager;

import java.io.Serializable;
import java.util.HashMap;

public class VoteCompleteEvent implements IEvent, Serializable {
    private static final long serialVersionUID = 1;

    private String objectId;
    /**
     * The vote type is kept as its id plus its VoteClass rather than as the VoteType object;
     * getVoteType puts it back together through VoteTypeManager.from.
     */
    private int typeId;
    private VoteClass typeClass;
    private HashMap<String, Object> resultMap;

    public VoteCompleteEvent(String objectId, VoteType type, MultiMap resultMap){
        this.objectId = objectId;
        this.resultMap = resultMap;
        // A null type fails here with a NullPointerException, because setVoteType dereferences it.
        this.setVoteType(type);
    }

    public Intent getIntent() {
        String className = VoteCompleteEvent.class.getName();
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

    public VoteType getVoteType() {
        return VoteTypeManager.from(typeId, typeClass);
    }

    public void setVoteType(VoteType type) {
        typeClass = type.getTypeClass();
        this.typeId = type.getTypeId();
    }

    /**
     * Rebuilds a MultiMap from the stored HashMap through MultiMap.getMultiMapFromHashMap each
     * time it is called.
     */
    public MultiMap getResultMap() {
        return MultiMap.getMultiMapFromHashMap(resultMap);
    }

    public void setResultMap(MultiMap resultMap) {
        this.resultMap = resultMap;
    }
}
