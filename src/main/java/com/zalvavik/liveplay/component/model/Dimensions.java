package com.zalvavik.liveplay.component.model;

/**
 * A width and a height, in pixels.
 */
public class Dimensions {
	public final int width;
	public final int height;

	public Dimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
