/*
 * Shows a tinted image button loaded from a local file path through AsyncImageViewHelper in FILE
 * mode. The setters record the path or quality and invalidate, and the load itself starts from
 * onDraw at the measured size.
 */
package com.zalvavik.liveplay.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.zalvavik.liveplay.util.DisplayUtil;

public class LocalFileImageButton extends TintableImageButton {
	private AsyncImageViewHelper helper;

	public LocalFileImageButton(Context context) {
		super(context);
		this.initializeHelper();
	}

	public LocalFileImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initializeHelper();
	}
	
	public LocalFileImageButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.initializeHelper();
	}

	private void initializeHelper() {
		this.helper = new AsyncImageViewHelper(this, DisplayUtil.DecodeSourceType.FILE);
	}
	
	public void setFilePath(String filePath) {
		this.helper.setFilePath(filePath);
		// The helper ignores a null or unchanged path, so in that case this only redraws without
		// reloading.
		this.invalidate();
	}
	
	public void setLowQuality(boolean lowQuality) {
		this.helper.setLowQuality(lowQuality);
		this.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Uses the measured size, so the load waits for the first draw after layout; later draws
		// do nothing until a new path or quality is set.
		this.helper.fetch(this.getMeasuredWidth(), this.getMeasuredHeight());
	}


}
