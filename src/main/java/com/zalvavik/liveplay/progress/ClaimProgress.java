/*
 * The phases in use are fixed in the constructor, in declaration order minus any skipped ones.
 * Each change of phase progress goes through setPhaseProgress, which clamps the value and moves on
 * to the next phase at 100. It then notifies the phase listener on a phase change, and always the
 * progress listener, with the weighted total. The raw target value and the partial target are only
 * stored for callers; moving to a new phase resets the raw target to 0.
 */
package com.zalvavik.liveplay.progress;

import android.content.res.Resources;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.callback.Progress;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress of one claim through its phases: decoding the photo, saving it to the cache, uploading
 * the claim and waiting for the server's reply. Phase progress runs from 0 to 100; reaching 100
 * moves on to the next phase. The total is out of the weights of the phases taken, as 0 to 100.
 */
public class ClaimProgress implements Progress {

	public enum ClaimProgressPhase {
		/**
		 * The four weights add up to 100, so with no phase skipped the total progress is already a
		 * percentage of the whole claim.
		 */
		DECODING_PHOTO(R.string.txt_claimprogress_decoding_photo, 10),
		SAVING_PHOTO(R.string.txt_claimprogress_saving_photo, 10),
		UPLOADING(R.string.txt_claimprogress_uploading, 70),
		PROCESSING(R.string.txt_claimprogress_processing, 10);

		public interface PhaseChangeListener {
			void onPhaseChange(ClaimProgressPhase newPhase);
		}

		private final int descriptionResourceId;
		private final int weight;

		private ClaimProgressPhase(int descriptionResourceId, int weight) {
			this.descriptionResourceId = descriptionResourceId;
			this.weight = weight;
		}

		public int getDescriptionResourceId() {
			return descriptionResourceId;
		}

		public int getWeight() {
			return weight;
		}
	}

	private final List<ClaimProgressPhase> phases = new ArrayList<ClaimProgressPhase>();
	private int totalWeight;
	private int currentPhaseIndex = 0;
	private int phaseProgress = 0;
	private double rawPhaseTargetValue;
	private int hardcodedPartialTarget;

	private ProgressListener<Integer> progressListener;
	private ClaimProgressPhase.PhaseChangeListener phaseChangeListener;

	/**
	 * A claim without a photo skips both photo phases.
	 */
	public ClaimProgress(boolean skipPhotoDecoding, boolean skipPhotoSaving) {
		for (ClaimProgressPhase phase : ClaimProgressPhase.values()) {
			if ((phase == ClaimProgressPhase.DECODING_PHOTO && skipPhotoDecoding)
					|| (phase == ClaimProgressPhase.SAVING_PHOTO && skipPhotoSaving))
				continue;

			phases.add(phase);
			// Skipping both photo phases leaves UPLOADING and PROCESSING with a total weight of
			// 80. Those two are never skipped, so the list always has at least one phase and the
			// total is never 0.
			totalWeight += phase.getWeight();
		}
	}

	private ClaimProgressPhase getCurrentPhase() {
		return phases.get(currentPhaseIndex);
	}

	public String getCurrentPhaseDescription(Resources resources) {
		return resources.getString(getCurrentPhase().getDescriptionResourceId());
	}

	public void setProgressListener(ProgressListener<Integer> progressListener) {
		this.progressListener = progressListener;
	}

	public void setPhaseChangeListener(ClaimProgressPhase.PhaseChangeListener phaseChangeListener) {
		this.phaseChangeListener = phaseChangeListener;
	}

	@Override
	public int getPhaseProgress() {
		return phaseProgress;
	}

	/**
	 * Kept within 0 and 100. At 100 the next phase, if any, starts at 0; the last phase stays at
	 * 100.
	 */
	@Override
	public void setPhaseProgress(int progress) {
		// Out-of-range input is clamped: 130 becomes 100 and -5 becomes 0.
		phaseProgress = Math.max(0, Math.min(100, progress));
		boolean phaseChanged = false;

		// Any amount over 100 is not carried into the next phase: incrementing 90 by 30 starts the
		// next phase at 0.
		if (phaseProgress == 100 && currentPhaseIndex < phases.size() - 1) {
			currentPhaseIndex++;
			phaseProgress = 0;
			rawPhaseTargetValue = 0;
			phaseChanged = true;
		}

		// The phase listener runs before the progress listener, so a description read during the
		// progress update already names the new phase.
		if (phaseChanged && phaseChangeListener != null)
			phaseChangeListener.onPhaseChange(getCurrentPhase());

		if (progressListener != null)
			progressListener.onProgressUpdate(getTotalProgress());
	}

	@Override
	public void incrementPhaseProgress(int increment) {
		setPhaseProgress(phaseProgress + increment);
	}

	@Override
	public double getRawPhaseTargetValue() {
		return rawPhaseTargetValue;
	}

	@Override
	public void setRawPhaseTargetValue(double value) {
		rawPhaseTargetValue = value;
	}

	@Override
	public int getTotalProgress() {
		if (totalWeight == 0)
			return 0;

		int doneWeight = 0;
		for (int i = 0; i < currentPhaseIndex; i++)
			doneWeight += phases.get(i).getWeight();

		// The finished phases count in full and the current phase counts in proportion to its
		// progress. With all phases, UPLOADING at 50 gives (20*100 + 70*50)/100 = 55. Without
		// photos, PROCESSING at 50 gives (7000 + 500)/80 = 93, because integer division drops the
		// remainder.
		return (doneWeight * 100 + getCurrentPhase().getWeight() * phaseProgress) / totalWeight;
	}

	@Override
	public int getHardcodedPartialTarget() {
		return hardcodedPartialTarget;
	}

	@Override
	public void setHardcodedPartialTarget(int partialProgressTarget) {
		hardcodedPartialTarget = partialProgressTarget;
	}
}
