/*
 * Broadcast event signalling that completing a challenge failed, carrying only the challenge id.
 * getIntent uses the class name both as the action and as the key of the serialized event extra.
 */
package com.zalvavik.liveplay.broadcast.events;

import android.content.Intent;

import java.io.Serializable;

public class ChallengeCompletionFailedEvent implements IEvent, Serializable
{
    private static final long serialVersionUID = 1L;

    private String challengeId;

    public ChallengeCompletionFailedEvent(String challengeId)
    {
        this.challengeId = challengeId;
    }

    /**
     * The class name is also stored under CLASS_NAME alongside the event.
     */
    @Override
    public Intent getIntent()
    {
        String classname = ChallengeCompletionFailedEvent.class.getName();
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
