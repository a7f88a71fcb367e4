package com.zalvavik.liveplay.web.exception;

import com.zalvavik.liveplay.constant.C;
import com.zalvavik.liveplay.exception.GTException;

/**
 * A request that could not be sent or whose reply could not be read. Messages and flags come
 * from C.exception.connection.
 */
public class ConnectionException extends GTException {
	public ConnectionException(Throwable throwable) {
		super(throwable);
	}

	public ConnectionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	@Override
	public String getTypeMessage() {
		return C.exception.connection.msg.debug;
	}

	@Override
	public String getUserFriendlyMessage() {
		return C.exception.connection.msg.userfriendly;
	}

	@Override
	public void initializeFlags() {
		setSilent(C.exception.connection.silent);
		setShouldSendErrorReport(C.exception.connection.sendErrorReport);
		setShouldSurface(C.exception.connection.surface);
	}
}
