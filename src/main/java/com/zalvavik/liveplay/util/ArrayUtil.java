/*
 * Joins object arrays end to end and copies arrays into new ones of a chosen length by reflection,
 * using the reflective copy instead of Arrays.copyOf on Froyo and earlier.
 */
package com.zalvavik.liveplay.util;

import android.os.Build;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ArrayUtil {

	// Use similar to String[] all = concatAll(arr1, arr2, arr3);
	public static <T> T[] concatAll(T[] first, T[]... rest) {
		// Example: a first array of length 2 and rest arrays of lengths 3 and 1 give a total of 6,
		// and the rest arrays are copied in at offsets 2 and 5.
		int totalLength = first.length;
		for (T[] array : rest) {
			totalLength += array.length;
		}
		T[] result;
		
		// Use copyOf if we are on a new enough Android version. Otherwise use an old style alternative.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			result = copyOfObjectArray(first, totalLength);
		} else {
			result = Arrays.copyOf(first, totalLength);
		}
		int offset = first.length;
		for (T[] array : rest) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}
	
	public static Object copyOf(Object sourceArray, int newLength) {
        final int srcLength = Array.getLength(sourceArray);
        final Class<?> arrayType = sourceArray.getClass().getComponentType();
        // The new array keeps the source's runtime element type, so the cast in copyOfObjectArray
        // holds. When newLength is larger than the source, the extra slots stay null or zero.
        final Object newArray = Array.newInstance(arrayType, newLength);
        final int lengthToCopy = Math.min(srcLength, newLength);

        System.arraycopy(sourceArray, 0, newArray, 0, lengthToCopy);
        return newArray;
	}
		
	public static <T> T[] copyOfObjectArray(T[] sourceArray, int newLength) {
		return (T[]) copyOf(sourceArray, newLength);
	}
}
