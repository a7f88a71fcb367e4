package com.zalvavik.liveplay.exception;

import com.zalvavik.liveplay.constant.C;

public class UnsupportedAndroidVersionException extends GTException {

	/**
	 * @see GTException
	 */
	public UnsupportedAndroidVersionException() {
		super();
	}

	public UnsupportedAndroidVersionException(String detailMessage) {
		super(detailMessage);
	}
	
	/**
	 * Wraps the Throwable argument received as the cause
	 * 
	 * @param throwable	the caught/thrown exception to be wrapped by this
	 */
	public UnsupportedAndroidVersionException(Throwable throwable) {
		super(throwable);
	}

	public UnsupportedAndroidVersionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	@Override
	public String getTypeMessage() {
		return C.exception.uav.msg.debug;
	}
	
	@Override
	public String getUserFriendlyMessage() {
		return C.exception.uav.msg.userfriendly;
	}
	
	@Override
	public void initializeFlags() {
		// The flags come from static constants because this runs inside GTException's constructor,
		// before this class's own fields would be set.
		setSilent(C.exception.uav.silent);
		setShouldSendErrorReport(
				C.exception.uav.sendErrorReport);
		setShouldSurface(C.exception.uav.surface);
	}
}
