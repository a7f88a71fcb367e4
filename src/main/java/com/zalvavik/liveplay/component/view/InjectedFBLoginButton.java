/*
 * A LoginButton that remembers the listener given through setOnClickListener, while
 * hijackOnClickListener can install a different one on the view. The remembered listener stays
 * available through getOnClickListener and the installed one through getHijackedOCL.
 */
package com.zalvavik.liveplay.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.widget.LoginButton;

public class InjectedFBLoginButton extends LoginButton {
	
	private OnClickListener mOnClickListener;
	private OnClickListener hijackedOCL;
	
	public InjectedFBLoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public InjectedFBLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InjectedFBLoginButton(Context context) {
		super(context);
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
		this.mOnClickListener = l;
	}
	
	public void hijackOnClickListener(OnClickListener l) {
		OnClickListener tempOCL = this.mOnClickListener;
		
		// The saved value is restored after this call, so mOnClickListener keeps the earlier
		// listener whatever the superclass call does.
		super.setOnClickListener(l);
		this.hijackedOCL = l;
		this.mOnClickListener = tempOCL;
	}
	
	public OnClickListener getOnClickListener() {
		return this.mOnClickListener;
	}
	
	public OnClickListener getHijackedOCL() {
		return this.hijackedOCL;
	}
}
