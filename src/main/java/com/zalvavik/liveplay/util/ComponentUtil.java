/*
 * Helpers that set click listeners, visibility, enabled state, text and tags on views, either
 * directly or after finding a child by id inside a container; the view-targeting helpers do
 * nothing when handed a null view or container. Other helpers run a callback once after the next
 * layout pass and stop ancestor views from taking over a view's touch gesture. Some choose between
 * newer and older API-level calls for compound drawables and layout-listener removal, and one
 * selects a spinner row by its key.
 */
package com.zalvavik.liveplay.util;

import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.zalvavik.liveplay.component.model.MultiMap;
import com.zalvavik.liveplay.component.model.SimpleKeyValueSpinnerAdapter;

import java.util.Map;
import java.util.Map.Entry;

public class ComponentUtil {

	/**
	 * If the child is not found, findViewById yields null and the two-argument overload does
	 * nothing.
	 */
	public static void setOnClickListener(View container, int viewId, View.OnClickListener listener) {
		if (container != null) {
			setOnClickListener(container.findViewById(viewId), listener);
		}
	}
	
	/**
	 * A null listener is skipped rather than set, so it never clears a listener the view already
	 * has.
	 */
	public static void setOnClickListener(View view, View.OnClickListener listener) {
		if (view != null && listener != null) {
			view.setOnClickListener(listener);
		}
	}
	
	public static void setVisibility(View container, int viewId, int visibility) {
		if (container != null) {
			setVisibility(container.findViewById(viewId), visibility);
		}
	}
	
	public static void setVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public static void setEnabled(View container, int viewId, boolean enabled) {
		if (container != null) {
			setEnabled(container.findViewById(viewId), enabled);
		}
	}
	
	public static void setEnabled(View view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
		}
	}
	
	/**
	 * Reads the value for key with getString, passing true as the second argument, and hands it
	 * on; with a null map or key the view is left untouched.
	 */
	public static void setText(TextView view, MultiMap map, String key) {
		if (map != null && key != null) {
			String text = map.getString(key, true);
			setText(view, text);
		}
	}
	
	public static void setText(TextView view, String text) {
		if (view != null) {
			view.setText(text);
		}
	}

	/**
	 * Uses an editable buffer, so the view's text can be changed in place afterwards.
	 */
	public static void setEditableText(TextView view, String text) {
		ComponentUtil.setText(view, text, BufferType.EDITABLE);
	}

	public static void setText(TextView view, String text, BufferType type) {
		if (view != null) {
			view.setText(text, type);
		}
	}

	/**
	 * Each entry's Integer key is used as the tag id in View.setTag(int, Object), which Android
	 * rejects unless the id is a resource id.
	 */
	public static void setTag(View view, Map<Integer, ?> tags) {
		if (view != null && tags != null) {
			for (Entry<Integer, ?> tag : tags.entrySet()) {
				view.setTag(tag.getKey(), tag.getValue());
			}
		}
	}
	
	public static void setTag(View view, SparseArray<?> tags) {
		if (view != null && tags != null) {
			for (int index = 0; index < tags.size(); index++) {
				view.setTag(tags.keyAt(index), tags.valueAt(index));
			}
		}
	}

	/**
	 * The int values are boxed when they are stored as tags.
	 */
	public static void setTag(View view, SparseIntArray tags) {
		if (view != null && tags != null) {
			for (int index = 0; index < tags.size(); index++) {
				view.setTag(tags.keyAt(index), tags.valueAt(index));
			}
		}
	}
	
	public static void setTag(View view, int resId, Object value) {
		if (view != null) {
			view.setTag(resId, value);
		}
	}
	
	/**
	 * Registers a wrapper that runs the given listener on the first global layout and then stops
	 * listening. If the observer is no longer alive, nothing is registered and the listener never
	 * runs.
	 */
	public static void continueAfterLayout(final View view, final OnGlobalLayoutListener listener) {
		if (view != null) {
			final ViewTreeObserver vto = view.getViewTreeObserver();
			
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
	    			@Override
	    			public void onGlobalLayout() {
	    				// Remove this listener.
	    				ComponentUtil.removeOnGlobalLayoutListener(view.getViewTreeObserver(), this);
	    				
	    				// The wrapper has already been detached from the view's current observer,
	    				// which may differ from the one captured at registration, so a layout
	    				// triggered by this callback does not run it again.
	    				listener.onGlobalLayout();
	    			}
	    		});				
			}
		}
	}
	
	/**
	 * Calls removeOnGlobalLayoutListener from Jelly Bean on, and the older, differently spelled
	 * removeGlobalOnLayoutListener below that level.
	 */
	@SuppressWarnings("deprecation")
	public static void removeOnGlobalLayoutListener(ViewTreeObserver vto, OnGlobalLayoutListener listener) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			vto.removeOnGlobalLayoutListener(listener);
		} else {
			vto.removeGlobalOnLayoutListener(listener);
		}
	}
	
	/**
	 * Replaces any touch listener on the view. On ACTION_DOWN every ancestor is asked not to
	 * intercept the gesture, and on ACTION_UP they may intercept again. Returning false lets the
	 * view's own touch handling still run.
	 */
	public static void makeViewTouchRebelliousToParent(View view) {
		if (view != null) {
			view.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int eventAction = event.getAction();
					if (eventAction == MotionEvent.ACTION_DOWN) {
						requestDisallowParentInterceptTouchEvent(v, true);
					} else if (eventAction == MotionEvent.ACTION_UP) {
						requestDisallowParentInterceptTouchEvent(v, false);
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Walks up from v, setting the flag on each parent that is itself a View. It stops at the
	 * first parent that is null or not a View, such as the window's root.
	 */
	public static void requestDisallowParentInterceptTouchEvent(View v, boolean toggle) {
		boolean climb_view_tree = true;
		View targetView = v;
		while (climb_view_tree) {
			ViewParent parent = targetView.getParent();
			
			// If we've gone as far as we can, break the loop.
			if (parent == null || !(parent instanceof View)) {
				climb_view_tree = false;
				break;
			}
			
			// This parent view is the direct parent of the view in question.
			parent.requestDisallowInterceptTouchEvent(toggle);
			targetView = (View) parent; // Set the new "current" view.
		}
	}
	
	/**
	 * Arguments are drawable resource ids, with 0 meaning none. From Jelly Bean MR1 on, the
	 * absolute drawables are cleared first so earlier left and right drawables do not remain
	 * beside the relative ones. Start and end then follow the layout direction. Older releases
	 * treat start as left and end as right.
	 */
	public static void setCompoundDrawableRelativeWithIntrinsicBounds(TextView view, int start, int top, int end, int bottom) {
		if (view != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				view.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
			} else {
				view.setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom);
			}
		}
	}
	
	/**
	 * Padding is read before setBackgroundResource and set again after it, because a background
	 * drawable with its own padding can replace the view's padding.
	 */
	public static void setBackgroundResourceRestoringPadding(View view, int resourceId) {
		if (view != null) {
	        final int paddingTop = view.getPaddingTop();
	        final int paddingLeft = view.getPaddingLeft();
	        final int paddingRight = view.getPaddingRight();
	        final int paddingBottom = view.getPaddingBottom();
	    	view.setBackgroundResource(resourceId);
	        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}

	/**
	 * Returns 0 when the activity or its support action bar is missing. The height is also 0
	 * before the bar has been laid out.
	 */
	public static int getActionBarHeight(ActionBarActivity activity) {
		if (activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				return actionBar.getHeight();
			}
		}
		return 0;
	}

	/**
	 * Does nothing unless the spinner's adapter is a SimpleKeyValueSpinnerAdapter; in that case it
	 * selects the position the adapter reports for objectId. The generic cast is unchecked, so the
	 * adapter's key type is assumed to be T.
	 */
	public static <T> void setSimpleSpinnerSelectedToSelectionId(Spinner spinner, T objectId) {
		if (spinner != null) {
			final Adapter adapter = spinner.getAdapter();
			SimpleKeyValueSpinnerAdapter<T> spinnerSimpleValueAdapter = null;
			if (adapter instanceof SimpleKeyValueSpinnerAdapter) {
				spinnerSimpleValueAdapter = (SimpleKeyValueSpinnerAdapter<T>) adapter;
			}
			if (spinnerSimpleValueAdapter != null) {
				spinner.setSelection(spinnerSimpleValueAdapter.getPositionFromId(objectId));
			}
		}
	}
}
