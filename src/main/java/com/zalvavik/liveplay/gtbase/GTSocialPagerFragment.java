/*
 * Pager fragment whose tab strip keeps the default custom tab view, then takes its background and
 * selected indicator colors from the social context color resources.
 */
package com.zalvavik.liveplay.gtbase;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.view.SlidingTabLayout;

public abstract class GTSocialPagerFragment extends GTPagerFragment {

    @Override
    public void customizeSlidingTabLayout(SlidingTabLayout layout) {
        super.customizeSlidingTabLayout(layout);
        layout.setBackgroundColor(getResources().getColor(R.color.context_social));
        layout.setSelectedIndicatorColors(getResources().getColor(R.color.context_social_accent));
    }
}
