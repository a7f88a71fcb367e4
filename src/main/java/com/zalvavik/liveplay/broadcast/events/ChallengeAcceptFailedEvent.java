package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import java.io.Serializable;

public class ChallengeAcceptFailedEvent implements IEvent, Serializable
{
    private static final long serialVersionUID = 1L;

    private String challengeId;
    private boolean undo;

    /**
     * The undo flag defaults to false.
     */
    public ChallengeAcceptFailedEvent(String challengeId)
    {
        this(challengeId, false);
    }

    public ChallengeAcceptFailedEvent(String challengeId, boolean undo)
    {
        this.challengeId = challengeId;
        this.undo = undo;
    }

    /**
     * Receivers filter on the class name as the action and read the serialized event back under
     * that same key. The CLASS_NAME extra repeats it.
     */
    @Override
    public Intent getIntent()
    {
        String classname = ChallengeAcceptFailedEvent.class.getName();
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
