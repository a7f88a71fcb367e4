/*
 * Resolves a numeric vote type within a category to a constant of one of two enums that implement
 * VoteType. Each constant pairs an id from C.voteType with string resource ids for its start and
 * finish analytics events. Its send methods pass those ids to App.sendAnalyticsEventActionHit. The
 * category picks which enum is searched, so one number can map to different constants under
 * CHALLENGES and SOCIAL.
 */
package com.zalvavik.liveplay.component.type;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.constant.C;

public class VoteTypeManager {

	/**
	 * Returns null when typeClass is null or no constant in that category has the id; the first
	 * match in declaration order wins.
	 */
	public static VoteType from(int type, VoteClass typeClass) {
		VoteType result = null;

		if (typeClass != null) {
			switch (typeClass) {
			case CHALLENGES:
				for (Challenges challengeType : Challenges.values()) {
					if (challengeType.getTypeId() == type) {
						result = challengeType;
						// This break ends only the for loop; the break after the loop ends the
						// switch case.
						break;
					}
				}
				break;
			case SOCIAL:
				for (Social socialType : Social.values()) {
					if (socialType.getTypeId() == type) {
						result = socialType;
						break;
					}
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Vote kinds for challenges; every constant reports VoteClass.CHALLENGES as its category.
	 */
	public static enum Challenges implements VoteType {
		LOL(C.voteType.challenges.lol,
				R.string.analytics_key_event_challenge_lol_start,
				R.string.analytics_key_event_challenge_lol_finish),
		EASY(C.voteType.challenges.easy,
				R.string.analytics_key_event_challenge_easy_start,
				R.string.analytics_key_event_challenge_easy_finish),
		HARD(C.voteType.challenges.hard,
				R.string.analytics_key_event_challenge_hard_start,
				R.string.analytics_key_event_challenge_hard_finish);

		/**
		 * Set once in the constructor and never changed.
		 */
		private int typeId;
		private int analyticsStartEventResId;
		private int analyticsFinishEventResId;

		private Challenges(int typeId, int analyticsStartEventResId,
				int analyticsFinishEventResId) {
			this.typeId = typeId;
			this.analyticsStartEventResId = analyticsStartEventResId;
			this.analyticsFinishEventResId = analyticsFinishEventResId;
		}

		@Override
		public int getTypeId() {
			return typeId;
		}

		@Override
		public VoteClass getTypeClass() {
			return VoteClass.CHALLENGES;
		}

		@Override
		public int getAnalyticsFinishEventResId() {
			return analyticsFinishEventResId;
		}

		@Override
		public int getAnalyticsStartEventResId() {
			return analyticsStartEventResId;
		}
		
		@Override
		public void sendAnalyticsStartEvent() {
			// Sends the start event through App by its string resource id.
			App.sendAnalyticsEventActionHit(analyticsStartEventResId);
		}
		
		@Override
		public void sendAnalyticsFinishEvent() {
			App.sendAnalyticsEventActionHit(analyticsFinishEventResId);
		}
	}

	/**
	 * Vote kinds for social activity, built like Challenges, but every constant reports
	 * VoteClass.SOCIAL as its category.
	 */
	public static enum Social implements VoteType {
		HI5(C.voteType.social.hi5,
				R.string.analytics_key_event_activity_hi5_start,
				R.string.analytics_key_event_activity_hi5_finish),
		VOUCH(C.voteType.social.vouch,
				R.string.analytics_key_event_activity_vouch_start,
				R.string.analytics_key_event_activity_vouch_finish),
		DOUBT(C.voteType.social.doubt,
				R.string.analytics_key_event_activity_doubt_start,
				R.string.analytics_key_event_activity_doubt_finish);

		private int typeId;
		private int analyticsStartEventResId;
		private int analyticsFinishEventResId;

		private Social(int typeId, int analyticsStartEventResId,
				int analyticsFinishEventResId) {
			this.typeId = typeId;
			this.analyticsStartEventResId = analyticsStartEventResId;
			this.analyticsFinishEventResId = analyticsFinishEventResId;
		}

		@Override
		public int getTypeId() {
			return typeId;
		}

		@Override
		public VoteClass getTypeClass() {
			return VoteClass.SOCIAL;
		}

		@Override
		public int getAnalyticsFinishEventResId() {
			return analyticsFinishEventResId;
		}

		@Override
		public int getAnalyticsStartEventResId() {
			return analyticsStartEventResId;
		}
		
		@Override
		public void sendAnalyticsStartEvent() {
			App.sendAnalyticsEventActionHit(analyticsStartEventResId);
		}
		
		@Override
		public void sendAnalyticsFinishEvent() {
			// Sends the finish event through App by its string resource id.
			App.sendAnalyticsEventActionHit(analyticsFinishEventResId);
		}
	}
}
