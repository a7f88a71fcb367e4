/*
 * List-based counterpart of the scroll fragment. The scrollable is the fragment's ListView when
 * that list implements Scrollable; when it does not, nothing is wired, saved or restored for
 * scrolling. onAttach also keeps the host as the list parent when it implements GTListParent.
 * onNewlyCreated looks up the header and end buffers in the root view, applies the stored padding,
 * hands the host to the scrollable and schedules the saved offset to be reapplied after layout.
 * Header padding and scroll offset are saved under the same key strings as the non-list fragment.
 */
package com.zalvavik.liveplay.gtbase;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalvavik.liveplay.R;
import com.zalvavik.liveplay.component.callback.GTListParent;
import com.zalvavik.liveplay.component.callback.GTTouchInterceptorParent;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

public abstract class GTObservableScrollListFragment extends GTHeaderListFragment {

    private static final String SCROLL_Y = "observableScrollFragment.scrollY";
    private static final String HEADER_PADDING = "observableScrollFragment.headerPadding";

    protected GTTouchInterceptorParent        touchParent;
    protected ObservableScrollViewCallbacks   scrollParent;
    protected View                            mHeaderBufferView;
    protected View                            mEndBufferView;
    private   int headerPadding;

    public <T extends GTObservableScrollListFragment> T withHeaderPadding(int headerPadding) {
        setHeaderPadding(headerPadding);
        return (T) this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the observable list layout through the base class helper; the header and end
        // buffers are looked up in this view later, in onNewlyCreated.
        return createListView(R.layout.fragment_list_observable, inflater, container);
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
        if (parentObj instanceof GTListParent) {
            // listParent is a field of the base list fragment and is only set when the host
            // implements GTListParent.
            listParent = (GTListParent) parentObj;
        }
    }

    protected Object getParentObject(Activity activity) {
        Object parentFragment = getParentFragment();
        return parentFragment == null? activity : parentFragment;
    }

    @Override
    protected void onNewlyCreated(Bundle savedInstanceState) {
        super.onNewlyCreated(savedInstanceState);

        final View rootView = getView();
        // Buffers are looked up here rather than in onViewCreated; with no root view both stay
        // null, and setHeaderPadding below only stores the value.
        if (rootView != null) {
            mHeaderBufferView = rootView.findViewById(R.id.headerBuffer);
            mEndBufferView = rootView.findViewById(R.id.endBufferView);
        }

        setHeaderPadding(headerPadding);
        Scrollable scrollView = getScrollable();
        // Null when the list is not Scrollable, in which case neither the interceptor nor the
        // scroll callbacks are attached.
        if (scrollView != null) {
            if (touchParent != null) {
                scrollView.setTouchInterceptionViewGroup(touchParent.getTouchInterceptionViewGroup());
            }
            if (scrollParent != null) {
                scrollView.setScrollViewCallbacks(scrollParent);
            }
        }

        setupView(savedInstanceState, true);
    }

    private void setupView() {
        setupView(null, false);
    }

    private void setupView(final Bundle savedInstanceState, boolean reScroll) {
        if (!reScroll) {
            return;
        }

        final Scrollable scrollView = getScrollable();
        if (scrollView != null) {
            // E.g. a bundle saved at offset 320 leads to scrollVerticallyTo(320); with no bundle,
            // or one saved without a scrollable, the value is 0 and the list returns to the top.
            final int scrollYSnapshot = savedInstanceState == null ? 0
                    : savedInstanceState.getInt(SCROLL_Y, 0);

            // Runs after the list's next layout pass, when its items are measured and the offset
            // can be reached.
            ScrollUtils.addOnGlobalLayoutListener((View) scrollView, new Runnable() {
                @Override
                public void run() {
                    // When restoring to the top, scroll by one pixel first before scrolling back
                    if (scrollYSnapshot == 0) {
                        scrollView.scrollVerticallyTo(1);
                    }
                    scrollView.scrollVerticallyTo(scrollYSnapshot);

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
        Scrollable scrollView = getScrollable();
        if (outState == null) {
            outState = new Bundle();
        }

        // Without a scrollable the key is left out, so a later restore falls back to offset 0.
        if (scrollView != null) {
            outState.putInt(SCROLL_Y, scrollView.getCurrentScrollY());
        }
        return outState;
    }

    @Override
    protected boolean restoreFromSavedState(Bundle savedInstanceState) {
        super.restoreFromSavedState(savedInstanceState);

        if (savedInstanceState == null) {
            // False means there is no saved state; any non-null bundle returns true.
            return false;
        } else {
            if (savedInstanceState.containsKey(HEADER_PADDING)) {
                // Runs before onNewlyCreated looks up the buffer, so this call only stores the
                // value and the setHeaderPadding call there applies it.
                setHeaderPadding(savedInstanceState.getInt(HEADER_PADDING));
            }
            return true;
        }
    }

    protected Scrollable getScrollable() {
        ListView listView = getListView();
        // instanceof is false for null, so a fragment without a list view also yields null here.
        return listView instanceof Scrollable ? (Scrollable) listView : null;
    }

    /** Subclasses must implement this to set correct rules for layout params */
    protected abstract void setLayoutParams(View view, int heightToSet);

    /** Control the amount of space on top of the ListView */
    public void setHeaderPadding(int paddingInPixels) {
        // Stored before the null check, so padding set before onNewlyCreated finds the buffer is
        // applied there.
        headerPadding = paddingInPixels;
        if (mHeaderBufferView != null) {
            // The subclass's layout params carry the height; the minimum height also keeps the
            // buffer at least that tall.
            setLayoutParams(mHeaderBufferView, paddingInPixels);
            mHeaderBufferView.setMinimumHeight(paddingInPixels);
        }
    }
}
