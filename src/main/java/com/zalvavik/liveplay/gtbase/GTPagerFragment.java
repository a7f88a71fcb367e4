/*
 * Hosts a ViewPager of nested page fragments under a SlidingTabLayout. onViewCreated asks the
 * subclass for an adapter built on the child fragment manager and attaches it to the view with id
 * pager. It then customizes the view with id tabs and binds it to the pager. A missing pager or
 * tab view is reported through App.resolveException, and the host activity is finished.
 */
package com.zalvavik.liveplay.gtbase;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.view.SlidingTabLayout;
import com.zalvavik.liveplay.ui.exception.UIException;

/** Root fragment holding a ViewPager with sliding tabs */
public abstract class GTPagerFragment extends GTBaseFragment {

    private GTPagerAdapter mPagerAdapter;
    private ViewPager mPager;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager makes the page fragments children of this fragment; a new
        // adapter is built each time the view is created.
        mPagerAdapter = getNewAdapter(getChildFragmentManager());

        mPager = (ViewPager) view.findViewById(R.id.pager);
        if (mPager == null) {
            App.resolveException(new UIException("Fragment must contain a view with id: pager"));
            parent.finish();
        } else {
            mPager.setAdapter(mPagerAdapter);

            SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);
            if (slidingTabLayout == null) {
                App.resolveException(new UIException("Fragment must contain a view with id: tabs"));
                parent.finish();
            } else {
                // Customization runs before setViewPager so its settings are in place when the
                // tabs are bound.
                customizeSlidingTabLayout(slidingTabLayout);
                slidingTabLayout.setViewPager(mPager);
            }
        }
    }

    public void customizeSlidingTabLayout(SlidingTabLayout layout) {
        layout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
    }

    @Override
    public void onClick(View v) {

    }

    public abstract GTPagerAdapter getNewAdapter(FragmentManager fm);
}
