/*
 * Shows a tinted image button whose picture is decoded from an InputStream through
 * AsyncImageViewHelper. Setting the stream or the quality marks a reload and invalidates, and the
 * next onDraw starts the load at the button's measured size.
 */
package com.zalvavik.liveplay.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.zalvavik.liveplay.util.DisplayUtil;

import java.io.InputStream;

public class InputStreamImageButton extends TintableImageButton {
	private AsyncImageViewHelper helper;
	
	public InputStreamImageButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.initializeHelper();
	}

	public InputStreamImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initializeHelper();
	}

	public InputStreamImageButton(Context context) {
		super(context);
		this.initializeHelper();
	}

	private void initializeHelper() {
		this.helper = new AsyncImageViewHelper(this, DisplayUtil.DecodeSourceType.STREAM);
	}
	
	public void setInputStream(InputStream inputStream) {
		this.helper.setInputStream(inputStream);
		// Forces a draw so that onDraw calls fetch, which is what actually starts the load.
		this.invalidate();
	}
	
	public void setLowQuality(boolean lowQuality) {
		this.helper.setLowQuality(lowQuality);
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Runs on every draw, but fetch does nothing more until the stream or quality changes
		// again.
		this.helper.fetch(getMeasuredWidth(), getMeasuredHeight());
	}

}
