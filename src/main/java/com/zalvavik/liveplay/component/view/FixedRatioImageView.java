/*
 * Keeps an ImageView's measured size in a widthRatio:heightRatio proportion, 1:1 unless set from
 * XML or from code. After the normal measure pass, a side the parent fixed exactly is kept and the
 * other is derived from it through the Fraction fixedRatio. When both sides are free, the shorter
 * side is kept. The int fields mirror the fraction's numerator and denominator so that changes can
 * be detected.
 */
package com.zalvavik.liveplay.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalvavik.liveplay.component.model.Fraction;

public class FixedRatioImageView extends ImageView {
	private static final String WIDTH_RATIO_ATTR_NAME = "widthRatio";
	private static final String HEIGHT_RATIO_ATTR_NAME = "heightRatio";
	private int widthRatio = 1;
	private int heightRatio = 1;
	
	/**
	 * Built from the field defaults, which works only because widthRatio and heightRatio are
	 * declared and initialised above this line.
	 */
	private Fraction fixedRatio = new Fraction(this.widthRatio, this.heightRatio);
	
	public FixedRatioImageView(Context context) {
		super(context);
	}
	
	public FixedRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setWidthHeightRatio(context, attrs);
	}
	
	public FixedRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.setWidthHeightRatio(context, attrs);
	}	
	
	public void setWidthHeightRatio(Context context, AttributeSet attrs) {
		int widthRatio;
		int heightRatio;

        // A resource reference wins over a literal integer; with neither present, that part of the
        // ratio is 1.
        int widthRatioResId = attrs.getAttributeResourceValue(null, WIDTH_RATIO_ATTR_NAME, 0);
        if(widthRatioResId != 0) {
        	widthRatio = context.getResources().getInteger(widthRatioResId);
		} else {
			widthRatio = attrs.getAttributeIntValue(null, WIDTH_RATIO_ATTR_NAME, 1);
		}

		int heightRatioResID = attrs.getAttributeResourceValue(null, HEIGHT_RATIO_ATTR_NAME, 0);
		if(heightRatioResID != 0) {
			heightRatio = context.getResources().getInteger(heightRatioResID);
		} else {
			heightRatio = attrs.getAttributeIntValue(null, HEIGHT_RATIO_ATTR_NAME, 1);
		}
		
		this.setWidthHeightRatio(widthRatio, heightRatio);
	}
	
	public void setWidthHeightRatio(int widthRatio, int heightRatio) {
		boolean widthRatioChanged = this.widthRatio != widthRatio;
		boolean heightRatioChanged = this.heightRatio != heightRatio;
		
		if(widthRatioChanged) {
			this.widthRatio = widthRatio;
			this.fixedRatio.setNumerator(this.widthRatio);
		}
		
		if(heightRatioChanged) {
			this.heightRatio = heightRatio;
			this.fixedRatio.setDenominator(this.heightRatio);
		}
		
		// Redraws only when a part actually changed.
		if(widthRatioChanged || heightRatioChanged) {
			this.invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
           
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);  
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
         
        int measuredHeight = getMeasuredHeight();  
        int measuredWidth = getMeasuredWidth();  
        
        boolean adjustWidth = widthSpecMode != MeasureSpec.EXACTLY;
        boolean adjustHeight = heightSpecMode != MeasureSpec.EXACTLY;
        
        // Keeps the shorter side: 300 wide by 200 high keeps height 200 and derives the width,
        // while 300 by 400 keeps width 300 and derives the height; equal sides derive the width.
        if(adjustWidth && adjustHeight) {
	        if(measuredHeight > measuredWidth) {
	        	adjustWidth = false;
	        } else {
	        	adjustHeight = false;
	        }
        }
              
        // When both specs are EXACTLY, neither flag is set and the superclass measurement stands.
        if(adjustWidth) {
        	measuredWidth = this.fixedRatio.of(measuredHeight);
        } else if(adjustHeight) {
        	measuredHeight = this.fixedRatio.inverseOf(measuredWidth);
        }
        
        setMeasuredDimension(measuredWidth, measuredHeight);  
    }  

}
