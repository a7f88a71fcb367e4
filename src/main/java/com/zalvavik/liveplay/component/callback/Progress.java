package com.zalvavik.liveplay.component.callback;

/**
 * Progress is tracked per phase. The total spans all phases.
 */
public interface Progress {
	/**
	 * Value type is any Number subtype.
	 */
	public interface ProgressListener<E extends Number> {
		void onProgressUpdate(E value);
	}

	int getPhaseProgress();

	void setPhaseProgress(int progress);

	/**
	 * Adds to the current phase progress rather than replacing it.
	 */
	void incrementPhaseProgress(int increment);

	/**
	 * The raw target value
	 * @return the raw target value, range specified by the delegate
	 */
	double getRawPhaseTargetValue();

	/**
	 * The raw target value
	 * @param value raw target value, range specified by the delegate
	 */
	void setRawPhaseTargetValue(double value);

	/**
	 * The total progress toward all phases
	 * @return the progress
	 */
	int getTotalProgress();

	/**
	 * The hardcoded partial target value (useful if you're increment +1 per, say,
	 * 1000 bytes downloaded in a phase where the total number of bytes is unknown
	 * @return the integer target value
	 */
	int getHardcodedPartialTarget();

	/**
	 * The hardcoded partial target value (useful if you're increment +1 per, say,
	 * 1000 bytes downloaded in a phase where the total number of bytes is unknown
	 * @param partialProgressTarget the integer target value
	 */
	void setHardcodedPartialTarget(int partialProgressTarget);
}
