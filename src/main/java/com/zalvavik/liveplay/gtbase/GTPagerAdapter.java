/*
 * Pager adapter base on the observablescrollview CacheFragmentStatePagerAdapter, adding an
 * abstract refreshAll hook that subclasses implement.
 */
package com.zalvavik.liveplay.gtbase;

import android.support.v4.app.FragmentManager;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;

/** Base adapter type that GTPagerFragment works with. */
public abstract class GTPagerAdapter extends CacheFragmentStatePagerAdapter {

    public GTPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract void refreshAll();
}
