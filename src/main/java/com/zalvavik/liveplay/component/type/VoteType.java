/*
 * Describes a vote kind by its numeric id, its category, and the analytics events for when voting
 * starts and finishes.
 */
package com.zalvavik.liveplay.component.type;

public interface VoteType {

	public int getTypeId();

	public VoteClass getTypeClass();

	public int getAnalyticsFinishEventResId();

	public int getAnalyticsStartEventResId();

	public void sendAnalyticsStartEvent();

	public void sendAnalyticsFinishEvent();
}
