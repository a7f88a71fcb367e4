/*
 * Tints a Button's background with the color that the shared ColorStateList C.button.tint gives
 * for its current drawable state. The tint is reapplied whenever that state changes and after each
 * touch event. In edit mode, as in a layout preview, the list is not loaded and no tint is
 * applied.
 */
package com.zalvavik.liveplay.component.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.zalvavik.liveplay.constant.C;

public class TintableButton extends Button {
	private ColorStateList colorStateList;
	
	public TintableButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initializeColorStateList();
	}

	public TintableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initializeColorStateList();
	}

	public TintableButton(Context context) {
		super(context);
		this.initializeColorStateList();
	}
	
	private void initializeColorStateList() {
		if(!this.isInEditMode()) {
			this.colorStateList = C.button.tint;
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();		
		this.updateTint();
	}

	private void updateTint() {		
		// The same edit-mode check that skipped loading colorStateList guards this read. A state
		// with no matching color yields 0, fully transparent, which SRC_ATOP draws as the
		// background unchanged.
		if(!this.isInEditMode()) {
			int tint = this.colorStateList.getColorForState(this.getDrawableState(), 0);
			
			this.getBackground().setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);
		
		this.updateTint();
		
		return result;
	}
}
