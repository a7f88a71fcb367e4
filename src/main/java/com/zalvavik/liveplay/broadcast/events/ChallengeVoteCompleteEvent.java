/*
 * Broadcast event for a finished challenge vote, carrying only the challenge id. getIntent uses
 * the class name as the action and stores the serialized event under that same key.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import java.io.Serializable;

public class ChallengeVoteCompleteEvent implements IEvent, Serializable
{
    private static final long serialVersionUID = 1L;

    private String challengeId;

    public ChallengeVoteCompleteEvent(String challengeId)
    {
        this.challengeId = challengeId;
    }

    /**
     * The class name is also stored under CLASS_NAME next to the event.
     */
    @Override
    public Intent getIntent()
    {
        String classname = ChallengeVoteCompleteEvent.class.getName();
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
}
