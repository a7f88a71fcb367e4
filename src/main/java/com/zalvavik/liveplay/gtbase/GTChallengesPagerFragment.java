/*
 * Recolours a pager fragment's sliding tabs, with the challenges colour as background and its
 * accent colour for the selected-tab indicator.
 */
package com.zalvavik.liveplay.gtbase;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.view.SlidingTabLayout;

/**
 * Pager fragment whose sliding tabs use the challenges colours.
 *
 */
public abstract class GTChallengesPagerFragment extends GTPagerFragment {

	@Override
	public void customizeSlidingTabLayout(SlidingTabLayout mSlidingTabLayout) {
		// The parent's customization runs first, so the colours set below are applied after it.
		super.customizeSlidingTabLayout(mSlidingTabLayout);
		mSlidingTabLayout.setBackgroundColor(
				getResources().getColor(R.color.context_challenges));
        mSlidingTabLayout.setSelectedIndicatorColors(
        		getResources().getColor(R.color.context_challenges_accent));
	}
}
