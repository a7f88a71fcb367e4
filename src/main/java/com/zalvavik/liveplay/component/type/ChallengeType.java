/*
 * Lists challenge kinds, each with a type index from C.challengeType and a flag for whether it
 * offers options, plus predicates for photo, text-only input and storyboard support. NORMAL and
 * PHOTO share one index, so from() uses the showPhoto flag to tell them apart.
 */
package com.zalvavik.liveplay.component.type;

import com.zalvavik.liveplay.constant.C;

public enum ChallengeType {
	NORMAL(C.challengeType.normal),
	PHOTO(C.challengeType.normal),
	QUIZ(C.challengeType.quiz, true),
	PREDICTION(C.challengeType.prediction, true),
	QR(C.challengeType.qr),
	KEY(C.challengeType.key),
	INFO(C.challengeType.noninteractive),
	QUIZREPEAT(C.challengeType.quizrepeat, true),
	POLL(C.challengeType.poll, true),
	CODE(C.challengeType.code),
	API(C.challengeType.api),
	INVITATION(C.challengeType.invitation);
	
	/**
	 * Never reassigned, so isClaimable returns true for every constant.
	 */
	private boolean claimable = true;
	private int typeIndex;
	private boolean hasOptions;
	
	/**
	 * Takes the first constant in declaration order with the index. Since NORMAL comes first,
	 * PHOTO is reached only by the showPhoto upgrade. An unknown index gives NORMAL without that
	 * upgrade.
	 */
	public static ChallengeType from(int typeIndexSearch, boolean showPhoto) {
		ChallengeType result = NORMAL;
		for (ChallengeType type : ChallengeType.values()) {
			if (type.getTypeIndex() == typeIndexSearch) {
				result = type;
				if (result == NORMAL && showPhoto) {
					result = PHOTO;
				}
				break;
			}
		}
		return result;
	}
	
	/**
	 * Constants built with only an index offer no options.
	 */
	private ChallengeType(int typeIndex) {
		this(typeIndex, false);
	}
	
	private ChallengeType(int typeIndex, boolean hasOptions) {
		this.typeIndex = typeIndex;
		this.hasOptions = hasOptions;
	}
	
	public boolean isClaimable() {
		return claimable;
	}
	
	public int getTypeIndex() {
		return typeIndex;
	}
	
	public boolean hasOptions() {
		return hasOptions;
	}
	
	public boolean requiresPhoto() {
		return (this == PHOTO);
	}
	
	public boolean isTextOnly() {
		return ((this == KEY) || (this == CODE));
	}
	
	public boolean unsupportedInStoryboardMode() {
		return (this == NORMAL) || (this == PHOTO) || (this == QR) || (this == API) || (this == INVITATION);
	}
}
