/*
 * Rounds ints to powers of two with Integer.highestOneBit: rounding up leaves exact powers as they
 * are (20 gives 32, 16 gives 16), while the strictly-smaller variant halves them (20 gives 16, 16
 * gives 8); 0 gives 0.
 */
package com.zalvavik.liveplay.util;

public class MathUtil {
	public static int getSmallestPowerOf2LargerThan(int rawInt) {
		return getClosestPowerOf2(rawInt, true);
	}

	public static int getLargestPowerOf2SmallerThan(int rawInt) {
		int optInt = Integer.highestOneBit(rawInt);
		if (optInt == rawInt) {
			optInt >>= 1;
		}
		return optInt;
	}

	public static int getClosestPowerOf2(int rawInt, boolean larger) {
		int optInt = Integer.highestOneBit(rawInt);
		if (larger && optInt != rawInt) {
			optInt <<= 1;
		}
		return optInt;
	}
}
