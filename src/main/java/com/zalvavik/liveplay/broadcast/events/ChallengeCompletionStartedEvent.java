/*
 * Broadcast event marking the start of a challenge completion, carrying only the challenge id. The
 * Intent action and the extra key are both the class name, and the extra holds this event
 * serialized.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import java.io.Serializable;

public class ChallengeCompletionStartedEvent implements IEvent, Serializable
{
    private static final long serialVersionUID = 1L;

    private String challengeId;

    public ChallengeCompletionStartedEvent(String challengeId)
    {
        this.challengeId = challengeId;
    }

    /**
     * The class name is also stored under CLASS_NAME alongside the event.
     */
    @Override
    public Intent getIntent()
    {
        String classname = ChallengeCompletionStartedEvent.class.getName();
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
