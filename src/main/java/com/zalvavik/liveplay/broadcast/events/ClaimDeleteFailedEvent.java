/*
 * Broadcast event signalling that a claim deletion failed, carrying only the claim id. getIntent
 * keys the serialized event by its class name, which is also the action.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import java.io.Serializable;

public class ClaimDeleteFailedEvent implements IEvent, Serializable
{
    private static final long serialVersionUID = 1L;

    private String claimId;

    public ClaimDeleteFailedEvent(String claimId)
    {
        this.claimId = claimId;
    }

    /**
     * The class name is also stored under CLASS_NAME next to the event.
     */
    @Override
    public Intent getIntent()
    {
        String classname = ClaimDeleteFailedEvent.class.getName();
        Intent intent = new Intent(classname);

        intent.putExtra(CLASS_NAME, classname);
        intent.putExtra(classname, this);

        return intent;
    }

    public String getClaimId()
    {
        return claimId;
    }

    public void setClaimId(String claimId)
    {
        this.claimId = claimId;
    }
}
