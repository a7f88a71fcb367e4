/*
 * Broadcast event for a challenge accept that has begun, holding the challenge id and an undo
 * flag. Receivers match on the class name as the action and read the event back from the extra
 * stored under that name.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import java.io.Serializable;

public class ChallengeAcceptStartedEvent implements IEvent, Serializable
{
    private static final long serialVersionUID = 1L;

    private String challengeId;
    /**
     * Defaults to false through the one-argument constructor.
     */
    private boolean undo;

    public ChallengeAcceptStartedEvent(String challengeId)
    {
        this(challengeId, false);
    }

    public ChallengeAcceptStartedEvent(String challengeId, boolean undo)
    {
        this.challengeId = challengeId;
        this.undo = undo;
    }

    /**
     * Because the whole event is stored as a Serializable extra, every field has to be
     * Serializable as well.
     */
    @Override
    public Intent getIntent()
    {
        String classname = ChallengeAcceptStartedEvent.class.getName();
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
