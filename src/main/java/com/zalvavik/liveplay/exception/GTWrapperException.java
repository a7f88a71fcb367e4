package com.zalvavik.liveplay.exception;

import com.zalvavik.liveplay.constant.C;

public class GTWrapperException extends GTException {

	/**
	 * Constructs an exception that wraps the exception
	 * received as the only parameter
	 * 
	 * @param throwable	the caught/thrown exception to be wrapped by this
	 */
	public GTWrapperException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Constructs an exception that wraps the exception received as
	 * the second parameter
	 * 
	 * @param  detailMessage	the caller's detail message
	 * @param throwable			the caught/thrown exception to be wrapped by this
	 */
	public GTWrapperException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/* (non-Javadoc)
	 * @see com.zalvavik.liveplay.exception.GTException#getTypeMessage()
	 */
	@Override
	public String getTypeMessage() {
		return C.exception.wrapper.msg.debug;
	}

	/* (non-Javadoc)
	 * @see com.zalvavik.liveplay.exception.GTException#getUserFriendlyMessage()
	 */
	@Override
	public String getUserFriendlyMessage() {
		return C.exception.wrapper.msg.userfriendly;
	}
	
	
	
	/**
	 * @return an empty string if no cause exists, the full message otherwise
	 */
	@Override
	public String getMessage() {
		Throwable cause = getCause();
		
		// Without a cause the message is always "", whatever the flags. The one-argument
		// constructor stores "" as detail, so only the cause text shows.
		return cause == null ? "" : getFullMessage(super.getMessage());
	}

	@Override
	public void initializeFlags() {
		// Silent by default: resolving only logs unless makeNoise() is chained.
		setSilent(C.exception.wrapper.silent);
		setShouldSendErrorReport(C.exception.wrapper.sendErrorReport);
		setShouldSurface(C.exception.wrapper.surface);
	}
}
