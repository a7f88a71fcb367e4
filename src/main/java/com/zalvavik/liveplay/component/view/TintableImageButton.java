/*
 * Tints an ImageButton like TintableButton, except the color filter goes on the image content
 * through ImageView.setColorFilter rather than on the background. The color comes from
 * C.button.tint for the current drawable state and is reapplied on each state change and touch
 * event. Tinting is skipped in edit mode, where the list is not loaded.
 */
package com.zalvavik.liveplay.component.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.zalvavik.liveplay.constant.C;

public class TintableImageButton extends ImageButton {
	private ColorStateList colorStateList;
	
	public TintableImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initializeColorStateList();
	}

	public TintableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initializeColorStateList();
	}

	public TintableImageButton(Context context) {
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
		if(!this.isInEditMode()) {
			int tint = this.colorStateList.getColorForState(this.getDrawableState(), 0);
			
			// A state with no matching color gives 0, fully transparent, which SRC_ATOP leaves the
			// image unchanged.
			this.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Recomputes after the superclass has handled the event, so the tint follows any pressed
		// state it set.
		boolean result = super.onTouchEvent(event);
		
		this.updateTint();
		
		return result;
	}
}
