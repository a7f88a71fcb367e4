/*
 * Detail activity helper that installs a Toolbar as the support action bar, toggles its up button
 * and reads the theme's action bar height in pixels.
 */
package com.zalvavik.liveplay.gtbase;

import android.content.res.TypedArray;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;

import com.zalvavik.liveplay.R;

public abstract class GTToolbarDetailActivity extends GTDetailActivity {

    @Override
    protected void setupActionBar(ActionBar bar) {
        // Trace: setupActionBar(bar) calls setupActionBar(bar, false), which reaches the base as
        // setupActionBar(bar, true).
        setupActionBar(bar, false);
    }

    @Override
    protected void setupActionBar(ActionBar bar, boolean onCreate) {
        // Passes the inverted onCreate flag to the base setup
        super.setupActionBar(bar, !onCreate);
    }

    public void replaceActionBar(Toolbar bar) {
        setSupportActionBar(bar);
        // Setup runs on the action bar returned after setSupportActionBar, which is backed by the
        // new toolbar.
        setupActionBar(getSupportActionBar());
    }

    public void showHomeAsUpButton(boolean show) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(show);
        }
    }

    public int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfAttrActionBarSize = 0;
        TypedArray typedArray = obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        // The result is -1 when the attribute does not resolve to a dimension; the array is
        // recycled before returning.
        int actionBarSize = typedArray.getDimensionPixelSize(indexOfAttrActionBarSize, -1);
        typedArray.recycle();
        return actionBarSize;
    }
}
