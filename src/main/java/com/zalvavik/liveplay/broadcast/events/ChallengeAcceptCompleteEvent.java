/*
 * Broadcast event for a finished challenge accept, carrying the challenge id and an undo flag.
 * getIntent uses the class name as the Intent action and puts the whole event in as a Serializable
 * extra under that same key.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import java.io.Serializable;

public class ChallengeAcceptCompleteEvent implements IEvent, Serializable
{
    private static final long serialVersionUID = 1L;

    private String challengeId;
    /**
     * Stays false unless the two-argument constructor or setUndo sets it.
     */
    private boolean undo;

    public ChallengeAcceptCompleteEvent(String challengeId)
    {
        this(challengeId, false);
    }

    public ChallengeAcceptCompleteEvent(String challengeId, boolean undo)
    {
        this.challengeId = challengeId;
        this.undo = undo;
    }

    /**
     * The event object itself is the extra, so any field added later has to be Serializable too.
     */
    @Override
    public Intent getIntent()
    {
        String classname = ChallengeAcceptCompleteEvent.class.getName();
        Intent intent = new Intent(classname);

        intent.putExtra(CLASS_NAME, classname);
        intent.putExtra(classname, this);

        return intent;
    }

    public String getChallengeId()
    {
        return challengeId;
    }

    public void setChallengeId(String challengeId)
    {
        this.challengeId = challengeId;
    }

    public boolean isUndo()
    {
        return undo;
    }

    public void setUndo(boolean undo)
    {
        this.undo = undo;
    }
}
