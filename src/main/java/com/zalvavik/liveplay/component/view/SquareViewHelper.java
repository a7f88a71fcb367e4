/*
 * Computes square dimensions for a view from its first-pass measurement and returns them as
 * Dimensions for the caller to apply.
 */
package com.zalvavik.liveplay.component.view;

import android.view.View;

import com.zalvavik.liveplay.component.model.Dimensions;

public class SquareViewHelper {
	public static Dimensions onMeasure(int measuredWidth, int measuredHeight, int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);  
        int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
        
        boolean adjustWidth = widthSpecMode != View.MeasureSpec.EXACTLY;
        boolean adjustHeight = heightSpecMode != View.MeasureSpec.EXACTLY;

        Dimensions dimens = null;
        
        // A side is free unless its spec is EXACTLY. A free side takes the fixed side's length,
        // and when both are free the shorter wins, so 300 by 200 gives 200 by 200. When both are
        // EXACTLY the size is kept, even if it is not square.
        if(adjustWidth || adjustHeight) {
        	int squareEdge;
        	
	        if(adjustWidth && adjustHeight) {
	        	squareEdge = Math.min(measuredWidth, measuredHeight);
	        } else if(adjustWidth) {
	        	squareEdge = measuredHeight;
	        } else {
	        	squareEdge = measuredWidth;
	        }
        	         
	        dimens = new Dimensions(squareEdge, squareEdge);
        } else {
        	dimens = new Dimensions(measuredWidth, measuredHeight);
        }
        
        return dimens;
	}
}
