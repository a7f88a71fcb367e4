/*
 * Holds an ordered list of raw key strings, taken from a string-array resource or a given array,
 * with a cursor that steps forward or back and wraps at both ends. Reads through get strip each
 * raw key to a bare name. A key that starts with '@' or '#' gives the text up to the next copy of
 * that marker. Any other key gives the last ':'-separated segment before its first '@' or '#'.
 */
package com.zalvavik.liveplay.component.model;

import com.zalvavik.liveplay.component.App;

import java.util.ArrayList;
import java.util.Arrays;

public class ProjectionList extends ArrayList<String> {
	
	/**
	 * Cursor index; setPosition stores any value without a range check.
	 */
	private int position;
	private int defaultPosition;
	
	public ProjectionList(int resource) {
		this(resource, 0);
	}
	
	public ProjectionList(int resource, int defaultPosition) {
		this(App.getContext().getResources().getStringArray(resource), defaultPosition);
	}
	
	public ProjectionList(String[] projections) {
		this(projections, 0);
	}
	
	public ProjectionList(String[] projections, int defaultPosition) {
		super(Arrays.asList(projections));
		this.defaultPosition = defaultPosition;
		setPosition(this.defaultPosition);
	}
	
	public void resetPosition() {
		setPosition(defaultPosition);
	}
	
	/**
	 * Returns the cursor before it moves, then advances it modulo size. With size 3 and position 2
	 * it returns 2 and leaves 0; on an empty list the modulo throws ArithmeticException.
	 */
	public int preIncrementPosition() {
		int oldPos = position++;
		position %= size();
		return oldPos;
	}
	
	/**
	 * Steps back first and returns the new value, wrapping -1 to size - 1, so with size 3 from
	 * position 0 it returns 2.
	 */
	public int postDecrementPosition() {
		position--;
		if (position < 0) {
			position += size();
		}
		return position;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	/**
	 * Reads the item at the cursor and then advances, while getPrev steps back before reading, so
	 * getNext followed by getPrev returns the same item twice.
	 */
	public String getNext() {
		return get(preIncrementPosition());
	}
	
	public String getPrev() {
		return get(postDecrementPosition());
	}
	
	@Override
	public String get(int position) {		
		return cleanKeyName(super.get(position));
	}
	
	private String cleanKeyName(String rawKey) {
		String endKey;
		if (rawKey.length() > 0) {
			String keyPrefix = rawKey.substring(0, 1); 
			if (keyPrefix.equals("@") || keyPrefix.equals("#")) {
				// Example: "@items@x" splits into "", "items" and "x", giving "items".
				String[] splitKey = rawKey.split(keyPrefix);
				endKey = splitKey[1];
			} else {
				int delimArrayIdx = rawKey.indexOf("@");
				int delimObjectIdx = rawKey.indexOf("#");
				int endIdx = getLowerStringIdx(delimArrayIdx, delimObjectIdx);
				String startKey = rawKey;
				if (endIdx >= 0) {
					startKey = startKey.substring(0, endIdx);
				}
				// Example: "a:b:c#x" is cut at '#' to "a:b:c" and gives "c"; a key with no ':' is
				// returned whole.
				String[] splitKey = startKey.split(":");
				endKey = splitKey[splitKey.length - 1];
			}
		} else {
			endKey = "";
		}
		return endKey;
	}
	
	/**
	 * Returns the smaller of two indexOf results, treating -1 as not found. Both -1 give -1, and
	 * one -1 gives the other, so (5, -1) and (-1, 5) both give 5.
	 */
	private int getLowerStringIdx(int one, int another) {
		boolean oneNotFound = (one == -1);
		boolean anotherNotFound = (another == -1);
		if (oneNotFound && anotherNotFound) {
			another = -1;
		} else if (!oneNotFound) {
			if (anotherNotFound) {
				another = one;
			} else {
				another = Math.min(one, another);
			}
		}
		return another;
	}
}
