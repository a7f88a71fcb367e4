/*
 * Snaps a HorizontalScrollView to whole items, each spanning the view width minus an offset
 * fraction, so item n starts at n times that span. A fast fling longer than SWIPE_MIN_DISTANCE
 * steps activeItem by one, clamped to 0..maxItem-1, and any other release or cancel rounds the
 * current position to the nearest item. Both paths end in scrollXTo, which smooth-scrolls to that
 * item. The view is its own touch listener and gesture listener, so onTouch sees each event before
 * onTouchEvent does. manualScrollDisable makes it refuse the initial touch and never intercept its
 * children's touches.
 */
package com.zalvavik.liveplay.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.zalvavik.liveplay.util.ParseUtil;

public class CustomHorizontalScrollView extends HorizontalScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private int scrollTo = 0;
	private int maxItem = 0;
	/**
	 * Fraction of the view width by which each item is narrower than the view; 0.1 makes items 90%
	 * wide.
	 */
	private double offset = 0;
	private int activeItem = 0;
	private GestureDetector gestureDetector;
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_THRESHOLD_VELOCITY = 50;
	private boolean flingDisable = false;
	
	private boolean manualScrollDisable;

	public CustomHorizontalScrollView(Context context, int maxItem) {
		super(context);

		this.initView(context, maxItem);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if(attrs.getAttributeValue(null, "maxItem") != null)
			this.initView(context, ParseUtil.parseInt(attrs.getAttributeValue(null, "maxItem") ) );
		else
			this.initView(context, 0);
		
		// Offset
		String offsetStr = attrs.getAttributeValue(null, "offset");
		if(offsetStr != null) {
			// A value with a dot is a fraction and one without is a percentage, so "0.15" and "15"
			// both give an offset of 0.15.
			if(offsetStr.contains(".")) {
				this.setOffset(ParseUtil.parseDouble(offsetStr));
			} else {
				this.setOffsetPercentage(ParseUtil.parseInt(offsetStr));
			}
		}
		this.manualScrollDisable = Boolean.parseBoolean(attrs.getAttributeValue(null, "manualScrollDisable"));
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs, int maxItem) {
		super(context, attrs);

		this.initView(context, maxItem);
	}
	
	public CustomHorizontalScrollView(Context context, AttributeSet attrs,
			int maxItem, int defstyle) {
		super(context, attrs, defstyle);

		this.initView(context, maxItem);
	}

	private void initView(Context context, int maxItem) {
		this.maxItem = maxItem;
		gestureDetector = new GestureDetector(context, this);
		this.setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;

		// On ACTION_UP the detector passes on onFling's result; when that is true the fling has
		// already scrolled, so the rounding snap below is skipped.
		if (this.gestureDetector.onTouchEvent(event)) {
			consumed = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            int scrollX = getScrollX();
            int featureWidth = v.getMeasuredWidth();
            // Rounds the scroll position to an item index, in items spaced as scrollXTo places them.
            // With width 1000, offset 0.1 and scrollX 1200: (1200 + 900/2) / 900 = 1650/900, so item 1.
            this.activeItem = (int)((scrollX + (featureWidth*(1-this.offset)/2)) / (featureWidth*(1-this.offset)));
            this.scrollXTo(activeItem, featureWidth);

            // Returning true keeps HorizontalScrollView's own onTouchEvent from getting the
            // release, so its own fling does not compete with the snap.
            consumed = true;
		}
		
		return consumed;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result;
		
		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false on the initial touch means the view receives none of that
				// gesture's later events, so the user cannot drag it; scrollLeft and scrollRight
				// still move it.
				result = this.manualScrollDisable ? false : super.onTouchEvent(ev);
				break;
			default:
				result = super.onTouchEvent(ev);
				break;
		}
		
		return result;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return this.manualScrollDisable ? false : super.onInterceptTouchEvent(ev);
	}
	

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		boolean returnValue = false;
		
		if(!this.flingDisable && e1 != null && e2 != null ) {
            final float ptx1 = e1.getX(), ptx2 = e2.getX();
            if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // A start x greater than the end x is a leftward swipe, which moves to the next
                // item; both the speed and the 100 pixel distance must be exceeded.
                if (ptx1 - ptx2 > SWIPE_MIN_DISTANCE) {
                    incrementItem();
                    returnValue = true;
                } else if (ptx2 - ptx1 > SWIPE_MIN_DISTANCE) {
                    decrementItem();
                    returnValue = true;
                }
            }
    		
    		if(returnValue) {
                scrollXTo(activeItem, getMeasuredWidth());
    		}
        }
		
		return returnValue;
    }
	
	private void scrollXTo(int itemNo, int width) {
		int offsetPixels = (int)(width*this.offset);
        // With width 1000 and offset 0.1, offsetPixels is 100, so item 2 scrolls to 900 * 2 =
        // 1800; a negative item gives a negative position, which is clamped to 0.
        scrollTo = (width - offsetPixels)*itemNo;
        
        if(scrollTo < 0) {
        	scrollTo = 0;
        }
        
        this.smoothScrollTo(scrollTo, 0);
    }
	
	private void incrementItem() {
		// With maxItem 0 this gives -1, which scrollXTo turns into position 0.
		this.activeItem = this.activeItem < this.maxItem -1 ? this.activeItem+1 : this.maxItem-1;
	}
	
	private void decrementItem() {
		this.activeItem = this.activeItem > 0 ? this.activeItem-1 : 0;
	}
	
	public int getMaxItem() {
		return maxItem;
	}

	public void setMaxItem(int maxItem) {
		this.maxItem = maxItem;
	}
	
	public void scrollLeft() {
		this.decrementItem();
		scrollXTo(this.activeItem, this.getMeasuredWidth());
	}
	
	public void scrollRight() {
		this.incrementItem();
		scrollXTo(this.activeItem, this.getMeasuredWidth());
	}
	
	public double getOffset() {
		return offset;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}
	
	public void setOffsetPercentage(int offsetPercentage) {
		this.offset = offsetPercentage/(100.0);
	}
	
	public int getActiveItem() {
		return activeItem;
	}
		
	public int getFeatureWidth(int screenWidth) {
		// Pixel width of one item for a given total width; 1000 with offset 0.1 gives 900.
		return (int) (screenWidth*(1-offset));
	}
}
