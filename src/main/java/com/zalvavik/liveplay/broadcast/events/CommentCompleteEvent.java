/*
 * Broadcast event for a posted comment. It names the commented object by its
 * APIConnector.ObjectType and id and carries the latest comment text. getIntent stores the whole
 * event as a Serializable extra keyed by the class name, which is also the Intent action.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import com.zalvavik.liveplay.api.APIConnector;

import java.io.Serializable;

public class CommentCompleteEvent implements IEvent, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * An enum field serializes by constant name, so it survives as an extra alongside the strings.
     */
    private APIConnector.ObjectType objectType;
    private String objectId;
    /**
     * Set only through the constructor or its setter; the event does not check it for null or
     * empty text.
     */
    private String latestComment;

    public CommentCompleteEvent(APIConnector.ObjectType objectType, String objectId, String latestComment)
    {
        this.objectType = objectType;
        this.objectId = objectId;
        this.latestComment = latestComment;
    }

    /**
     * Because the event itself is the extra, any field added here has to be Serializable.
     */
    @Override
    public Intent getIntent()
    {
        String classname = CommentCompleteEvent.class.getName();
        Intent intent = new Intent(classname);

        intent.putExtra(CLASS_NAME, classname);
        intent.putExtra(classname, this);

        return intent;
    }

    public APIConnector.ObjectType getObjectType()
    {
        return objectType;
    }

    public void setObjectType(APIConnector.ObjectType objectType)
    {
        this.objectType = objectType;
    }

    public String getObjectId()
    {
        return objectId;
    }

    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    public String getLatestComment()
    {
        return latestComment;
    }

    public void setLatestComment(String latestComment)
    {
        this.latestComment = latestComment;
    }
}
