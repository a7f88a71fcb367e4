/*
 * Calling setViewPager clears the tab row, rebuilds one tab per adapter page and registers a page
 * listener. The listener passes each page position and scroll fraction to the inner strip, which
 * stores them and redraws its bar, and scrolls the row so the current tab sits near the left edge.
 * Every tab shares one click listener, which finds the tab's index among the strip's children and
 * selects that page. Tab views are inflated from the ids given to setCustomTabView, which
 * setViewPager reads while building the row, so those ids take effect only if set first.
 */
package com.zalvavik.liveplay.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs bound to a ViewPager: one tab per page, titled with the adapter's page title.
 * Tapping a tab selects its page, and a bar under the selected tab follows the pager as it
 * scrolls. The row scrolls sideways when the tabs do not fit.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	private static final int TITLE_OFFSET_DIPS = 24;
	private static final int INDICATOR_THICKNESS_DIPS = 3;
	private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

	private final int titleOffset;
	private final TabStrip tabStrip;

	private int tabViewLayoutId;
	private int tabViewTextViewId;
	private ViewPager viewPager;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHorizontalScrollBarEnabled(false);
		// Tabs share the full width when they fit
		setFillViewport(true);

		// The title offset in pixels: 24 times the display density, so 48 at density 2. A
		// scrolled-to tab is left this far from the row's left edge, which keeps part of the tab
		// before it in view.
		titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Colours of the bar under the selected tab, used in turn by page position.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.setSelectedIndicatorColors(colors);
	}

	/**
	 * Each tab is inflated from layoutResId; its title goes in the TextView textViewId.
	 */
	public void setCustomTabView(int layoutResId, int textViewId) {
		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
	}

	public void setViewPager(ViewPager viewPager) {
		// Clearing first means a second call replaces the old tabs instead of adding to them.
		tabStrip.removeAllViews();

		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(new InternalViewPagerListener());
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
		final OnClickListener tabClickListener = new TabClickListener();
		LayoutInflater inflater = LayoutInflater.from(getContext());

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
			TextView tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);

			if (tabTitleView != null)
				tabTitleView.setText(adapter.getPageTitle(i));

			// A width of 0 with weight 1 makes the tabs split the strip's width equally when the
			// row fits on screen.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
			tabView.setOnClickListener(tabClickListener);
			// Only the adapter's current page starts out selected; later changes are made in
			// onPageSelected.
			tabView.setSelected(i == viewPager.getCurrentItem());
			tabStrip.addView(tabView, lp);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (viewPager != null)
			scrollToTab(viewPager.getCurrentItem(), 0);
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = tabStrip.getChildCount();
		// Skips the scroll when there are no tabs yet or the index is out of range, so a page
		// change before the tabs exist is ignored.
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount)
			return;

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			// The first tab with no offset scrolls to its own left edge, normally 0, rather than
			// to a negative position. For a tab at left 400 with offset 0 and a title offset of
			// 48, the row scrolls to 352.
			if (tabIndex > 0 || positionOffset > 0)
				targetScrollX -= titleOffset;

			scrollTo(targetScrollX, 0);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = tabStrip.getChildCount();
			if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount)
				return;

			tabStrip.onViewPagerPageChanged(position, positionOffset);

			View selectedTitle = tabStrip.getChildAt(position);
			// The part of the selected tab already scrolled past, in pixels: a page half dragged
			// (0.5) over a 200 px tab gives 100.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
			scrollToTab(position, extraOffset);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// The state is kept so onPageSelected can tell a drag or settle still in progress from
			// an idle jump.
			scrollState = state;
		}

		@Override
		public void onPageSelected(int position) {
			// Without a drag, onPageScrolled is not called, so the strip is moved here
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}

			// Every tab's selected state is updated, so exactly one tab, the one at this position,
			// is marked selected.
			for (int i = 0; i < tabStrip.getChildCount(); i++)
				tabStrip.getChildAt(i).setSelected(i == position);
		}
	}

	private class TabClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				// Tabs are matched by identity, because the shared listener receives only the
				// clicked view.
				if (v == tabStrip.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}

	/**
	 * The row of tab views, drawing the bar under the selected tab.
	 */
	private static class TabStrip extends LinearLayout {
		private final int indicatorThickness;
		private final Paint indicatorPaint = new Paint();
		private int[] indicatorColors = new int[] { DEFAULT_INDICATOR_COLOR };

		private int selectedPosition;
		private float selectionOffset;

		TabStrip(Context context) {
			super(context);
			// A LinearLayout does not call onDraw by default, and the bar would never be drawn
			// without this.
			setWillNotDraw(false);
			indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
		}

		void setSelectedIndicatorColors(int... colors) {
			indicatorColors = colors;
			invalidate();
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			selectedPosition = position;
			selectionOffset = positionOffset;
			invalidate();
		}

		private int colorAt(int position) {
			// The colours repeat through the pages: with 3 colours, page 4 uses the colour at
			// index 1.
			return indicatorColors[position % indicatorColors.length];
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final int height = getHeight();
			final int childCount = getChildCount();

			// The bar is drawn only while the stored position still names an existing tab, as it
			// may not after the tabs are rebuilt.
			if (childCount > 0 && selectedPosition < childCount) {
				View selectedTitle = getChildAt(selectedPosition);
				int left = selectedTitle.getLeft();
				int right = selectedTitle.getRight();
				int color = colorAt(selectedPosition);

				if (selectionOffset > 0f && selectedPosition < (childCount - 1)) {
					// Slide the bar towards the next tab
					View nextTitle = getChildAt(selectedPosition + 1);
					// Each edge moves linearly from the current tab to the next: at offset 0.25, a
					// left of 0 and a next left of 200 give 50.
					left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
					right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
				}

				indicatorPaint.setColor(color);
				// The bar is as wide as the tab, or the blend of two tabs, and lies along the
				// strip's bottom edge.
				canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
			}
		}
	}
}
