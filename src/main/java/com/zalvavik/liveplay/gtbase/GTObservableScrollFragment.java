/*
 * Connects a layout's Scrollable view to its host fragment or activity, and keeps header spacing
 * and scroll position across state saves. onAttach picks the host and keeps it as a touch
 * interceptor parent, scroll callbacks target, or both, when it implements those types.
 * onViewCreated finds the scroll, header buffer and end buffer views. onNewlyCreated then applies
 * the stored padding, hands the host to the scroll view and schedules the saved offset to be
 * reapplied after layout. onSaveInstanceState writes padding and offset, and restoreFromSavedState
 * reads the padding back.
 */
package com.zalvavik.liveplay.gtbase;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.component.callback.GTTouchInterceptorParent;
import com.zalvavik.liveplay.ui.exception.UIException;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

public abstract class GTObservableScrollFragment extends GTDataFragment {

    private static final String SCROLL_Y = "observableScrollFragment.scrollY";
    private static final String HEADER_PADDING = "observableScrollFragment.headerPadding";

    protected Scrollable                      mScrollView;
    protected GTTouchInterceptorParent        touchParent;
    protected ObservableScrollViewCallbacks   scrollParent;
    protected View                            mHeaderBufferView;
    protected View                            mEndBufferView;
    /**
     * Last requested header height in pixels; it is kept even while no buffer view exists, so it
     * can be applied once one does.
     */
    private   int headerPadding;

    /**
     * Fluent setter; before the view exists it only stores the value. The unchecked cast returns
     * the caller's own type, e.g. MyFragment f = new MyFragment().withHeaderPadding(48); a T that
     * does not match the actual class fails with ClassCastException.
     */
    public <T extends GTObservableScrollFragment> T withHeaderPadding(int headerPadding) {
        setHeaderPadding(headerPadding);
        return (T) this;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mScrollView = (Scrollable) view.findViewById(R.id.scroll);
        if (mScrollView == null) {
            App.resolveException(new UIException("Fragment must contain a view with id: scroll"));
            // A missing scroll view is reported and the host activity is finished, and the buffer
            // views are not looked up.
            parent.finish();
        } else {
            mHeaderBufferView = view.findViewById(R.id.headerBuffer);
            mEndBufferView = view.findViewById(R.id.endBufferView);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Object parentObj = getParentObject(activity);
        if (parentObj instanceof GTTouchInterceptorParent) {
            touchParent = (GTTouchInterceptorParent) parentObj;
        }
        if (parentObj instanceof ObservableScrollViewCallbacks) {
            scrollParent = (ObservableScrollViewCallbacks) parentObj;
        }
    }

    /**
     * A nested fragment reports to its parent fragment and a top-level one to its activity;
     * subclasses may override this to choose another host.
     */
    protected Object getParentObject(Activity activity) {
        Object parentFragment = getParentFragment();
        return parentFragment == null? activity : parentFragment;
    }

    @Override
    protected void onNewlyCreated(Bundle savedInstanceState) {
        super.onNewlyCreated(savedInstanceState);

        // Reapplies the stored value now that onViewCreated has looked up the buffer view; a value
        // set earlier through withHeaderPadding was only stored.
        setHeaderPadding(headerPadding);

        if (touchParent != null) {
            mScrollView.setTouchInterceptionViewGroup(touchParent.getTouchInterceptionViewGroup());
        }
        if (scrollParent != null) {
            mScrollView.setScrollViewCallbacks(scrollParent);
        }

        setupView(savedInstanceState, true);
    }

    private void setupView() {
        setupView(null, false);
    }

    private void setupView(Bundle savedInstanceState, boolean reScroll) {
        if (reScroll) {
            // Captured once so the layout callback uses the offset saved before recreation; it is
            // 0 when there is no bundle or no saved key.
            final int scrollYSnapshot = savedInstanceState == null ? 0
                    : savedInstanceState.getInt(SCROLL_Y, 0);

            // Runs after the scroll view's next layout pass, so the offset is applied to measured
            // content.
            ScrollUtils.addOnGlobalLayoutListener((View) mScrollView, new Runnable() {
                @Override
                public void run() {
                    // When restoring to the top, scroll by one pixel first before scrolling back
                    if (scrollYSnapshot == 0) {
                        mScrollView.scrollVerticallyTo(1);
                    }
                    mScrollView.scrollVerticallyTo(scrollYSnapshot);

                    if (mEndBufferView != null) {
                        mEndBufferView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(HEADER_PADDING, headerPadding);
        putScrollYInOutState(outState);
    }

    private Bundle putScrollYInOutState() {
        return putScrollYInOutState(null);
    }

    private Bundle putScrollYInOutState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }

        // Saves the offset in pixels as reported by the scroll view; the overload returns the
        // bundle, creating one when given null.
        outState.putInt(SCROLL_Y, mScrollView.getCurrentScrollY());
        return outState;
    }

    @Override
    protected boolean restoreFromSavedState(Bundle savedInstanceState) {
        super.restoreFromSavedState(savedInstanceState);

        if (savedInstanceState == null) {
            // False means there is nothing to restore; a bundle without the padding key still
            // returns true and leaves the current padding.
            return false;
        } else {
            if (savedInstanceState.containsKey(HEADER_PADDING)) {
                setHeaderPadding(savedInstanceState.getInt(HEADER_PADDING));
            }
            return true;
        }
    }

    /** Subclasses must implement this to set correct rules for layout params */
    protected abstract void setLayoutParams(View view, int heightToSet);

    /** Control the amount of space on top of the ScrollView */
    public void setHeaderPadding(int paddingInPixels) {
        // Stored first, so a call made before the buffer exists is kept for onNewlyCreated and for
        // the next state save.
        headerPadding = paddingInPixels;
        if (mHeaderBufferView != null) {
            // The subclass sets the height using its own layout params rules; the minimum height
            // also keeps the buffer at least that tall.
            setLayoutParams(mHeaderBufferView, paddingInPixels);
            mHeaderBufferView.setMinimumHeight(paddingInPixels);
        }
    }
}
