/*
 * Broadcast event for a completed challenge, carrying its id and optionally the ids of challenges
 * it unlocked. getIntent puts the event under its class name, which is also the Intent action, so
 * receivers filter and read with one key.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import java.io.Serializable;

public class ChallengeCompleteEvent implements IEvent, Serializable
{
    private static final long serialVersionUID = 1L;

    private String challengeId;
    /**
     * Null when the one-argument constructor is used, so readers have to check before iterating.
     */
    private String[] unlockedChallengeIds;

    public ChallengeCompleteEvent(String challengeId)
    {
        this(challengeId, null);
    }

    public ChallengeCompleteEvent(String challengeId, String[] unlockedChallengeIds)
    {
        this.challengeId = challengeId;
        this.unlockedChallengeIds = unlockedChallengeIds;
    }

    @Override
    public Intent getIntent()
    {
        String classname = ChallengeCompleteEvent.class.getName();
        Intent intent = new Intent(classname);

        intent.putExtra(CLASS_NAME, classname);
        intent.putExtra(classname, this);

        return intent;
    }

    public String getChallengeId()
    {
        return challengeId;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in the event.
     */
    public String[] getUnlockedChallengeIds()
    {
        return unlockedChallengeIds;
    }

    public void setChallengeId(String challengeId)
    {
        this.challengeId = challengeId;
    }

    public void setUnlockedChallengeIds(String[] unlockedChallengeIds)
    {
        this.unlockedChallengeIds = unlockedChallengeIds;
    }
}
