/*
 * Parses numeric strings and returns -1 on failure, after passing App.resolveException a
 * UserInputException when the value came from the user or an APIException naming the bad value
 * otherwise. Because -1 is also what the input "-1" parses to, the return value alone can't tell a
 * failure apart from that input. Doubles are formatted with DEFAULT_DOUBLE_FORMAT unless another
 * format is given.
 */
package com.zalvavik.liveplay.util;

import com.zalvavik.liveplay.api.exception.APIException;
import com.zalvavik.liveplay.component.App;
import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.ui.exception.UserInputException;

import java.text.DecimalFormat;

public class ParseUtil {
	public static final DecimalFormat DEFAULT_DOUBLE_FORMAT = new DecimalFormat("0.00");

	public static int parseInt(String value) {
		return parseInt(value, false);
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for text such as "12a" or
	 * "1.5", so each of these goes through the isUser branch.
	 */
	public static int parseInt(String value, boolean isUser) {
		int returnVal = -1;
		try {
			returnVal = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			if (isUser) {
				App.resolveException(new UserInputException(C.exception.userinput.type.integerOnly, e));
			} else {
				App.resolveException(new APIException("Error while parsing int value = " + value, e));
			}
		}
		return returnVal;
	}
	
	public static float parseFloat(String value) {
		return parseFloat(value, false);
	}
	
	public static float parseFloat(String value, boolean isUser) {
		float returnVal = -1;
		try {
			returnVal = Float.parseFloat(value);
		} catch (NumberFormatException e) {
			if (isUser) {
				App.resolveException(new UserInputException(C.exception.userinput.type.numberOnly, e));
			} else {
				App.resolveException(new APIException("Error while parsing float value - " + value, e));
			}
		}
		return returnVal;
	}
	
	public static double parseDouble(String value) {
		return parseDouble(value, false);
	}
	
	public static double parseDouble(String value, boolean isUser) {
		double returnVal = -1;
		try {
			returnVal = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			if (isUser) {
				App.resolveException(new UserInputException(C.exception.userinput.type.numberOnly, e));
			} else {
				App.resolveException(new APIException("Error while parsing double value = " + value, e));
			}
		}
		return returnVal;
	}
	
	public static String formatDouble(double input) {
		return formatDouble(input, null);
	}
	
	public static String formatDouble(double input, DecimalFormat df) {
		// "0.00" always prints two decimals: 2 gives "2.00" and 3.14159 gives "3.14"; a null df
		// selects this shared default.
		return ((df == null) ? DEFAULT_DOUBLE_FORMAT : df).format(input);
	}
}
